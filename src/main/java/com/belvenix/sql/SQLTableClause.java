package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.Relation;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Check the dataSource/includeFrom configuration for a sql query, then
 * return a sql clause that ensures that the proper tables are used in the from
 * statement of the query.
 */
public class SQLTableClause extends Base {
    
    private static Logger log = new Logger(SQLTableClause.class.getName());

    private List dataSources;
    private boolean isSubSelect = false;
    private String dsToSkip;
    private List customValueFields = null, customCriteriaFields = null;
    private DSRequest dsRequest;
    private List includeFrom;
    private Boolean useAnsiJoins;

    /**
     * Constructor that takes a Data Source
     * @param ds Source
     * @throws Exception
     */
    public SQLTableClause(DSRequest req, SQLDataSource ds) throws Exception {
        this(req, DataTools.makeList(ds));
    }

    /**
     * Constructor that takes List of Data Sources
     * @param dataSources List of Data Sources
     * @throws Exception
     */
    public SQLTableClause(DSRequest req, List dataSources) throws Exception {
        this(req, dataSources, null);
    }

    /**
     * Constructor that takes List of Data Sources and the Include From Definition
     * @param req Request
     * @param dataSources List of Data Sources
     * @param includeFromDef Include From Definition List
     * @throws Exception
     */
    public SQLTableClause(DSRequest req, List dataSources, IncludeFromDefinition includeFromDef) throws Exception {
        this.dataSources = dataSources;
        this.dsRequest = req;

        if (includeFromDef != null) {
            isSubSelect = true;
            this.includeFrom = DataTools.makeList(includeFromDef);
            // In a subselect, the data source the relation starts from belongs to the outer query
            // and is skipped once when collecting tables.
            dsToSkip = includeFromDef.getRelation().getFromDataSource().getName();
        } else {
            this.includeFrom = dsRequest.getIncludeFrom();
        }

        if (this.includeFrom == null)
            includeFrom = new ArrayList();

        // A per-data-source setting overrides the global sql.useAnsiJoins default.
        useAnsiJoins = DataTools.asBooleanObject(dsRequest.getDataSource().getConfig().get("useAnsiJoins"));
        if (useAnsiJoins == null) {
            useAnsiJoins = config.getBoolean("sql.useAnsiJoins", false);
        }
    }

    /**
     * Get the SQL table portion of the query
     * @return SQL fragment, tableName[, tableNames]
     * @throws Exception
     */
    public String getSQLString() throws Exception {
        if (dataSources == null) {
            log.debug("No datasources, can't generate table clause");
            return "";
        }
        StringBuffer buf = new StringBuffer();

        // Tables come from a HashMap, so their order in the FROM list is not fixed.
        Map allDataSources = collectDataSources();
        Iterator i = allDataSources.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            Object obj = allDataSources.get(key);
            SQLDataSource ds = null;
            String alias = null;
            if (obj instanceof SQLDataSource) {
                ds = (SQLDataSource) obj;
            } else {
                Map map = (Map) obj;
                ds = (SQLDataSource) map.get("ds");
                alias = (String) map.get("alias");
            }

            // A configured schema prefixes the table, joined by the driver's schema separator.
            String schema = (String)ds.getConfig().get("schema");
            if(schema != null) {
                buf.append(schema);
                buf.append(ds.getDriver().getQualifiedSchemaSeparator());
            }

            String tableName = ds.getTable().getNameQuotedIfNecessary(ds);
            buf.append(tableName);

            if (alias != null) {
                buf.append(" ");
                buf.append(alias);
            }

            if (i.hasNext()) {
                buf.append(", ");
            }
        }

        return buf.toString();
    }

    private Map collectDataSources() throws Exception {
        Map allDataSources = new HashMap();
        // operates by successively adding related data sources to a Map, then processing the Map
        // into the table clause.
        Iterator i = dataSources.iterator();
        while (i.hasNext()) {
            SQLDataSource ds = (SQLDataSource) i.next();

            // A true result means ANSI joins are in use and the first table has been collected, so
            // collection stops at once.
            if(addDataSource(ds.getName(), ds, null, allDataSources))
                return allDataSources;

            // if we're not in a fetch, no further analysis needed 
            if (DataSource.isModificationOperation(dsRequest.getOperationType())) break;
        }

        if (!DataSource.isModificationOperation(dsRequest.getOperationType())) {
            // then add - they have guaranteed relationships through the includeFrom
            for (Iterator incFroms = includeFrom.iterator(); incFroms.hasNext();) {
                IncludeFromDefinition incFrom = (IncludeFromDefinition) incFroms.next();
                if (incFrom.isInError()) continue;
                if (!(incFrom.getDataSource() instanceof SQLDataSource)) {
                    continue;
                }
                // skip summary fields unless this is a summary request, a subselect or a CONCAT fetch
                String includeSummaryFunction = incFrom.getThisField() == null ? null :
                    (String) incFrom.getThisField().getProperty("includeSummaryFunction");
                // Summary includeFrom fields are left out of normal fetches, except CONCAT
                // summaries in a concat fetch.
                if (!dsRequest.isSummary() && !isSubSelect
                    && incFrom.getThisField() != null && incFrom.getThisField() != null
                    && includeSummaryFunction != null)
                {
                    if (!"CONCAT".equalsIgnoreCase(includeSummaryFunction)
                        || !Boolean.TRUE.equals(dsRequest.getAttribute("_isConcatFetch")))
                    {
                        continue;
                    }
                }

                // only add include from's that are actually being used in this query
                DSField thisField = incFrom.getThisField();
                // A customSQL included field adds its table only if the field is listed in the
                // custom value or custom criteria fields.
                if (thisField != null && thisField.getBoolean("customSQL")) {
                    String thisFieldName = incFrom.getThisFieldName();
                    boolean skipField = true;

                    if (customValueFields != null)
                        for (Iterator j = customValueFields.iterator(); j.hasNext();) {
                            if (j.next().equals(thisFieldName)) {
                                skipField = false;
                                break;
                            }
                        }

                    if (skipField && customCriteriaFields != null)
                        for (Iterator j = customCriteriaFields.iterator(); j.hasNext();) {
                            if (j.next().equals(thisFieldName)) {
                                skipField = false;
                                break;
                            }
                        }

                    if (skipField)
                        continue;
                }

                String alias = incFrom.getAlias(false);
                String allDSKey = incFrom.getDataSourceName();
                // Keys combine data source name and alias, e.g. "orders*o", so one data source can
                // appear under several aliases.
                allDSKey += (alias != null ? "*" + alias : "");

                if(addDataSource(allDSKey, incFrom.getDataSource(), alias, allDataSources))
                    return allDataSources;

                if (addDataSourcesFromJoiningRelations(incFrom, allDataSources))
                    return allDataSources;

                // follow the chain of target includeFroms
                for (IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
                     target != null && target.getDataSource() instanceof SQLDataSource;
                     target = incFrom.getTargetIncludeFrom())
                {
                    alias = target.getAlias(false);
                    allDSKey = target.getDataSourceName();
                    allDSKey += (alias != null ? "*" + alias : "");
                    if (addDataSource(allDSKey, target.getDataSource(), alias,allDataSources))
                        return allDataSources;
                    incFrom = target;
                    if (addDataSourcesFromJoiningRelations(incFrom, allDataSources))
                        return allDataSources;
                }
            }
        }
        return allDataSources;
    }

    private boolean addDataSourcesFromJoiningRelations(IncludeFromDefinition incFrom, Map relatedDataSources) {
        for (Relation r = incFrom.getRelation(); r != null; r = r.getNextRelation()) {
            // skip relations that aren't totally defined/valid
            if (r.isValid()) {

                String alias = r.getToAlias();
                String allDSKey = r.getToDataSource().getName();
                allDSKey += (alias != null ? "*" + alias : "");
                if (addDataSource(allDSKey, r.getToDataSource(), alias, relatedDataSources))
                    return true;
            }
        }
        return false;
    }

    public boolean addDataSource(String key, DataSource ds, String alias, Map allDataSources) {

        // The skipped key is cleared after its first match, so a later reference under the same
        // key is still added.
        boolean skipDS = dsToSkip != null && dsToSkip.equals(key);
        if (skipDS)
            dsToSkip = null;

        // Duplicate keys are ignored; aliased entries are stored as a map holding the data source
        // and its alias.
        if (!allDataSources.containsKey(key) && !skipDS) {
            if (alias == null)
                allDataSources.put(key, ds);
            else {
                Map allDSMap = new HashMap();
                allDSMap.put("ds", ds);
                allDSMap.put("alias", alias);
                allDataSources.put(key, allDSMap);
            }
        }

        // with ANSI joins, collection stops once the first data source has been added
        return useAnsiJoins && allDataSources.size() == 1;
    }

    /**
     * List of custom SQL value fields for this query
     * @return List of Custom Value Fields
     */
    public List getCustomValueFields() { return customValueFields; }

    /**
     * Set List of custom SQL value fields for this query
     * @param fields List of Custom Value Fields
     */
    public void setCustomValueFields(List fields) {this.customValueFields = fields; }

    /**
     * List of custom SQL criteria fields for this query
     * @return List of Custom Criteria Fields
     */
    public List getCustomCriteriaFields() { return customCriteriaFields; }

    /**
     * Set List of custom SQL criteria fields for this query
     * @param fields List of Custom Criteria Fields
     */
    public void setCustomCriteriaFields(List fields) {this.customCriteriaFields = fields; }
}
