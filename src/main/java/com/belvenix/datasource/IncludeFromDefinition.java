package com.belvenix.datasource;

import java.util.Iterator;
import java.util.List;

/**
 * A field of a request's DataSource whose value comes from a related DataSource, as one request
 * uses it: declared (includeFrom "dsName.fieldName", or a longer "ds1.ds2.fieldName" path) or
 * dynamic (an outputs, criteria or sortBy name such as "customer.name", or "alias!customer.name"
 * to give the value another name). It knows both fields, the DataSources on the path, the
 * relation between them, and whether it serves criteria or sorting only.
 */
public class IncludeFromDefinition {

    protected DSRequest dsRequest;
    protected DataSource thisDataSource;
    protected DSField thisField;
    protected String thisFieldName;
    protected String includePath;
    protected String includedFieldName;
    protected String includeVia;
    protected String[] dataSourceNames;
    protected DSField includedField;
    protected Relation relation;
    protected IncludeFromDefinition targetIncludeFrom;
    protected boolean targetInspected;
    protected boolean prepared;
    protected boolean dynamic;
    protected boolean criteria;
    protected boolean sortBy;
    protected boolean inError;
    protected String expressionId;

    /** True for a name that refers to a field of another DataSource ("customer.name"). */
    public static boolean isDynamicInclusion(String name) {
        if (name == null) return false;
        // Only the part after the first "!" is checked; the alias does not count.
        String path = name.contains("!") ? name.substring(name.indexOf('!') + 1) : name;
        int dot = path.lastIndexOf('.');
        // Needs a dot with text on both sides: "customer.name" is true; "name", ".name" and
        // "customer." are false.
        return dot > 0 && dot < path.length() - 1;
    }

    /** A dynamic inclusion by name ("customer.name" or "alias!customer.name"). */
    public IncludeFromDefinition(String name, DSRequest dsRequest) throws Exception {
        this.dsRequest = dsRequest;
        this.thisDataSource = dsRequest.getDataSource();
        String path = name;
        String alias = null;
        // Split at the first "!": "total!order.amount" gives alias "total" and path
        // "order.amount".
        if (name.contains("!")) {
            alias = name.substring(0, name.indexOf('!'));
            path = name.substring(name.indexOf('!') + 1);
        }
        parsePath(path);
        // Without an alias the field takes the included name: "customer.name" is known as "name".
        this.thisFieldName = alias != null ? alias : includedFieldName;
        this.dynamic = true;
    }

    /** The inclusion a field declares with its includeFrom. */
    public IncludeFromDefinition(DSField field, Object includeFrom, DSRequest dsRequest) throws Exception {
        this.dsRequest = dsRequest;
        this.thisDataSource = dsRequest.getDataSource();
        this.thisField = field;
        this.thisFieldName = field.getName();
        this.includeVia = field.getString("includeVia");
        // With no includeFrom, the path, the included name and the DataSource names stay null.
        if (includeFrom != null) parsePath(includeFrom.toString());
    }

    private IncludeFromDefinition() {
    }

    /**
     * Expects at least one dot. Example: "order.customer.name" gives includePath "order.customer",
     * field "name" and DataSource names [order, customer].
     */
    private void parsePath(String path) {
        int dot = path.lastIndexOf('.');
        includePath = path.substring(0, dot);
        includedFieldName = path.substring(dot + 1);
        dataSourceNames = includePath.split("\\.");
    }

    /** The definition a DataSource's IncludeFromInfo describes, for this request; null for null. */
    public static IncludeFromDefinition create(IncludeFromInfo info, DSRequest dsRequest) throws Exception {
        if (info == null) return null;
        IncludeFromDefinition def = new IncludeFromDefinition();
        def.dsRequest = dsRequest;
        // The request's cached instance is preferred; the manager is asked only when there is
        // none.
        def.thisDataSource = dsRequest.getCachedDataSourceInstance(info.getThisDataSourceName());
        if (def.thisDataSource == null) def.thisDataSource = DataSourceManager.get(info.getThisDataSourceName(), dsRequest);
        def.thisFieldName = info.getThisFieldName();
        def.thisField = def.thisDataSource == null ? null : def.thisDataSource.getField(def.thisFieldName);
        def.includePath = info.getIncludePath();
        def.includedFieldName = info.getIncludedFieldName();
        def.includeVia = info.getIncludeVia();
        def.dataSourceNames = info.getDataSourceNames();
        // The relation is rebuilt for this request rather than shared from the info.
        if (info.getRelation() != null) def.relation = Relation.create(info.getRelation(), null, dsRequest);
        def.targetInspected = info.isTargetInspected();
        // A chained target is built the same way, recursively, for the same request.
        if (info.getTargetIncludeFrom() != null) def.targetIncludeFrom = create(info.getTargetIncludeFrom(), dsRequest);
        def.prepared = info.isPrepared();
        return def;
    }

    /** The definition among those given that serves the criteria field of this name. */
    public static IncludeFromDefinition forCriteriaField(List includeFrom, String fieldName) {
        return find(includeFrom, fieldName);
    }

    /** The definition that serves the sort field (a leading "-" for descending is ignored). */
    public static IncludeFromDefinition forSortByField(List includeFrom, String fieldName, boolean stripDirection) {
        // A leading "-" is stripped; without stripDirection a miss is retried with the name as
        // given.
        String name = fieldName != null && fieldName.startsWith("-") ? fieldName.substring(1) : fieldName;
        IncludeFromDefinition def = find(includeFrom, name);
        return def == null && !stripDirection ? find(includeFrom, fieldName) : def;
    }

    /** The definition that includes the named field from the given DataSource. */
    public static IncludeFromDefinition forRelatedField(List includeFrom, String includedFieldName, DataSource ds) {
        if (includeFrom == null) return null;
        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition def = (IncludeFromDefinition) i.next();
            if (includedFieldName.equals(def.getIncludedFieldName())
                    && (ds == null || ds.getName().equals(def.getDataSourceName()))) {
                return def;
            }
        }
        return null;
    }

    private static IncludeFromDefinition find(List includeFrom, String fieldName) {
        if (includeFrom == null || fieldName == null) return null;
        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition def = (IncludeFromDefinition) i.next();
            // Definitions are tried in list order, and the first match wins.
            if (fieldName.equals(def.getThisFieldName())) return def;
            // a dynamic inclusion is also found by the dotted name it was requested by
            if (def.isDynamic() && fieldName.equals(def.getIncludePath() + "." + def.getIncludedFieldName())) return def;
        }
        return null;
    }

    /** The DataSources on the path, loaded through the request. */
    public DataSource[] getDataSources() throws Exception {
        // Looked up in path order; an element the manager cannot supply stays null.
        DataSource[] result = new DataSource[dataSourceNames.length];
        for (int i = 0; i < dataSourceNames.length; i++) {
            DataSource ds = dsRequest.getCachedDataSourceInstance(dataSourceNames[i]);
            result[i] = ds != null ? ds : DataSourceManager.get(dataSourceNames[i], dsRequest);
        }
        return result;
    }

    /** The DataSource the value comes from: the last one on the path. */
    public DataSource getDataSource() throws Exception {
        DataSource[] all = getDataSources();
        // The last element of the path is the source of the value: for "order.customer" that is
        // customer.
        return all.length == 0 ? null : all[all.length - 1];
    }

    public String getDataSourceName() {
        return dataSourceNames == null || dataSourceNames.length == 0 ? null : dataSourceNames[dataSourceNames.length - 1];
    }

    public DSField getIncludedField() throws Exception {
        // Looked up once and kept; a null result is looked up again on the next call.
        if (includedField == null) {
            DataSource ds = getDataSource();
            if (ds != null) includedField = ds.getField(includedFieldName);
        }
        return includedField;
    }

    public void setIncludedField(DSField field) {
        includedField = field;
    }

    /**
     * Gives a dynamic inclusion a field of this request: a copy of the included field under
     * this definition's name, marked as included from the path.
     */
    public void prepareField() throws Exception {
        if (thisField == null) {
            DSField included = getIncludedField();
            if (included != null) {
                // A copy, so the included DataSource's own field is not changed.
                thisField = new DSField(included);
                thisField.put("name", thisFieldName);
                thisField.put("includeFrom", includePath + "." + includedFieldName);
                // The key flag belongs to the other DataSource, so the copy is not taken as a key
                // of this one.
                thisField.remove("primaryKey");
            }
        }
        // Marked prepared even when no included field was found.
        prepared = true;
    }

    public DataSource getThisDataSource() { return thisDataSource; }
    public DSField getThisField() { return thisField; }
    public String getThisFieldName() { return thisFieldName; }
    public String getIncludePath() { return includePath; }
    public String getIncludeVia() { return includeVia; }
    public String getIncludedFieldName() { return includedFieldName; }
    public String[] getDataSourceNames() { return dataSourceNames; }
    public Relation getRelation() { return relation; }
    public void setRelation(Relation relation) { this.relation = relation; }
    public IncludeFromDefinition getTargetIncludeFrom() { return targetIncludeFrom; }
    /**
     * Setting a target also marks it inspected, even when the target is null.
     */
    public void setTargetIncludeFrom(IncludeFromDefinition target) { targetIncludeFrom = target; targetInspected = true; }
    public boolean isTargetInspected() { return targetInspected; }
    public boolean isPrepared() { return prepared; }
    public boolean isDynamic() { return dynamic; }
    public void setDynamic(boolean dynamic) { this.dynamic = dynamic; }
    public boolean isCriteria() { return criteria; }
    public void setCriteria(boolean criteria) { this.criteria = criteria; }
    public boolean isSortBy() { return sortBy; }
    public void setSortBy(boolean sortBy) { this.sortBy = sortBy; }
    public boolean isInError() { return inError; }
    public void setInError(boolean inError) { this.inError = inError; }
    public String getExpressionId() { return expressionId; }
    public void setExpressionId(String expressionId) { this.expressionId = expressionId; }

    @Override
    public String toString() {
        // Example: "customerName <- order.customer.name".
        return thisFieldName + " <- " + includePath + "." + includedFieldName;
    }

    /**
     * The definition among those given that serves the named field (criteria, sort or plain
     * inclusion alike); null when none does.
     */
    public static IncludeFromDefinition forField(List includeFrom, String fieldName, DataSource ds,
                                                 boolean dynamic, boolean criteria, boolean sortBy) {
        // Only sortBy changes the lookup, and a sort name is matched without its direction.
        return sortBy ? forSortByField(includeFrom, fieldName, true) : find(includeFrom, fieldName);
    }

    /** The alias the included table is joined under (the relation's target alias), or null. */
    public String getAlias() {
        return relation == null ? null : relation.getToAlias();
    }

    /** As getAlias(); the flag (whether a generated alias may be given) has no effect: no alias is generated. */
    public String getAlias(boolean generate) {
        return getAlias();
    }
}
