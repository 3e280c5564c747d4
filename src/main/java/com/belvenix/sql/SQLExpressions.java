/*
 * Builds the SQLExpression objects that stand for each selected column or computed value of an SQL
 * fetch for one DSRequest, and stores them on that request so later SQL building can look them up
 * by field name. The constructor gathers sort fields, value maps and the field-to-column mapping,
 * then generateExpressions walks the candidate fields, decides from outputs, sort, summary and
 * expression lists whether each is needed, and gives each one a single kind of expression:
 * related-count subselect, custom SQL, value operation, formula, deferred template or plain
 * column. After that it adds included (joined) fields, query fields, static value fields and the
 * deferred templates, in that order. addExpression keeps the first expression registered under a
 * name in an insertion-ordered map held by the request, and the instance caches itself as a
 * request attribute so get() can return it.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.Relation;
import com.belvenix.datasource.SummaryFunctionType;
import com.belvenix.datasource.UnionDataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-request builder: one instance is tied to a single DSRequest and its list of SQL data
 * sources, and all derived state (sort lists, value maps, column maps, pending templates) belongs
 * to that request.
 */
public class SQLExpressions extends Base
{
    /**
     * Gates the formula branches in generateExpressions and _addSQLForJoinedField; while false,
     * formula fields fall through to the later branches, which for direct fields means the plain
     * column expression.
     */
    private static boolean formulaEnabled = false;
    
    /**
     * Gates the direct-field template branch and the final loop that evaluates collected
     * templates; while false, templateFields collected for included fields are not evaluated or
     * registered.
     */
    private static boolean templateEnabled = false;

    /**
     * Gates the valueOperation branches and the valueOperation exclusion check; while false, a
     * field carrying valueOperation is treated like any other field.
     */
    private static boolean valueOperationEnabled = false;

    private static Logger log = new Logger( SQLExpressions.class.getName() );

    private DSRequest request;
    private SQLDataSource dataSource;
    private List dataSources;
    private SQLDriver driver;
    /**
     * Field name to column name map built from every data source; values may be qualified as
     * "table.column", which is why generateExpressions strips everything up to the last dot.
     */
    private Map remapTable = null;
    /**
     * Column name to table name lookup, filled only when more than one data source is passed; with
     * a single data source it stays an empty map, so qualification then falls back to the first
     * data source's table.
     */
    private Map column2TableMap = new HashMap();
    private boolean qualifyColumnNames;
    /**
     * Field names that are allowed through even when their field is flagged customSQL; null means
     * no exceptions.
     */
    private List<String> customValueFields;
    /**
     * Names of CONCAT or ARRAY summary fields that got a null placeholder; filled by isConcatFetch
     * and handed to the request at the end of generateExpressions.
     */
    private List<String> summaryFunctionFields;

    /**
     * Template expressions collected during the field walk and evaluated only after every other
     * expression has been registered.
     */
    List<SQLExpression> templateFields = null;
    /**
     * Sort field names with any leading "-" removed, used only for membership checks; may be
     * replaced by the primary keys for paged fetches.
     */
    List<String> sortFields = null;
    /**
     * Sort entries as supplied, where a leading "-" marks descending order.
     */
    List<String> sortFieldsWithDirection = null;
    /**
     * Value maps keyed by field name, passed to the driver so sort expressions can order by mapped
     * display values.
     */
    private Map<String, Map> valueMaps;
    /**
     * True only when the request attribute "unionMode" is Boolean.TRUE; switches field iteration,
     * output lookup and column naming to the union data source's view.
     */
    private boolean unionMode;
    UnionDataSource unionDs;

    /**
     * Returns the instance already cached on the request under the class name, or builds one;
     * building stores the new instance on the request, so later calls for the same request reuse
     * it and its expressions.
     */
    public static SQLExpressions get( DSRequest req ) throws Exception
    {
        SQLExpressions result = (SQLExpressions) req.getAttribute( SQLExpressions.class.getName() );
        if ( result == null ) {
            result = new SQLExpressions( req, DataTools.makeListIfSingle( req.getDataSource() ) );
        }
        return result;
    }

    /**
     * Convenience constructor for a single SQL data source, wrapped into a one-element list.
     */
    public SQLExpressions( DSRequest request, SQLDataSource dataSource )
            throws Exception
    {
        this( request, DataTools.makeList( dataSource ) );
    }

    /**
     * Builds with unqualified column names and no customSQL exceptions.
     */
    protected SQLExpressions( DSRequest request, List dataSources )
            throws Exception
    {
        this( request, dataSources, false, null );
    }  
    
    /**
     * Main constructor; the first data source in the list supplies the driver, operation bindings
     * and default table, so the list must hold at least one SQLDataSource, and any element that is
     * not an SQLDataSource fails the cast.
     */
    protected SQLExpressions( DSRequest request, List dataSources,
                              boolean qualifyColumnNames,
                              List customValueFields )
        throws Exception
    {
        // The remap table drives which fields are considered at all when not in union mode.
        remapTable = SQLDataSource.getField2ColumnMap( dataSources );

        // Table lookup by column is needed only when several tables contribute columns.
        if ( dataSources.size() > 1 )
        {
            column2TableMap = SQLDataSource.getColumn2TableMap( dataSources );
        }

        this.request = request;

        this.dataSources = dataSources;

        dataSource = (SQLDataSource) dataSources.get( 0 );

        driver = dataSource.getDriver();

        this.qualifyColumnNames = qualifyColumnNames;

        this.customValueFields = customValueFields;

        // Boolean.TRUE.equals treats a missing or non-Boolean attribute as false instead of
        // failing.
        unionMode = Boolean.TRUE.equals( request.getAttribute( "unionMode" ) );
        // Union data source is read unconditionally; it is only dereferenced on union-mode paths.
        unionDs = (UnionDataSource)request.getAttribute( "unionDataSource" );

        sortFields                = new ArrayList<String>();
        // Starts from the request's own sort order before the operation binding gets a chance to
        // adjust it.
        sortFieldsWithDirection   = request.getSortByFields();
        
        // let the DataSource take the operationBinding into account for sorting
        sortFieldsWithDirection   = dataSource.getSortByFields( sortFieldsWithDirection );
        
        // Builds the direction-free name list, e.g. entries "-orderDate" and "name" give
        // sortFields "orderDate" and "name".
        for ( Iterator i = sortFieldsWithDirection.iterator(); i.hasNext(); ) {
            String field = (String) i.next();
            // strip leading "-" to get fieldname
            if ( field.startsWith( "-" ) )
                field = field.substring( 1 );

            if (sortFields == null) sortFields = new ArrayList<String>();
            sortFields.add( field );
        }


        // Value maps are needed for every sort entry plus every sort expression field; the copy
        // keeps sortFieldsWithDirection itself unchanged.
        List<String> valueMapFields = new ArrayList<String>(sortFieldsWithDirection);

        List<String> sortExpressionFields = (List<String>)request.getSortExpressionFields();
        if( sortExpressionFields != null )
        {
            // Adds each sort expression field once, skipping names already present.
            for( String s : sortExpressionFields )
            {
                if (valueMapFields == null) valueMapFields = new ArrayList<String>();

                if( !valueMapFields.contains( s ))
                    valueMapFields.add( s );
            }
        }

        // Value maps must be ready before generateExpressions, which reads them when building
        // sort-by expressions.
        valueMaps = SQLDataSource.getCombinedValueMaps( dataSources, valueMapFields);

        // Runs last because expression generation reads every field set above.
        generateExpressions();

        // store in request for later retrieval
        request.setAttribute( SQLExpressions.class.getName(), this );
    }

    /**
     * Replaces the request's expression map; addExpression relies on this to install a new map the
     * first time an expression is added.
     */
    public static void setRequestExpressions( DSRequest req,
        Map<String, SQLExpression> expressions )
    {
        req.setExpressions( expressions );
    }

    /**
     * Unchecked cast of the request's stored map; null when no expression has been added yet.
     */
    public static Map<String, SQLExpression> getRequestExpressions( DSRequest req )
    {
        return (Map) req.getExpressions();
    }

    public static SQLExpression getExpression( DSRequest req, String fieldName )
    {
        return getExpression( req, fieldName, false );
    }

    /**
     * Looks up the request's own expression first; for a query field missing there, it recurses
     * into the primary request, so a sub-request can reuse expressions of the request it was built
     * for. The warning is only logged when warn is true and every lookup failed.
     */
    public static SQLExpression getExpression( DSRequest req, String fieldName,
        boolean warn )
    {
        Map<String, SQLExpression> reqExpressions = getRequestExpressions( req );

        SQLExpression expression = null;
        // A request without an expression map simply yields no expression rather than failing.
        if ( reqExpressions != null ) expression =
            (SQLExpression) reqExpressions.get( fieldName );
        if ( expression == null && req.isQueryField( fieldName ) )
        {
            DSRequest primary = req.getPrimaryDSRequest();
            if ( primary != null )
            {
                expression = getExpression( primary, fieldName, false );
            }
        }
        if ( expression == null && warn )
        {
            log.warn(
                "Missing expression for the '" + fieldName + 
                "' field of the '" + req.getDataSourceName() +
                "' DataSource." );
        }

        return expression;
    }



    /**
     * Construction alone registers the expressions and the instance on the request, so the created
     * object is not kept here.
     */
    public static void init( DSRequest dsRequest ) throws Exception
    {
        new SQLExpressions( dsRequest, DataTools.makeList( dsRequest.getDataSource() ) );
    }

    /**
     * Same as the single data source init but for several data sources, whose columns may then be
     * qualified via the column-to-table map.
     */
    public static void init( DSRequest dsRequest, List dataSources )
        throws Exception
    {
        new SQLExpressions( dsRequest, dataSources );
    }

    /**
     * Registers an expression under a field name; the first registration wins and later ones for
     * the same name are dropped. The passed expression is returned even when it was not stored, so
     * callers cannot tell from the result whether it was kept.
     */
    protected SQLExpression addExpression( String fieldName,
        SQLExpression expression )
    {
        Map<String, SQLExpression> reqExpressions = getRequestExpressions( request );
        if ( reqExpressions == null )
        {
            // LinkedHashMap keeps registration order, which follows the field walk, then joined,
            // query, static and template fields.
            reqExpressions = new LinkedHashMap<String, SQLExpression>();
            setRequestExpressions( request, reqExpressions );
        }
        if ( ! reqExpressions.containsKey( fieldName ) )
        {
            reqExpressions.put( fieldName, expression );
        }
        else if ( ! DataSource.isModificationOperation( request.getOperationType() ) )
        {
            log.warn(
                "SQLExpression for field '" + fieldName +
                "' already exists, skip." );
        }

        return expression;
    }


    /**
     * Instance lookup without the missing-expression warning; used by the builders to reuse an
     * expression already registered for a field.
     */
    protected SQLExpression getExpression( String fieldName )
    {
        return getExpression( request, fieldName );
    }

    protected DSRequest getRequest()
    {
        return request;
    }

    protected SQLDataSource getDataSource()
    {
        return dataSource;
    }

    protected List getDataSources()
    {
        return dataSources;
    }

    protected SQLDriver getDriver()
    {
        return driver;
    }

    protected Map getColumn2TableMap()
    {
        return column2TableMap;
    }

    protected Map getRemapTable()
    {
        return remapTable;
    }

    protected List<String> getSortFields()
    {
        return sortFields;
    }
    
    protected List<String> getSortFieldsWithDirection()
    {
        return sortFieldsWithDirection;
    }

    protected boolean qualifyColumnNames()
    {
        return qualifyColumnNames;
    }

    /**
     * Returns null when no value maps were built or the field has none.
     */
    public Map getValueMap( String fieldName )
    {
        if ( valueMaps != null ) {
            return valueMaps.get( fieldName );
        }
        return null;
    }


    /**
     * Walks the candidate fields and registers one expression per included field, then adds
     * joined, query, static and template expressions. Field order and the first-wins rule of
     * addExpression decide which expression a name ends up with.
     */
    private void generateExpressions() throws Exception
    {
        String opType = request.getOperationType();
        String opId = request.getOperationId();
        Map opBinding = dataSource.getOperationBinding( opType, opId );

        // vanillaFetch is true when there is no binding, when the request is a summary, or when
        // the binding defines none of the seven custom clauses; e.g. a binding with only
        // "whereClause" set leaves it false. It decides below whether fields with a tableName are
        // excluded.
        boolean vanillaFetch = false;
        if ( opBinding != null && ! request.isSummary() )
        {
            if (opBinding.get("customSQL") == null &&
                opBinding.get("selectClause") == null &&
                opBinding.get("tableClause") == null &&
                opBinding.get("whereClause") == null &&
                opBinding.get("groupClause") == null &&
                opBinding.get("orderClause") == null &&
                opBinding.get("valueClause") == null) {
                vanillaFetch = true;
            }
        }
        else
        {
            vanillaFetch = true;
        }
        
        //Check for need of ordering by primary keys to fetch predictably-paged result sets
        //even when the user didn't specify a sort order and we're not using customSQL nor the operationBinding's order clause
        if (request.isPaged() && driver.supportsSQLLimit() && driver.limitRequiresSQLOrderClause() && !driver.supportsOffsetFetch()) {
            // Only an empty sort list is replaced, and only if the binding has no order clause or
            // just the default placeholder.
            if (sortFields==null || sortFields.isEmpty()) {

                Map operationBinding = dataSource.getOperationBinding(request);
                String order = (String) (operationBinding ==null? null : operationBinding.get("orderClause"));

                if (order==null || "$defaultOrderClause".equals(order.trim())) {
                    // Ordering by primary keys gives stable page boundaries; it also makes those
                    // key fields count as requestedBySorting below.
                    sortFields = dataSource.getPrimaryKeys();
                }

            }
        }

        List<String> expressionFields = request.getExpressionFields();
        
        Iterator fieldIterator;
        // Normal mode considers every mapped field; union mode considers only the request's
        // expression fields, so an unlisted field gets no expression here.
        if (!unionMode) {
            fieldIterator = remapTable.keySet().iterator();
        } else {
            fieldIterator = expressionFields.iterator();
        }
         while ( fieldIterator.hasNext() )
         {
            String rsName = (String) fieldIterator.next();

            // Dropped fields are skipped before any other check.
            if(request.getDroppedFields() != null && request.getDroppedFields().contains( rsName )){
            	continue;
            }
            
            boolean requested = false;

            List outputs;
            if (!unionMode) {
                outputs = request.getConsolidatedOutputs();
            } else {
                outputs = request.getOutputs();
            }
            List sortExpressionFields = request.getSortExpressionFields();
            // A null output list means the caller wants every field; an empty list is not null and
            // therefore restricts output.
            boolean ignoreOutputs = (outputs == null);
            boolean requestedByOutputs = (outputs != null && outputs.contains( rsName ));
            boolean expressionNeeded = (expressionFields != null && expressionFields.contains( rsName ));

            List<String> summaryFields = request.getSummaryFields();
            boolean requestedBySummary = (summaryFields != null && summaryFields.contains( rsName ));

            // A field counts as sorted if it is in the direction-free sort list or among the sort
            // expression fields.
            boolean requestedBySorting =    (sortFields != null && sortFields.contains( rsName ))
                                         || (sortExpressionFields != null && sortExpressionFields.contains( rsName ));

            // Summary requests keep only summary or expression fields; other requests keep a field
            // if outputs are unrestricted, or it is an output, a sort field or an expression
            // field. E.g. outputs ["id"] with sort "-date" keeps id and date but skips name.
            if(request.isSummary()) {
            	if(!requestedBySummary && !expressionNeeded){
                	continue;
            	}
            } else {
            	if(!ignoreOutputs && !requestedByOutputs && !requestedBySorting && !expressionNeeded){
                	continue;
            	}
            }
            
            String columnName = (String) remapTable.get( rsName );
            // remapName keeps the unmodified mapped name for the union-mode rename check further
            // down.
            String remapName = columnName;
            
            // In union mode the column comes from the member data source's own field name when the
            // union data source maps it.
            if (unionMode) {
                String unionFieldName = unionDs.getOriginalFieldName( dataSource, rsName, request );
                if (unionFieldName != null) {
                    columnName = unionFieldName;
                }
            }
            
            // Drops a table prefix, e.g. "orders.total" becomes "total", so the table is chosen
            // separately below.
            if ( columnName != null && columnName.contains( "." ) )
            {
                columnName =
                    columnName.substring( columnName.lastIndexOf( "." ) +
                        1 );
            }
            
            // A forced alias, set for sub-queries, takes precedence over any looked-up table name.
            String tableName = request.getForcedAlias();
            if (tableName == null) {
                tableName = qualifyColumnNames ?
                        (String) column2TableMap.get( columnName )
                        : null;
            }
                        
            // With qualification on but no mapped table, the first data source's quoted table name
            // is used.
            if (tableName == null && qualifyColumnNames)
            {
                DataSource firstDS = (DataSource) dataSources.get( 0 );
                if (firstDS instanceof SQLDataSource) {
                    tableName = ((SQLDataSource)firstDS).getTable().getNameQuotedIfNecessary(((SQLDataSource)firstDS));
                }
            }

            // A field listed in customValueFields bypasses the customSQL exclusion below.
            boolean skipCustomSQLCheck = false;
            if (customValueFields != null) {
                Iterator i = customValueFields.iterator();
                while (i.hasNext()) {
                    if (((String)i.next()).equals( rsName )) {
                        skipCustomSQLCheck = true;
                        break;
                    }
                }
            }

            boolean exclude = false;
            SQLDataSource ds = null;
            DSField field = null;
            // The first data source that defines the field decides; the break at the end of the
            // body stops the search. If none defines it, field stays null and ds holds the last
            // data source.
            for ( int i = 0; i < dataSources.size(); i++ )
            {
                ds = (SQLDataSource) dataSources.get( i );
                field = ds.getField( rsName );
                //if field not found on ds try field name from SQL
                if(unionMode && field == null){
                    field = ds.getField( columnName );
                }
                if ( field == null )
                {
                    continue;
                }

                // Included fields are handled by addSQLForJoinedFields, and value operations by
                // their own subselect, so both are excluded from the plain walk.
                if (field.getIncludeFromDefinition(request) != null || 
                    (valueOperationEnabled && field.get( "valueOperation" ) != null)) {
                    exclude = true;
                } else if ( ! skipCustomSQLCheck && field.getBoolean( "customSQL" ) && ! requested ) {
                    if (unionMode) {
                        columnName = null;
                    } else {
                        exclude = true;
                    }
                } else if(field.get("tableName") != null && vanillaFetch) {
                    exclude = true;
                }
                else if ( field.isInapplicable() )
                {
                    exclude = true;
                }
                else
                {

                    // A field's own tableName overrides the computed table only when qualifying
                    // column names.
                    if (qualifyColumnNames && field.get( "tableName" ) != null) {
                        tableName = field.get( "tableName" ).toString();
                    }
                    
                	// Binary fields are excluded unless one of the following conditions asks for
                	// their content.
                	if(DataSource.simpleTypeInheritsFromBuiltInType(field.getType(), "binary")) {

                		boolean includeBinaryField = false;

                		// binary fields are only selected when the request actually needs their content
                		if(request.isClientRequest() && (request.isDownload() || field.shouldEncodeInResponse())) {
                			includeBinaryField = true;
                		}

                		// An explicit request flag to include binary fields is enough on its own.
                		if(!includeBinaryField && request.getIncludeBinaryFields()) {
                			includeBinaryField = true;
                		}

                		// Naming the field in consolidated outputs also brings the binary field
                		// in.
                		if(!includeBinaryField && request.getConsolidatedOutputs() != null && request.getConsolidatedOutputs().contains(rsName)) {
                			includeBinaryField = true;
                		}

                		// A binary field used as a sort key on a paged request is needed, unless
                		// paging resolves to "none".
                		List sortByFields = request.getSortByFields();
                		if(!includeBinaryField && (sortByFields != null && !sortByFields.isEmpty())) {
                			String sortByField;
                			for(int y=0; y< sortByFields.size(); y++) {
                				sortByField = (String)sortByFields.get(y);
                				if(sortByField.startsWith( "-" )) {
                					sortByField = sortByField.substring(1);
                				}
                				if(sortByField.equals(rsName) && request.isPaged()) {
													Map operationBinding = request.getDataSource().getOperationBinding(request.getOperationType(), request.getOperationId());
													String paging = SQLDataSource.getPaging( request, operationBinding, ds );
													if(!"none".equals(paging)) {
														includeBinaryField = true;
													}
												}
                			}
                		}

                		if(!includeBinaryField) {
                			exclude = true;
                		}
                	}
                }
                break;
            }

            // Each included field gets exactly one branch below, except that CONCAT/ARRAY fields
            // may also get a null placeholder registered first.
            if (!exclude) {

                String functionName = null;
                // A summary function set for this field name changes the full expression to wrap
                // the column in that function.
                Map<String, SummaryFunctionType> summaryFunctionMap = request.getSummaryFunctions();
                if(summaryFunctionMap != null && summaryFunctionMap.containsKey(rsName)){
                    functionName = summaryFunctionMap.get( rsName ).getFunctionName();
                }

                // For CONCAT (other than on Oracle) or ARRAY outside a concat fetch, a "null AS
                // name" placeholder is registered first; because addExpression keeps the first
                // entry, the expression built in the branches below is not stored under that name.
                // isConcatFetch also records the field name in summaryFunctionFields.
                if (( "CONCAT".equalsIgnoreCase( functionName ) && driver.getDBType() != DBType.Oracle ) || "ARRAY".equalsIgnoreCase( functionName ) ) {
                    if( ! isConcatFetch( dataSource, rsName ) )
                    {
                        addExpression( rsName, new SQLExpression( request, driver, dataSource, field )
                                .setExpr( "null" )
                                .setAlias(  rsName )
                                .setExprFullWithAlias( "null AS " + rsName ) );
                    }
                }
                // relatedCount fields become a COUNT(*) subselect against their related table.
                if ( field != null && "relatedCount".equals( field.getProperty( "type" ) ) )
                {
                    SQLExpression expression =
                            aggregationSubSelect( ds, columnName, rsName, tableName, field );
                    addExpression( field.getName(), expression );
                }
                else if ( field != null
                        && ( field.getProperty( "customSelectExpression" ) != null || field.getProperty( "customSQLExpression" ) != null ) )
                {
                    addExpression( field.getName(), customSQLExpression( ds, field, functionName ) );
                }
                else if ( valueOperationEnabled && field != null
                    && field.get( "valueOperation" ) != null )
                {
                    addExpression( field.getName(), valueOperation( ds, field, functionName ) );
                }
                else if ( formulaEnabled && field != null
                    && field.get( "formula" ) != null )
                {
                    addExpression( field.getName(), formula( ds, field, functionName ) );
                }
                else if ( templateEnabled && field != null
                    && field.get( "template" ) != null )
                {
                    if ( templateFields == null )
                    {
                        templateFields = new ArrayList<SQLExpression>();
                    }

                    templateFields.add( new SQLExpression(request,driver,ds,field) );
                }
                else
                {
                    // A local copy so union adjustments do not change tableName for later steps.
                    String thisTableName = tableName;
                    
                    if (unionMode) {
                        // When the member data source defines neither the column nor the field
                        // name, the column is kept only if a renamed field exists whose name
                        // differs from its original name; otherwise the column is dropped.
                        if (ds.getField( columnName ) == null && ds.getField( rsName ) == null) {
                            DSField renamedField = unionDs.getRenamedField( ds, ds.getField( remapName ) );
                            if (renamedField != null) {
                                if (!ds.getField( remapName ).getName().equals( unionDs.getOriginalFieldName( ds, ds.getField( remapName ).getName() ) )) {
                                    columnName = null;
                                }
                            } else {
                                columnName = null;
                            }
                        }
                        // Without a column there is no table to qualify it with.
                        if (columnName == null) {
                            thisTableName = null;
                        }
                    }
                    
                    // expr is the bare transformed column, exprFull adds the summary function when
                    // one is set, and exprFullWithAlias is the select-list form with the output
                    // name.
                    SQLExpression expression =
                        new SQLExpression(request,driver,ds,field)
                        .setTable(thisTableName)
                        .setColumn(columnName)
                        .setExpr(driver.sqlOutTransform(columnName,null,thisTableName,null,field));
                    if (functionName != null) {
                        expression.setFunction(functionName)
                            .setExprFull( driver.sqlOutTransform( columnName, null, thisTableName, functionName, field ) );
                    }
                    expression.setExprFullWithAlias( driver.sqlOutTransform( columnName, rsName, thisTableName, functionName, field ) );
                    // Union fetches sort by the output name, others by the column expression,
                    // passing the field's value map so the driver can order by mapped values.
                    if (requestedBySorting) {
                        expression.setExprForSortBy(
                            driver.getExpressionForSortBy(
                                unionMode ? rsName : expression.getExpr(),
                                (Map)valueMaps.get( rsName ),
                                functionName,
                                request ) ); // should probably remove valueMaps arg and just read
                                            // from DSRequest in all cases
 
                    }
                    // An alias is needed only when the output name differs from the column, e.g.
                    // field "total" on column "amt".
                    if ( ! rsName.equals( columnName ) ) {
                        expression.setAlias( rsName );
                    }
                    addExpression( rsName, expression );
                }
            }
        }


        // Joined fields come after direct fields, so a direct field's expression wins any name
        // clash.
        addSQLForJoinedFields();

        Map<String, Map> queryFields = request.getQueryFields();
        if (queryFields != null) {
            // Each query field becomes a parenthesised sub-query, or reuses an expression already
            // registered for that name.
            for (String fieldName : queryFields.keySet()) {
                Map queryFieldData = queryFields.get( fieldName );

                addExpression( fieldName, queryField( fieldName, queryFieldData ) );
            }
        }
        
        Map<String, Map> staticValueFields = request.getStaticValueFields();
        if (staticValueFields != null) {
            // Each static value field becomes a literal SQL value converted by the driver.
            for (String fieldName : staticValueFields.keySet()) {
                Map staticValue = staticValueFields.get( fieldName );

                addExpression( fieldName, staticValue( driver, fieldName, staticValue) );
            }            
        }
        
        // Hands over the CONCAT/ARRAY fields that received null placeholders; an empty list is not
        // set.
        if (summaryFunctionFields != null && !summaryFunctionFields.isEmpty()) {
            request.setSummaryFunctionFields( summaryFunctionFields );
        }

        if ( templateEnabled && templateFields != null )
        {
            // Templates are evaluated by the driver now that the other expressions exist, and each
            // gets the field name as alias.
            for ( SQLExpression expression : templateFields )
            {
                DSField field = expression.getField();
                String expr = driver.evaluateTemplate( request, field );

                expression.setTemplate()
                        .setExpr( expr )
                        .setAlias( field.getName() )
                        .setExprFullWithAlias( expr + " AS " + field.getName() );

                // Template sort expressions mirror the plain-column case, using the field name in
                // union mode.
                if (sortFields != null && sortFields.contains( field.getName() )) {
                    expression.setExprForSortBy(
                      driver.getExpressionForSortBy(
                        unionMode ? field.getName() : expression.getExpr(),
                        (Map)valueMaps.get(field.getName()),
                        expression.getFunction(),
                        request)
                     );
                }

                addExpression( field.getName(), expression );
            }
        }
    }
    
    /**
     * Builds the expression for one included field and overrides its alias; an include definition
     * in error adds nothing.
     */
    private void addSQLForJoinedField( DSField field, String forceAlias) throws Exception {

        IncludeFromDefinition incFrom = field.getIncludeFromDefinition( request );
        if ( incFrom.isInError() )
        {
            return;
        }
        
        SQLExpression expression = _addSQLForJoinedField(incFrom);
        expression.setAlias(forceAlias);
    }

    
    /**
     * Adds an expression for every include definition on the request that is not in error; the
     * returned expressions are not used here because registration happens inside
     * _addSQLForJoinedField.
     */
    private void addSQLForJoinedFields() throws Exception
    {
        IncludeFromDefinition incFrom;
        for ( Iterator i = request.getIncludeFrom().iterator(); i.hasNext(); )
        {
            incFrom = (IncludeFromDefinition) i.next();
            if ( incFrom.isInError() )
            {
                continue;
            }

            _addSQLForJoinedField(incFrom);
        }
    }
    
    /**
     * Builds and usually registers the expression for one included field, following the include
     * chain to the final SQL source. Returns null when the field is not requested, is an excluded
     * customSQL field, ends at a non-SQL source, or is a template (deferred to the template loop).
     */
    private SQLExpression _addSQLForJoinedField( IncludeFromDefinition incFrom )  throws Exception
    {
        SQLDataSource thisDS   = (SQLDataSource)   incFrom.getThisDataSource();
        String        thisFieldName = incFrom.getThisFieldName();
        DSField       thisField = incFrom.getThisField();

        String expressionId = incFrom.getExpressionId();

        //check whether caller requested this field by value
        //nulls mean not used, non-null entry (even if empty list) means that user wants this field
        boolean requested = false;
        List outputs;
        if (!unionMode) {
            outputs = request.getConsolidatedOutputs();
        } else {
            outputs = request.getOutputs();
        }
        // In union mode the output name becomes the union data source's renamed field name when
        // one exists.
        String fieldNameToUse = thisFieldName;
        if (unionMode && unionDs != null) {
            DSField unionField = unionDs.getRenamedField( dataSource, dataSource.getField( thisFieldName ), request );
            if (unionField!=null) {
                fieldNameToUse = unionField.getName();
            }
        }
        
        // Outputs being null means everything is wanted; otherwise the field must appear in
        // outputs, expression fields, or the summary fields of a summary request.
        if (!requested && outputs != null && outputs.contains( fieldNameToUse )
            || outputs == null) {
            requested = true;
        }

        List<String> expressionFields = request.getExpressionFields();
        if ( !requested && expressionFields != null && expressionFields.contains( fieldNameToUse ) ) {
            requested = true;
        }

        List<String> summaryFields = request.getSummaryFields();
        if ( !requested && request.isSummary() && summaryFields != null && summaryFields.contains( fieldNameToUse ) ) {
            requested = true;
        }
        
        if (!requested) return null;
        
        
        //if no custom fields declared, assume that they are excluded for now and can be included later
        //by ad-hoc fetch via DSRequest.customFields
        if(thisField != null && thisField.getBoolean( "customSQL" ) ) {
            // A customSQL included field is skipped unless it is listed in customValueFields.
            boolean skipField = true;
            
            if (customValueFields != null) {
                Iterator j = customValueFields.iterator();
                while (j.hasNext()) {
                    if (((String)j.next()).equals( thisFieldName )) {
                        skipField = false;
                        break;
                    }
                }
            }
            
            if ( skipField ) {
                return null;
            }
        }

        // topIncFrom keeps the original definition for relation and alias data, while incFrom
        // moves to the end of the chain.
        IncludeFromDefinition topIncFrom = incFrom;
        IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
        // Follows target definitions to the last one, continuing only while the current
        // definition's data source is an SQLDataSource.
        while (target!=null && incFrom.getDataSource() instanceof SQLDataSource) { //Keep chasing down the targets and verify table on incFrom
            incFrom = target;
            target = incFrom.getTargetIncludeFrom();                
        }
        // A chain ending at a non-SQL data source cannot be selected with SQL, so no expression is
        // produced.
        if (!(incFrom.getDataSource() instanceof SQLDataSource)) return null;
        
        DSField       targetThisField = incFrom.getThisField();   // may be different from thisField!!
        DSField       targetField = incFrom.getIncludedField();
        String        fieldName = incFrom.getIncludedFieldName();
        
        
        
        // The included field's native name is the column; without one the field name is used
        // directly.
        String columnName = incFrom.getIncludedField().getNativeName();
        if ( columnName == null )
        {
            columnName = fieldName;
        }
        
        // The related table is quoted when needed, and a join alias replaces it because the joined
        // table is referenced by that alias.
        SQLDataSource relatedDS   = (SQLDataSource) incFrom.getDataSource();
        String        tableName = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);
        String        alias = incFrom.getAlias();
        if ( alias != null )
        {
            tableName = alias;
        }
        
        String functionName = null;
        Map<String, SummaryFunctionType> summaryFunctionsMap = request.getSummaryFunctions();
        // The summary function is looked up by the local field name, not by the included field's
        // name.
        if( summaryFunctionsMap != null && summaryFunctionsMap.containsKey(thisFieldName)) {
            functionName = summaryFunctionsMap.get( thisFieldName ).getFunctionName();
        }
        
        //If no summaryFunction is set on the field by the DS or request, check whether one is
        //available via includeSummaryFunction. Only ARRAY is isolated this way
        String fieldFunctionName = null;
        if( functionName == null && thisField != null ) {
            fieldFunctionName = (String) thisField.get( "includeSummaryFunction" );
        }

        // Same placeholder rule as for direct fields, plus ARRAY declared through
        // includeSummaryFunction; the placeholder is returned without being registered here.
        if ( ( "CONCAT".equalsIgnoreCase( functionName ) && driver.getDBType() != DBType.Oracle )  ||
             "ARRAY".equalsIgnoreCase( functionName ) || 
             "ARRAY".equalsIgnoreCase( fieldFunctionName ))
        {
            if( ! isConcatFetch( thisDS, thisFieldName ) ) {
            
              return new SQLExpression(request, driver, (SQLDataSource)incFrom.getThisDataSource(), thisField)
                  .setExpr( "null" )
                  .setAlias( thisFieldName )
                  .setExprFullWithAlias( "null AS " + fieldNameToUse );
            }
        }
        
        // Outside summary and concat-fetch requests, includeSummaryFunction turns the field into a
        // correlated aggregate subselect registered under the expression id.
        if( !request.isSummary() && thisField != null && thisField.getProperty( "includeSummaryFunction" ) != null && !request.isConcatFetchRequest() )
        {
            return addExpression( expressionId,
                addSubSelectForIncludeSummaryField(topIncFrom, functionName) );
        }
        else if ( thisField != null &&
                  ( thisField.getProperty( "customSelectExpression" ) != null ||
                    thisField.getProperty( "customSQLExpression" ) != null ) )
        {
            return addExpression( expressionId,
                    customSQLExpression( thisDS, thisField, functionName ) );
        }
        else if ( valueOperationEnabled &&
                  targetThisField != null && targetThisField.get( "valueOperation" ) != null )
        {
            return addExpression( expressionId,
                valueOperation( thisDS, targetThisField, functionName, topIncFrom, incFrom ) );
        }
        else if ( formulaEnabled &&
                  targetField != null && targetField.get( "formula" ) != null )
        {
            return addExpression( expressionId,
                formula( (SQLDataSource)incFrom.getDataSource(), targetField, functionName, thisFieldName ) );
        }
        else if ( (thisField != null && thisField.get( "template" ) != null) ||
                  (targetField != null && targetField.get( "template" ) != null) )
        {
            // Returning null after queuing leaves registration to the template loop in
            // generateExpressions.
            if ( templateFields == null )
            {
                templateFields = new ArrayList<SQLExpression>();
            }

            templateFields.add( new SQLExpression(request, driver, (SQLDataSource)thisDS, thisField) );
            return null;
        }

        else
        {
            // fieldType stays null when a local field exists, letting the driver use that field's
            // own type.
            String fieldType = null;

            // With no column in union mode, the type is the union data source's field type reduced
            // to its simple base type.
            if (columnName == null && unionMode) {
                DSField unionDSField = null;

                if (columnName == null) {
                    unionDSField = unionDs.getField( thisField.getName() );
                    fieldType = request.getDataSource().getSimpleBaseType( unionDSField.getType() );
                }
            } else if (thisField == null && targetField != null) {
                fieldType = targetField.getType();
            }

            // The related data source's driver produces the column text because the column belongs
            // to that table.
            String expr = 
                ( (SQLDataSource) incFrom.getDataSource() ).getDriver()
                 .sqlOutTransform( columnName,
                                   null, 
                                   tableName, 
                                   null, 
                                   incFrom.getThisField(), 
                                   fieldType );
                                  
            SQLExpression expression = new SQLExpression(request, driver, thisDS, thisField)
                .setTable( tableName )
                .setColumn( columnName )
                .setAlias( fieldNameToUse )
                .setIncludeFrom(topIncFrom)
                .setExpr( expr );  
            // Sort expressions are built only when the local field name is a sort field.
            if( sortFields != null && sortFields.contains( thisFieldName ) ) {
                expression.setExprForSortBy( driver.getExpressionForSortBy( unionMode ? thisFieldName : expr, (Map)valueMaps.get(thisFieldName), functionName, request ) );
            }

            // With a summary function, expr is rebuilt so the aliased form below wraps the column
            // in the function.
            if (functionName != null) {
                expr = 
                    ( (SQLDataSource) incFrom.getDataSource() ).getDriver()
                     .sqlOutTransform( columnName, 
                                       null, 
                                       tableName, 
                                       functionName, 
                                       incFrom.getThisField(), 
                                       fieldType );
                 expression.setFunction(functionName)
                     .setExprFull( expr );   
            }

            // Uses the function form when one was set, otherwise the plain column, e.g. "t.amount
            // AS total".
            expression.setExprFullWithAlias( expr + " AS " + fieldNameToUse );
            if(thisField == null) {
                // no local field definition, so describe the included value with a placeholder field
                Map dummyFieldConfig = new HashMap();
                dummyFieldConfig.put("name", thisFieldName);
                dummyFieldConfig.put("type", fieldType);
                expression.setField(new DSField(dummyFieldConfig));
                expression.setAlias(null);
                // The placeholder field carries no alias, and sorting refers to the expression id,
                // the same key it is registered under.
                expression.setExprForSortBy( expressionId );
                
            } else {
                // With a real local field the expression is registered under the output name
                // instead of the expression id.
                expressionId = fieldNameToUse;
            }
            
             return addExpression(expressionId, expression);
        }

    }
    
    /**
     * Copies only the first hop of a relation with join type 0; the copy has no next relation, so
     * the rest of the chain must be handled separately.
     */
    private Relation getConnectorRelation( Relation source ) {
        if (source == null) return null;
        
        Relation target = new Relation();
        target.setFromDataSource( source.getFromDataSource() );
        target.setFromAlias( source.getFromAlias() );
        target.setFromFields( source.getFromFields() );
        target.setToDataSource( source.getToDataSource() );
        target.setToAlias( source.getToAlias() );
        target.setToFields( source.getToFields() );
        target.setJoinType( 0 );
        return target;
    }
    
    /**
     * Reverses each hop and recurses through the chain without changing hop order, e.g. A→B then
     * B→C becomes B→A then C→B; join types are reset to 0.
     */
    protected static Relation inverseRelation( Relation source ) {
        if (source == null) return null;
        
        Relation target = new Relation();
        target.setFromDataSource( source.getToDataSource() );
        target.setFromAlias( source.getToAlias() );
        target.setFromFields( source.getToFields() );
        target.setToDataSource( source.getFromDataSource() );
        target.setToAlias( source.getFromAlias() );
        target.setToFields( source.getFromFields() );
        target.setJoinType( 0 );
        
        if (source.getNextRelation() != null) {
            target.setNextRelation( inverseRelation( source.getNextRelation() ) );
        }
        return target;
    }
   
    /**
     * Builds a parenthesised sub-query that yields one value per outer row, reusing any expression
     * already registered for the name. A sub-request that failed validation yields a literal null
     * instead.
     */
    private SQLExpression queryField(String fieldName, Map queryFieldData) throws Exception {
        
        SQLExpression expression = getExpression( fieldName );

        if ( expression == null ) {
            DSRequest subRequest = (DSRequest)queryFieldData.get( "_validatedDSRequest" );

            if ( subRequest == null ) {
                log.debug(
                    "Query field failed to create and validate sub-query fetching data from '" + 
                    queryFieldData.get( "dataSource" ) + "' DataSource. Using NULL." );

                return new SQLExpression( request, driver, dataSource, null )
                            .setExpr( "null" );
            }
            String queryFK = (String)queryFieldData.get( "queryFK" );
            // A queryFK of "*none*" (case-insensitive, trimmed) skips correlating the sub-query
            // with the outer data source.
            if ( queryFK == null || ! "*none*".equalsIgnoreCase( queryFK.trim() ) ) {
                
                Relation r = subRequest.getDataSource().getRelation( 
                    new DataSource[] {dataSource}, null, queryFK, true, request ); 
                
                // Splits the relation chain: the last hop becomes the connector to the outer query
                // and the rest stays as sub-query relations, e.g. A→B→C leaves r as A→B and
                // connector B→C; a single hop becomes the connector and leaves r null.
                Relation connector;
                if (r.getNextRelation() == null) {
                    connector = r;
                    r = null;
                } else {
                    Relation current = r;
                    Relation previous = null;
                    while(current.getNextRelation() != null) {
                        previous = current;
                        current = current.getNextRelation();
                    }
                    connector = current;
                    previous.setNextRelation(null);
                }
                if (connector != null) {
                    connector.setJoinType( 0 );
                }
                // for self-referential joins both sides share the DataSource name, so an alias is forced
                String forcedAlias = "sub";
                // With no remaining relations the connector itself is checked for a self join;
                // otherwise the first remaining hop is compared with the connector's target.
                if (r == null) {
                    if (connector.getFromDataSource().getName()
                            .equals( connector.getToDataSource().getName() )) {
                        subRequest.setForcedAlias( forcedAlias );
                        connector.setToAlias( forcedAlias );
                    }
                } else if (r.getFromDataSource().getName()
                    .equals( connector.getToDataSource().getName() )){
                        subRequest.setForcedAlias( forcedAlias );
                        r.setFromAlias( forcedAlias );
                }

                subRequest.setSubqueryConnector( connector )
                    .setSubqueryRelations( r )
                    .setValueOperation( true );
                
            }
                        
            // The output column is picked in order: explicit queryOutput, first summary function
            // key, first groupBy field, or the first integer, float or any field of the sub data
            // source.
            DataSource ds = subRequest.getDataSource();
            String queryOutput = (String)queryFieldData.get( "queryOutput" );
            DSField outputField = null;
            String outputType = null;
            
            Map summaryFunctions = (Map)queryFieldData.get( "summaryFunctions" );
            List groupBy = (List)queryFieldData.get( "groupBy" );
            
            // With summary functions the output type is integer for COUNT, text for CONCAT,
            // otherwise the output field's type, or "text" when that field is unknown; only the
            // first map entry is considered.
            if ( summaryFunctions != null && summaryFunctions.size() > 0 ) {
                if (queryOutput == null) {
                    queryOutput = (String)summaryFunctions.keySet().iterator().next();
                }
                
                outputField = ds.getField( queryOutput );
                String fieldType = outputField != null ? outputField.getType() : "text"; 
                
                String function = (String)summaryFunctions.values().iterator().next();
                if ( function.equalsIgnoreCase( SummaryFunctionType.COUNT.getFunctionName() ) ) {
                    outputType = "integer";
                } else if ( function.equalsIgnoreCase( SummaryFunctionType.CONCAT.getFunctionName() ) ) {
                    outputType = "text";
                }  else {
                    outputType = fieldType;
                }
            } else if ( groupBy != null && groupBy.size() > 0 ){
                if (queryOutput == null) {
                    queryOutput = (String)groupBy.get( 0 );
                }
                
                outputField = (DSField)ds.getField( queryOutput );
                outputType = outputField.getType();
                
            } else {
                // Default output, e.g. fields id(text), qty(integer), price(float) picks qty; with
                // no integer it would pick price, then the first field.
                DSField firstField = null;
                DSField firstIntegerField = null;
                DSField firstFloatField = null;
                
                for (DSField field : ds.getFields()) {
                    if (firstField == null) {
                        firstField = field;
                    }
                    if (ds.simpleTypeInheritsFrom(field.getType(), "integer") && firstIntegerField == null) {
                        firstIntegerField = field;
                        
                    }
                    if (ds.simpleTypeInheritsFrom( field.getType(), "float" ) && firstFloatField == null) {
                        firstFloatField = field;
                        
                    }
                }
                if (queryOutput == null) {
                    queryOutput = firstIntegerField != null ? firstIntegerField.getName() : (firstFloatField != null ? firstFloatField.getName() : firstField.getName());
                }
                if (queryOutput != null) {
                    DSField f = (DSField)ds.getField( queryOutput );
                    if (f!=null) {
                        outputType = f.getType();
                    }
                }
                
            }
            // The sub-request selects only the chosen output and is linked to the outer request,
            // which lets expression lookups fall back to the outer request.
            subRequest.setOutputs(DataTools.makeList( queryOutput ));
            subRequest.setPrimaryDSRequest( request );
            subRequest.setValueOperation( true );
            
            boolean limitQuery = true;
            // inSet/notInSet operators compare against all rows, so the one-row limit is skipped
            // for them.
            String operator = (String)queryFieldData.get( "_operator" );
            if (operator != null && ("inSet".equalsIgnoreCase( operator ) || "notInSet".equalsIgnoreCase( operator ))) {
                limitQuery = false;
            }

            //Build full WHERE clause
            subRequest.buildFieldData( false );

            // The full SELECT is built after field data, then optionally limited to its first row.
            String expr = SQLDataSource.getSQLClause(SQLClauseType.All, subRequest);
            if (limitQuery) {
                if ( driver.supportsSQLLimit() ) {
                    expr = driver.limitQuery( expr, 0, 1, subRequest.getOutputs() );                
                }
            }
            
            // Parentheses let the sub-query sit inside the outer select list or condition.
            expr = "(" + expr + ")";

            expression = new SQLExpression(request,driver,dataSource,null)
                .setExpr( expr )
                .setQueryField()
                .setSubSelect()
                .setSubSelectDS( subRequest.getDataSourceName() )
                .setOutputField( outputField )
                .setOutputType( outputType );
        }
        return expression;
    }
   
    /**
     * Builds a correlated subselect returning the included field aggregated with its
     * includeSummaryFunction. The property is uppercased and passed to Enum.valueOf, so an unknown
     * name throws IllegalArgumentException.
     */
    private SQLExpression addSubSelectForIncludeSummaryField(IncludeFromDefinition incFrom, 
                                                             String functionName)
        throws Exception
    {
        DSField field = (DSField)incFrom.getThisField();
        SummaryFunctionType includeSummaryFunction = 
            SummaryFunctionType.valueOf( 
                ((String)field.getProperty( "includeSummaryFunction" )).toUpperCase() );
        
        
                
        // CONCAT (only outside a concat fetch and not on Oracle) or ARRAY gives a null placeholder
        // instead; isConcatFetch runs only for CONCAT because of short-circuit evaluation.
        if( (   (   SummaryFunctionType.CONCAT.getFunctionName().equals( includeSummaryFunction.getFunctionName() ) 
                 && ! isConcatFetch( incFrom.getThisDataSource(), field.getName() ) )
                 && driver.getDBType() != DBType.Oracle
            ) 
            || "ARRAY".equalsIgnoreCase( includeSummaryFunction.getFunctionName() )
          )
        {
            return new SQLExpression(request, driver, (SQLDataSource)incFrom.getThisDataSource(), field)
                .setExpr( "null" )
                .setAlias( field.getName() )
                .setExprFullWithAlias( "null AS " + field.getName() );
        }
      
        SQLExpression expression = getExpression( field.getName() );
        if ( expression == null )
        {
            final String thisFieldName = incFrom.getThisFieldName();
            // The subrequest fetches just this field on the including data source with the summary
            // function applied.
            DSRequest req = new DSRequest( incFrom.getThisDataSource(), "fetch" )
                .setOutputs( DataTools.makeList( thisFieldName ) )
                .setSummaryFunctions( new HashMap() {{
                    put( thisFieldName, includeSummaryFunction );
                }} )
                .setSummaryFunction( true );
            
            String expr = SQLDataSource.getSQLClause( SQLClauseType.All, req );

            expression = new SQLExpression(request, driver, (SQLDataSource)incFrom.getThisDataSource(), field);
            // setSQLLimit marks the expression as already row-limited when the driver supports
            // LIMIT.
            if (driver.supportsSQLLimit()) {
                expr = driver.limitQuery( expr, 0, 1, req.getOutputs()  );
                expression.setSQLLimit(); 
            }
            expr = "(" + expr + ")";
                
            expression.setExpr( expr )
                .setSubSelect();
            // An outer summary function wraps the whole subselect, e.g. SUM((SELECT ...)).
            if ( functionName != null ) {
                expr = driver.sqlOutTransformFunction( expr, functionName, field );
                expression.setFunction( functionName );
            }
            
            // The cast fixes the result type to the field's type so the subselect compares and
            // sorts like a normal column.
            expr = driver.sqlCast( expr, field );
            expression.setExprFull( expr )
                .setSqlCasted()
                .setAlias( field.getName() )
                .setExprFullWithAlias( expr + " AS " + field.getName() );
        }
        return expression;
    }

    /**
     * Builds a related-count subselect from the field's relatedTable, relatedColumn and localField
     * properties, e.g. " (SELECT COUNT(*) FROM orders WHERE <localField> = <relatedColumn>)" with
     * both sides rendered by the driver and qualified by their tables.
     */
    protected SQLExpression aggregationSubSelect( SQLDataSource ds,
                                                 String columnName,
                                                 String rsName,
                                                 String tableName,
                                                 DSField field )
            throws Exception
    {
        String relatedTable = field.getProperty( "relatedTable" );
        String relatedColumn = field.getProperty( "relatedColumn" );
        String localField = field.getProperty( "localField" );

        // Build our subselect
        String subselect = " (SELECT ";

            subselect += "COUNT";

        subselect += "(";

            subselect += "*";

        subselect += ") FROM ";

        subselect += field.getProperty( "relatedTable" );
        subselect += " WHERE ";
        subselect += driver.sqlOutTransform(localField, localField, tableName, null, null);
        subselect += " = ";
        subselect += driver.sqlOutTransform(relatedColumn, relatedColumn, relatedTable, null, null);
        subselect += ")";
        
        return new SQLExpression(request,driver,ds,field)
            .setExpr(subselect)
            .setExprFullWithAlias(subselect + " AS " + field.getName())
            .setAlias(field.getName())
            .setSubSelect();
    }

    
    protected SQLExpression customSQLExpression( SQLDataSource ds,
                                             DSField field )
        throws Exception
    {
        return customSQLExpression(ds, field, null);
    }

    /**
     * Builds an expression from customSelectExpression, or customSQLExpression when the first is
     * absent; at least one must be set, as the callers check. An expression already registered for
     * the field is returned unchanged.
     */
    protected SQLExpression customSQLExpression( SQLDataSource ds,
                                             DSField field, String functionName )
        throws Exception
    {
        SQLExpression expression = getExpression( field.getName() );
        String custom = null;
        if ( expression == null )
        {
            custom = field.getProperty( "customSelectExpression" );

            // fall back to the older customSQLExpression property
            if ( custom == null ) {
                custom = field.getProperty( "customSQLExpression" );
            }

            Map context = Velocity.getStandardContextMap(request);
            boolean searchForVelocityVariables = config.getBoolean("velocity.searchForVariables.enabled", true);
            // Velocity evaluation runs whenever variable searching is disabled, and otherwise only
            // when the text contains "$"; autoQuoteCustomExpressions defaults to true.
            if ((!searchForVelocityVariables) || (searchForVelocityVariables && custom.contains("$"))) {
                custom = Velocity.evaluateWithSnippets(custom, context, "customSelectExpression", request, field.getBoolean( "autoQuoteCustomExpressions", true ), false);
            }

            expression = new SQLExpression(request,driver,ds,field)
                .setExpr(custom)
                .setCustomSQL();
            // A summary function wraps the evaluated custom text to form the full expression.
            if (functionName != null) {
                custom = driver.sqlOutTransformFunction(custom, functionName, field);
                expression.setFunction( functionName )
                    .setExprFull( custom );
            }
            expression.setAlias( field.getName() )
                .setExprFullWithAlias( custom + " AS " + field.getName() );

        }
        return expression;
    }


    protected SQLExpression formula( SQLDataSource ds,
                                             DSField field,
                                             String functionName )
        throws Exception
    {
        return formula(ds, field, functionName, null);
    }

    /**
     * Builds a formula expression from the field's formula, given either as a string or a map with
     * a "text" entry; the driver translates it, optionally wraps it in a summary function and
     * casts it to the field type. alias replaces the field name as output name when given.
     */
    protected SQLExpression formula( SQLDataSource ds,
                                             DSField field,
                                             String functionName,
                                             String alias )
        throws Exception
    {
        SQLExpression expression = getExpression( field.getName() );
        if ( expression == null )
        {
            Object formula = field.get( "formula" );
            String expr = null;
            if ( formula instanceof Map )
            {
                expr = (String) ((Map)formula).get( "text" );
            }
            else
            {
                expr = (String) formula;
            }

            expr = driver.transformFormula( expr );

            expression = new SQLExpression(request,driver,ds,field)
                .setExpr(expr)
                .setFormula();
                
            if ( functionName != null )
            {
                expr = driver.sqlOutTransformFunction( expr, functionName, field );
                expression.setFunction( functionName );
            }

            expr = driver.sqlCast( expr, field );
            expression.setExprFull(expr)
                .setSqlCasted()
                .setAlias( (alias == null ? field.getName() : alias) )
                .setExprFullWithAlias( expr + " AS " + (alias == null ? field.getName() : alias) );
        }
        return expression;
    }

    protected SQLExpression valueOperation( SQLDataSource ds,
                                             DSField field,
                                             String functionName )
        throws Exception
    {
        return valueOperation(ds, field, functionName, null, null);
    }

    /**
     * Builds a one-row subselect from a valueOperation of the form "operationId.field" or
     * "dataSource.operationId.field"; e.g. "orders.summary.total" gives data source orders,
     * operation summary, output total, while "summary.total" uses ds itself. Other part counts log
     * a warning and return null.
     */
    protected SQLExpression valueOperation( SQLDataSource ds,
                                             DSField field,
                                             String functionName,
                                             IncludeFromDefinition topIncFrom,
                                             IncludeFromDefinition targetIncFrom)
        throws Exception
    {
        SQLExpression expression = getExpression( field.getName() );
        if ( expression == null )
        {
            String[] valueOp = ( (String)field.get( "valueOperation" ) ).split( "\\." );
            if ( valueOp.length < 2 || valueOp.length > 3 )
            {
                log.warn(
                    "Field '" + ds.getName() + "." + field.getName() +
                    "' has incorrectly declared valueOperation: '" +
                    field.get( "valueOperation" ) );
                return null;
            }

            String fieldName = valueOp[ valueOp.length - 1 ];
            String operationId = valueOp[ valueOp.length - 2 ];
            String dsName = valueOp.length == 2 ? null : valueOp[ 0 ];

            Relation r;
            // With an include chain, relations are taken from the include definitions up to the
            // target definition instead of being looked up between data sources.
            if (topIncFrom != null && targetIncFrom != null) {
                r = topIncFrom.getRelation();
                IncludeFromDefinition _target = topIncFrom.getTargetIncludeFrom(); 
                while (_target != null && _target != targetIncFrom) {
                    r.setNextRelation( _target.getRelation() );
                    _target = _target.getTargetIncludeFrom();
                }
            } else {
                r = ds.getRelation( dsName == null ? ds : DataSource.forName( dsName, request) );
            }
            

            // The first hop becomes the connector to the outer query and the remaining hops are
            // inverted to run from the sub-query side.
            Relation connector = getConnectorRelation( r );
            r = inverseRelation (r.getNextRelation());
            
            String forcedAlias = null;
            // A self-referencing connector without a target alias needs one: "sub", or the
            // request's forced alias plus "_sub", e.g. "sub" becomes "sub_sub" for a nested
            // sub-query.
            if (connector.getFromDataSource().getName()
                    .equals( connector.getToDataSource().getName() )
                && connector.getToAlias() == null) {
                forcedAlias = request.getForcedAlias();
                if ( forcedAlias == null ) {
                    forcedAlias = "sub";
                }
                else {
                    forcedAlias += "_sub";
                }
                connector.setToAlias( forcedAlias );
            }
            
            // The sub-request runs the named operation and outputs only the target field, joined
            // to the outer query through the connector.
            DSRequest req = new DSRequest(dsName==null ? ds.getName() : dsName, "fetch")
                .setOperationId(operationId)
                .setOutputs(DataTools.makeList(fieldName))
                .setValueOperation(true)
                .setSubqueryRelations( r )
                .setSubqueryConnector( connector )
                .setForcedAlias( forcedAlias );
            String expr = SQLDataSource.getSQLClause( SQLClauseType.All, req );

            if (driver.supportsSQLLimit()) {
                expr = driver.limitQuery( expr, 0, 1, req.getOutputs() );
            }
            
            expr = "(" + expr + ")";

            expression = new SQLExpression(request,driver,ds,field)
                .setExpr(expr)
                .setSubSelect()
                .setSubSelectDS(dsName == null ? ds.getName() : dsName)
                .setSubSelectOperationId(operationId)
                .setSubSelectFieldName(fieldName);

            if ( functionName != null ) {

                expr = driver.sqlOutTransformFunction( expr, functionName, field );
                expression.setFunction( functionName );

            }
            // For an included field the output keeps the local include name rather than the target
            // field's name.
            String alias = topIncFrom != null ? topIncFrom.getThisFieldName() : field.getName();
            expr = driver.sqlCast( expr, field );
            expression.setExprFull(expr)
                .setSqlCasted()
                .setAlias( alias )
                .setExprFullWithAlias( expr + " AS " + alias );

        }
        return expression;
    }
        

    /**
     * Turns a static value into an SQL literal converted by the driver according to the type of
     * the value query's output field. A sub-request that failed validation yields a literal null.
     */
    protected SQLExpression staticValue(SQLDriver driver, String fieldName, Map staticValueMap) 
        throws Exception {
        
        SQLExpression expression = getExpression( fieldName );
        if ( expression == null )
        {
            // The valueQuery map must be present; its output field choice follows the same order
            // as in queryField.
            Map queryFieldData = (Map)staticValueMap.get( "valueQuery" );
            DSRequest subRequest = (DSRequest)queryFieldData.get( "_validatedDSRequest" );
            if (subRequest == null) {
                log.debug( 
                        "Query field failed to create and validate sub-query fetching data from '" + 
                        queryFieldData.get( "dataSource" ) + "' DataSource. Using NULL." );

                    return new SQLExpression( request, driver, dataSource, null )
                                .setExpr( "null" );
            } 

            DataSource ds = subRequest.getDataSource();
            String queryOutput = (String)queryFieldData.get( "queryOutput" );
            Map summaryFunctions = (Map)queryFieldData.get( "summaryFunctions" );
            List groupBy = (List)queryFieldData.get( "groupBy" );
            if ( summaryFunctions != null && summaryFunctions.size() > 0 ) {
                if (queryOutput == null) {
                    queryOutput = (String)summaryFunctions.keySet().iterator().next();
                }
            } else if ( groupBy != null && groupBy.size() > 0 ){
                if (queryOutput == null) {
                    queryOutput = (String)groupBy.get( 0 );
                }
            } else {
                DSField firstField = null;
                DSField firstIntegerField = null;
                DSField firstFloatField = null;
                
                for (DSField field : ds.getFields()) {
                    if (firstField == null) {
                        firstField = field;
                    }
                    if (ds.simpleTypeInheritsFrom(field.getType(), "integer") && firstIntegerField == null) {
                        firstIntegerField = field;
                    }
                    if (ds.simpleTypeInheritsFrom(field.getType(), "float") && firstFloatField == null) {
                        firstFloatField = field;
                    }
                }
                if (queryOutput == null) {
                    queryOutput = firstIntegerField != null ? firstIntegerField.getName() : (firstFloatField != null ? firstFloatField.getName() : firstField.getName());
                }
            }
            
            // The output field only guides conversion of fieldStaticValue; no sub-query is run.
            String expr = driver.sqlInTransform( 
                (Object)staticValueMap.get( "fieldStaticValue" ),
                (DSField)ds.getField( queryOutput ),
                (SQLDataSource)ds
            );
            
            // The expression has no data source or field of its own.
            expression = new SQLExpression(request,driver,null,null).setExpr( expr );
        }
        return expression;
    
    
    }

    /**
     * Returns true only for a concat-fetch request. Otherwise it returns false, and outside
     * streaming also records the field once in summaryFunctionFields; with streaming it only logs
     * a warning, so the field gets a null placeholder and is not recorded.
     */
    protected boolean isConcatFetch( DataSource ds, String fieldName ) {
        if( request.isConcatFetchRequest() ) {
            return true;
        } else if( request.shouldStreamResults() ) {
            log.warn("Field '" + ds.getName() + "." + fieldName + "' is configured to use 'CONCAT' summaryFunction and  DSRequest.streamResults is enabled. Both these features are not allowed in same request. Field will be skipped.");
            return false;
        } else {
            if( summaryFunctionFields == null ) {
                summaryFunctionFields = new ArrayList();
            }
            if( !summaryFunctionFields.contains( fieldName ) ) { 
              summaryFunctionFields.add( fieldName );
            }
            return false;
        }
    }

}
