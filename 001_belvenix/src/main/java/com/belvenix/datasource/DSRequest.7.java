package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse> {

	private static Logger log = new Logger(DSRequest.class.getName());

    private boolean beenThroughDMI = false;
    private Object workingCriteria;
    private List<String> summaryFields;

    private Map<String, SummaryFunctionType> summaryFunctions = null;
    DataSource ds;
    DateTime currentDateTime;

    private boolean addInexpensiveFields = false;

    private List includeFrom = new ArrayList<>();

    /**
     * The instant is fixed lazily and once per request, so every use within the request sees the
     * same time. synchronized prevents two concurrent first calls from creating different values.
     */
    public synchronized DateTime getCurrentDateTime() {
        if (currentDateTime == null) {
            currentDateTime = new DateTime();
        }
        return currentDateTime;
    }

    /**
     * withZone changes only the zone, not the instant, so this matches getCurrentDateTime.
     */
    public synchronized DateTime getCurrentDateTimeUTC() {
        return getCurrentDateTime().withZone(DateTimeZone.UTC);
    }

    /**
     * Primary-key values for operations other than add and custom go into the criteria rather than
     * the values, because those operations identify the target record through criteria. For
     * example, an update setting "id" puts the value in the criteria map. Advanced criteria take
     * the value through setCriteriaValue and return early. A working criteria copy, when present,
     * also gets the value so the in-progress criteria stays in step. Non-key fields, and every
     * field on add or custom, land in the values.
     */
    private void applyFieldValue(String fieldName, Object value) throws Exception {
        boolean isKey = getDataSource().getPrimaryKeys().contains(fieldName);
        Map valueset = getValues();
        if (isKey && !DataSource.isAdd(getOperationType()) && !DataSource.isCustom(getOperationType())) {
            // primary key values go into the criteria for operations other than add and custom
            valueset = getCriteria();
            if (getIsAdvancedCriteria()) {
                setCriteriaValue(fieldName, value);
                return;
            }
            if (workingCriteria != null) {
                getProcessingCriteriaMap().put(fieldName, value);
            }
        }
        valueset.put(fieldName, value);
    }

    private void applyFieldValueExpressions() throws Exception {
        // Client requests skip expression evaluation entirely when this setting is false; it
        // defaults to true. Server requests always evaluate.
        if (this.isClientRequest() && !config.getBoolean("dataSource.allowClientFieldValueExpressions", true)) {
            return;
        }

        Map expressions = getFieldValueExpressions();
        if (expressions == null) {
            return;
        }
        // currentDate is read once before the loop, so every $currentDate field in one request
        // gets the same value.
        Date currentDate = getCurrentDate();

        Map params = Velocity.getStandardContextMap(this);

        Iterator i = expressions.keySet().iterator();
        while (i.hasNext()) {
            String fieldName = (String)i.next();
            // Each expression must be a non-null String; it is cast and trimmed before use.
            String value = ((String) expressions.get(fieldName)).trim();
            // Client requests may use only the fixed variables and the two pattern-checked forms.
            // Anything else throws and stops the loop, while fields already applied keep their
            // values.
            if (this.isClientRequest()) {
                // only allow fixed variable evaluations
                if ("$currentDate".equals(value)) {
                    applyFieldValue(fieldName, currentDate);
                } else if ("$transactionDate".equals(value)) {
                    // Without a transaction, $transactionDate falls back to the current date.
                    if (getDsTransaction() != null) applyFieldValue(fieldName, params.get("transactionDate"));
                    else applyFieldValue(fieldName, currentDate);
                } else if ("$userId".equals(value)) {
                    applyFieldValue(fieldName, this.getUserId());
                } else if ("$masterId".equals(value)) {
                    applyFieldValue(fieldName, this.getMasterId(fieldName, true));
                } else if (isValidResponseDataExpression(value)) {
                    Object evaluated =
                        Velocity.evaluate(value, params, getOperationId(), getDataSource(), false, true);
                    applyFieldValue(fieldName, evaluated);
                } else if (isValidResponsesExpression(value)) {
                    Object evaluated =
                        Velocity.evaluate(value, params, getOperationId(), getDataSource(), false, true);
                    applyFieldValue(fieldName, evaluated);
                } else {
                    String msg = "Value '" + value + "' not allowed in fieldValueExpression: client-initiated fieldValueExpressions "+
                                    "may only be one of the documented fixed variable names, prefixed with '$'.  Please scan the client-side docs "+
                                    "for 'fieldValueExpressions'";
                    log.warn(msg);
                    throw new Exception(msg);
                }
            } else {
                System.out.println("Evaluating '" + value + "' to '" + Velocity.evaluate(value,params) + "'");
                // For fields where foreignKey is set to a valid "dataSourceID.fieldName",
                // make the $masterId variable available while evaluating this field's expression
                Velocity.setMasterIdHandler(params, this, fieldName);
                applyFieldValue(fieldName, Velocity.evaluate(value,params));
            }
        }
    }

    private static Pattern responseDataPattern;
    private static Pattern responsesPattern;

    public boolean isValidResponseDataExpression(String value) {
        Matcher matcher = responseDataPattern.matcher(value);
        return matcher.matches();
    }

    public boolean isValidResponsesExpression(String value) {
        Matcher matcher = responsesPattern.matcher(value);
        return matcher.matches();
    }

    
    /*
     * determine the $masterId variable available inside field
     * value expressions, from the last "add" response of the DataSource
     * that fieldName foreignKeys into
     */
    public Object getMasterId(String fieldName, boolean warn) throws Exception {
        DSTransaction dsTransaction = getDsTransaction();

        if (dsTransaction == null) {
            if (warn) log.warn("$masterId cannot be determined - no DSTransaction");
            return null;
        }
        DataSource ds = getDataSource();

        if (ds == null) {
            if (warn) log.warn("$masterId cannot be determined - no DataSource on this DSRequest");
            return null;
        }
        DSField field = ds.getField(fieldName);

        if (field == null) {
            if (warn) log.warn("$masterId cannot be determined - field '" + fieldName + "' not found");
            return null;
        }

        if (field.getForeignKey() == null) {
            if (warn) log.warn("$masterId cannot be determined - field '" + fieldName + "' does not declare a foreignKey");
            return null;
        }
        // "order.id" names DataSource "order" and field "id". A name with no dot refers to a field
        // on this DataSource. With more than two parts, only the first two are used.
        String[] fkElements = field.getForeignKey().split("\\.");
        DataSource otherDS = null;
        String otherFieldName = null;

        if (fkElements.length == 1) {
            otherDS = ds;
            otherFieldName = fkElements[0];
        } else {
            otherDS = DataSourceManager.getDataSource(fkElements[0],this);
            otherFieldName = fkElements[1];
        }
        if (otherDS == null) {
            if (warn) log.warn("$masterId cannot be determined for field '" + fieldName + 
                    "' - the foreignKey definition (" + field.getForeignKey() +  
                    ") does not name a DataSource known to the system");
            return null;
        }
        if (otherDS.getField(otherFieldName) == null) {
            if (warn) log.warn("$masterId cannot be determined for field '" + fieldName + 
                    "' - the foreignKey definition (" + field.getForeignKey() + 
                    ") targets a field  that does not exist on the target DataSource"); 
            return null;
        }
        // Only the most recent "add" response in the transaction for the master DataSource is
        // consulted.
        DSResponse lastResponse = (DSResponse)dsTransaction.findLastResponse(otherDS.getName(), "add");
        if (lastResponse == null) {
            if (warn) log.warn("$masterId cannot be determined for field '" + fieldName + 
                    "' - no prior \"add\" operation to the master DataSource " + otherDS.getName()  +
                    " was found");
            return null;
        }
        //The column may be null, but if the response didn't contain the column, it might be an indication
        //of an error
        Map record = lastResponse.getRecord();
        // A key that is present with a null value returns null without a warning. Every failure
        // path returns null, and warn only controls logging.
        if (!record.containsKey(otherFieldName)) {
            if (warn) log.warn("$masterId cannot be determined for field '" + fieldName + 
                    "' - the response data for the prior \"add\" operation to the master DataSource " +
                    otherDS.getName() + " did not contain a value for field \"" + otherFieldName + "\"");
            return null;
        }
        return record.get(otherFieldName);
    }

    /**
     * Returns a map of fieldName -> expression as provided by the
     * caller.
     * @return Map of fieldName -> expression,
     */
    public Map getFieldValueExpressions() {
        // Returns null when no expressions were set; applyFieldValueExpressions then does nothing.
        return (Map)getParameter("fieldValueExpressions");
    }

    /**
     * Set fieldValueExpressions on this DSRequest.  A fieldValueExpression is a Velocity
     * expression that is evaluated before performing the requested operation, with the
     * result applied as the value of the named field.  For client-initiated requests only
     * a fixed set of variables is allowed.
     * 
     * @param fieldValueExpressions -- a Map of fieldName -> expression
     * @return this DSRequest, for chaining setup calls
     */
    public DSRequest setFieldValueExpressions(Map fieldValueExpressions) {
        setParameter("fieldValueExpressions", fieldValueExpressions);
        return this;
    }


	private boolean preparedFieldData = false;

	private List skippedFields;

	/**
	 * Runs its steps once per request unless overwrite is true. preparedFieldData is set only
	 * after every step finishes, so an exception leaves it false and the next call starts over.
	 * Summary fields and consolidated outputs are built before expression fields because
	 * buildExpressionFields reads both summaryFields and consolidatedOutputs.
	 */
	public void buildFieldData(boolean overwrite) throws Exception {

		if (overwrite || !this.preparedFieldData) {
    		if (this.ds != null) this.ds.reportAmbiguousIncFrom();
    		
	    	// Reset everything known to be processed for includeFrom so that we can
	    	// determine now what to do for includeFrom handling.
			resetAmbiguousIncFromFields();
	    	
    		if (DataSource.isFetch(getOperationType())) {
    			recordTimingData("groupBy processing", TimingLogType.START);
				buildSummaryFields();
				recordTimingData("groupBy processing", TimingLogType.END);
    		}
    		
    		if (DataSource.isFetch(getOperationType()) || DataSource.isAddOrUpdate(getOperationType())) {
    			recordTimingData("outputs processing", TimingLogType.START);
	            buildConsolidatedOutputs();
    			recordTimingData("outputs processing", TimingLogType.END);
    		}

    		if (DataSource.isFetch(getOperationType())) {
    			recordTimingData("expressions processing", TimingLogType.START);
	            buildExpressionFields();
    			recordTimingData("expressions processing", TimingLogType.END);
    		}

    		if (DataSource.isFetch(getOperationType()) || DataSource.isAddOrUpdate(getOperationType())) {
    			recordTimingData("includeFrom processing", TimingLogType.START);
	            this.includeFrom = buildIncludeFromDefinitions(this.getDataSource(), true, null);
    			recordTimingData("includeFrom processing", TimingLogType.END);
	        }
    		
            // If the requested outputs name fields the DataSource doesn't have,
            // clear consolidatedOutputs so the entire DataSource field list is used
    		checkForBogusOutputs();

    		this.preparedFieldData = true;
    	}
    }

    /**
     * This applies only after DMI. A failure is swallowed, and preparedFieldData is cleared so a
     * later buildFieldData(false) rebuilds.
     */
    private void rebuildFieldDataIfNeeded() {
       if (this.beenThroughDMI) {
          try {
             this.buildFieldData(true);
          } catch (Exception ex) {
             this.preparedFieldData = false;
          }
       }
    }

    private void checkForBogusOutputs() {
        if (this.ds == null) return;
        List reqOutputs = this.getOutputs();
    	// An empty requested-outputs list is treated the same as none.
    	if (reqOutputs != null && reqOutputs.isEmpty()) reqOutputs = null;
    	List obOutputs = null;
        Map opBinding = this.ds.getOperationBinding(getOperationType(), getOperationId());
        if (opBinding != null && opBinding.get("outputs") != null) {
            Object outputsObj = opBinding.get("outputs");
            if (outputsObj instanceof List) obOutputs = (List)outputsObj;
            else obOutputs = DataTools.commaSeparatedStringToList(outputsObj.toString());
        }
        // OperationBinding outputs take precedence, so requested outputs need no check when a
        // binding declares outputs.
        if (obOutputs != null) return;
        // Requested outputs that are not all present on the DataSource are discarded
        if (reqOutputs != null && !ds._getFieldNames().containsAll(reqOutputs)) {
        	consolidatedOutputs = null;
        }
	}

    private void buildConsolidatedOutputs() {
        if (this.ds == null) return;
        List reqOutputs = this.getOutputs();
    	if (reqOutputs != null && reqOutputs.isEmpty()) reqOutputs = null;
    	List obOutputs = null;
        Map opBinding = this.ds.getOperationBinding(getOperationType(), getOperationId());
        if (opBinding != null && opBinding.get("outputs") != null) {
            Object outputsObj = opBinding.get("outputs");
            if (outputsObj instanceof List) obOutputs = (List)outputsObj;
            else obOutputs = DataTools.commaSeparatedStringToList(outputsObj.toString());
        }
        // OperationBinding outputs, when present, take precedence over the request's outputs
        if (obOutputs != null) {
            // This is a copy, so names added to consolidatedOutputs later do not change the
            // binding's list.
            consolidatedOutputs = new ArrayList(obOutputs);
            if (reqOutputs != null) {
            	// Report the reqOutputs that are not in obOutputs, if any
            	StringBuffer droppedFields = new StringBuffer();
            	for (Iterator i = reqOutputs.iterator(); i.hasNext(); ) {
            		String fieldName = (String)i.next();
            		if (!obOutputs.contains(fieldName)) {
            			if (droppedFields.length() > 0) droppedFields.append(", ");
            			droppedFields.append(fieldName);
            		}
            	}
                if (droppedFields.length() > 0) {
                    log.info("DataSource '" + this.ds.getName() + "', OperationBinding: '" + this.getOperationId() + 
                    		"': A DSRequest.outputs attribute specified fields that are not included in the " + 
                    		"OperationBinding.outputs attribute.  Dropping the following disallowed fields: " + droppedFields);
                }
            }
        // otherwise use the reqOutputs, filtered by outputWhen
        } else {
        	// consolidatedOutputs is assigned here only when the request names outputs. With no
        	// request outputs, the loop below walks every DataSource field just to collect
        	// skippedFields.
        	if (reqOutputs != null) consolidatedOutputs = new ArrayList();
            // If there is no list of reqOutputs, iterate the list of names from the ds
            for (String fieldName : (List<String>) (reqOutputs != null ? reqOutputs : this.ds._getFieldNames())) {
                // for outputWhen, we must consult the DSField
                DSField field = this.ds.getField(fieldName);
                String outputWhen = (field != null ? (String)field.get("outputWhen") : null);
                // outputWhen rules: "never" always skips the field. "single" outputs it for cache
                // sync, and otherwise only when the criteria carry the primary keys. "whenPresent"
                // outputs it only for cache sync, and only when the primary request's values or
                // oldValues contain it. Any other value, or no DSField, outputs the field.
                if ("never".equals(outputWhen)) {
                    if (this.skippedFields == null) this.skippedFields = new ArrayList();
                    this.skippedFields.add(fieldName);
                } else if ("single".equals(outputWhen)) {
                    if (isCacheSyncRequest()) {
                        if (consolidatedOutputs != null) consolidatedOutputs.add(fieldName);
                    } else {
                        if (criteriaHasPKs(getCriteria(), this.ds.getPrimaryKeys(), true )) {
                            if (consolidatedOutputs != null) consolidatedOutputs.add(fieldName);
                        } else {
                            if (this.skippedFields == null) this.skippedFields = new ArrayList();
                            this.skippedFields.add(fieldName);
                        }
                    }
                } else if ("whenPresent".equals(outputWhen)) {
                    if (isCacheSyncRequest()) {
                        // cacheSync - output the field if the primary request's values or
                        // oldValues contain it
                        Map values = null, oldValues = null;
                        DSRequest primaryReq = this.getPrimaryDSRequest();
                        if (primaryReq != null) {
                            values = primaryReq.getValues();
                            oldValues = primaryReq.getOldValues();
                        }
                        if ((values != null && values.containsKey(fieldName)) ||
                                (oldValues != null && oldValues.containsKey(fieldName))) {

                            if (consolidatedOutputs != null) consolidatedOutputs.add(fieldName);
                        } else {
                            if (this.skippedFields == null) this.skippedFields = new ArrayList();
                            this.skippedFields.add(fieldName);
                        }
                    } else {
                        if (this.skippedFields == null) this.skippedFields = new ArrayList();
                        this.skippedFields.add(fieldName);
                    }
                } else {
                    if (consolidatedOutputs != null) consolidatedOutputs.add(fieldName);
                }
            }
            // The warning is logged only when the caller named outputs explicitly; skips that come
            // from the full DataSource field list are silent.
            if (this.skippedFields != null && this.skippedFields.size() > 0 && reqOutputs != null && !reqOutputs.isEmpty()) {
            	StringBuffer droppedFields = new StringBuffer();
            	for (String skipped : (List<String>)this.skippedFields) {
                    if (droppedFields.length() > 0) droppedFields.append(", ");
                    droppedFields.append(skipped);
            	}
                log.warn("DataSource '" + this.ds.getName() + "', OperationBinding: '" + this.getOperationId() + 
                		"': A DSRequest.outputs attribute specified fields that are not matching requirements of the " + 
                		"DSField.outputWhen attribute. Dropping the following fields: " + droppedFields);
            }

            // Handle addInexpensiveFields: supplement consolidatedOutputs with fields
            // that are not expensive. Fields already in consolidatedOutputs or skippedFields
            // are left as-is.
            if (this.addInexpensiveFields
                    && reqOutputs != null
                    && consolidatedOutputs != null) {
                List<String> added = null;
                // Join paths already used by the current outputs; includeFrom fields sharing
                // one of these paths need no additional join.
                Set<String> requiredJoinPaths = null;
                // requiredJoinPaths stays null when the DataSource has no includeFrom fields, and
                // then no includeFrom field is added.
                Map<String, IncludeFromInfo> incFields = this.ds.includeFromFields;
                if (incFields != null) {
                    requiredJoinPaths = new HashSet<String>();
                    for (Object outObj : consolidatedOutputs) {
                        IncludeFromInfo info = incFields.get((String) outObj);
                        if (info != null) requiredJoinPaths.add(_joinPathKey(info));
                    }
                }
                for (String fieldName : this.ds._getFieldNames()) {
                    if (consolidatedOutputs.contains(fieldName)
                            || (skippedFields != null && skippedFields.contains(fieldName))) {
                        continue; // already resolved
                    }
                    DSField field = this.ds.getField(fieldName);
                    if (field == null) continue;
                    boolean shouldAdd;
                    Object explicitVal = field.get("expensive");
                    // An explicit "expensive" attribute decides on its own, even for includeFrom
                    // fields. For example, expensive=false adds the field whatever its join path.
                    if (explicitVal != null) {
                        shouldAdd = !DataTools.asBoolean(explicitVal);
                    } else if (field.getIncludeFrom() != null) {
                        // includeFrom fields are only added when their join path is already required
                        IncludeFromInfo info = (requiredJoinPaths != null && incFields != null)
                            ? incFields.get(fieldName) : null;
                        // An includeFrom field with no explicit "expensive" setting is added only
                        // when its path and via key is already used by a current output, so adding
                        // it never introduces a new join.
                        shouldAdd = info != null && requiredJoinPaths.contains(_joinPathKey(info));
                    } else {
                        shouldAdd = !this.ds.isExpensive(field);
                    }
                    if (shouldAdd) {
                        if (added == null) added = new ArrayList<String>();
                        added.add(fieldName);
                    }
                }
                if (added != null) {
                    consolidatedOutputs.addAll(added);
                    log.debug("DataSource '" + this.ds.getName()
                            + "': addInexpensiveFields added: " + added);
                }
            }
        }
        // An empty list becomes null. Downstream, null means no output restriction:
        // buildExpressionFields filters on consolidatedOutputs only when it is non-null. So if
        // every field was skipped, all fields pass that filter.
        if (consolidatedOutputs != null && consolidatedOutputs.isEmpty()) {
            consolidatedOutputs = null;
        }
	}

    /**
     * Builds the key from path and via, with null treated as empty. For example, path "a" with no
     * via gives "a||", and via "a" with no path gives "||a", so the two stay distinct.
     */
    private static String _joinPathKey(IncludeFromInfo info) {
        String p = info.getIncludePath(), v = info.getIncludeVia();
        return (p != null ? p : "") + "||" + (v != null ? v : "");
    }

    private List consolidatedOutputs;

    private List droppedFields;
    
    /**
    * If outputWhen caused any fields to be skipped, getSkippedFields() returns a List of the fields
    * that will be skipped, otherwise null.
    *
    * Fields are skipped due to the outputWhen attribute of their DSField declaration.
    *
    * @return List of fields that will be skipped
    */
    public List getSkippedFields() {
        return this.skippedFields;
    }
    
    /**
    * Whether the given field was skipped for this operation by outputWhen.
    *
    * @param fieldName -- name of field to check
    * @return if fieldName was skipped due to outputWhen
    */
    public boolean skipField(String fieldName) {
        return this.skippedFields != null && skippedFields.contains(fieldName);
    }
    
    /**
     * Fields named in the criteria get expression fields even when they are not outputs, so the
     * criteria can refer to them. For advanced criteria, the names are pulled from the nested
     * criteria structure.
     */
    private void buildExpressionFieldsFromCriteria() throws Exception {
        // Build expression fields for the fields referenced by the criteria
        if (this.ds == null) return;
        boolean unionMode = Boolean.TRUE.equals(getAttribute("unionMode"));
        UnionDataSource unionDs = (UnionDataSource) getAttribute("unionDataSource");
        DataSource ds = getDataSource();
        Map criteriaForExprFields = getWorkingCriteriaMap();
        if (criteriaForExprFields == null) return;

        
        for (Iterator i = ds.isAdvancedCriteria(criteriaForExprFields) ? 
                            DataSource.extractFieldNamesFromAdvancedCriteria(criteriaForExprFields).iterator() :
                                criteriaForExprFields.keySet().iterator(); i.hasNext(); ) {
            
            String fieldName = (String)i.next();
             DSField field = ds.getField(fieldName);
             if (field != null) {
                if (unionMode) {
                    DSField unionField = unionDs.getRenamedField(ds, field, this);
                    if (unionField != null) field = unionField;
                }
                addExpressionField(field, false);
            }
        }
    }
    
    private void buildExpressionFields() throws Exception {
        if (this.ds == null) return;
        boolean unionMode = Boolean.TRUE.equals(getAttribute("unionMode"));
        UnionDataSource unionDs = (UnionDataSource) getAttribute("unionDataSource");
        DataSource ds = getDataSource();
        Iterator<String> fieldIterator;
        // Expression fields follow the order of the outputs only when enforceOutputsFieldOrder is
        // set; otherwise they follow the DataSource field order.
        if ( (getOutputs() != null) && Boolean.TRUE.equals(getAttribute("enforceOutputsFieldOrder")) ) {
            fieldIterator = getOutputs().iterator();
        } else {
            fieldIterator = ds._getFieldNames().iterator();
        }
        while (fieldIterator.hasNext()) {
            String fieldName = fieldIterator.next();
            DSField field = ds.getField(fieldName);
            if (unionMode) {
                DSField unionField = ds.getField(unionDs.getOriginalFieldName(ds, fieldName, this));
                if (unionField != null) field = unionField;
            }
            // In union mode, a field with no DSField is still passed on by name.
            if (field == null && !unionMode) continue;
            // In a summary request, a field that is not summarized is dropped unless it is among
            // the outputs. In that case it is given the MIN function so it stays in the result
            // set. This branch reads summaryFields directly.
            if (isSummary())  {
                // an output field without an explicit summary gets the MIN aggregation function
                // so it is retained in the result set
                if (!summaryFields.contains(fieldName)) {
                    if (consolidatedOutputs == null || consolidatedOutputs.isEmpty() || !consolidatedOutputs.contains(fieldName)) {
                        continue;
                    } else {
                        if (this.summaryFunctions == null) this.summaryFunctions = new HashMap();
                        summaryFunctions.put(fieldName, SummaryFunctionType.MIN);
                        if (this.summaryFields == null) this.summaryFields = new ArrayList();
                        summaryFields.add(fieldName);

                        log.info("Field '" + fieldName
                                + "' is listed in the outputs, but is not included in the summary request. Applying default aggregation function 'MIN' to retain it in the result set.");
                    }
                } 
            } else {
                if (consolidatedOutputs != null && !consolidatedOutputs.contains(fieldName)) {
                    // field is not among the outputs
                    continue;
                }
            }
            
            addExpressionField(field, false, fieldName);
        }
        // Build expression fields for the fields referenced by the criteria
        buildExpressionFieldsFromCriteria();
 
        boolean sortClause = false;
        List sortBy = getSortByFields();
        if (sortBy != null && sortBy.size() != 0) {
            for (Iterator i = sortBy.iterator(); i.hasNext(); ) {
                String fieldName = (String)i.next();
                // A leading "-" marks a descending sort and is stripped before lookup. Each sort
                // name must be non-empty, or substring throws.
                if ("-".equals(fieldName.substring(0,1)))
                    fieldName = fieldName.substring(1);
                DSField field = ds.getField(fieldName);
                if (unionMode && field == null) {
                    field = ds.getField(unionDs.getOriginalFieldName(ds, fieldName, this));
                }
                if (field != null) {
                    addExpressionField(field, true);
                    sortClause = true;
                } else {
                    // A dotted name that matches no field is still added by name.
                    String[] elements = fieldName.split("\\.");
                    if (elements.length > 1) {
                        addExpressionField(fieldName);
                        sortClause = true;
                    }
                }
            }
        }
        
        // Paged or value operations may need a forced sort, or records can shift
        // between pages
        if (isPaged() || isValueOperation()) {
            Map opBinding = ds.getOperationBinding(this);
            String paging = ds.getSQLPaging(this, opBinding);
            if ((("sqlLimit".equals(paging) || isValueOperation())
                && ds.shouldForceSort(this))) {

                String dbType = ds.getDBType();

                // The forced sort is left out only when an explicit sort clause exists, the
                // database is sqlserver, and the legacy limit flag is on.
                if ( !sortClause
                        || !"sqlserver".equals(dbType)
                        || !config.getBoolean("sql.sqlserver.legacyLimitBehavior",false)) {
                    
                    List<String> sortFields = getForceSortFieldNames();
                    if (sortFields != null) {
                        for (int i = 0; i < sortFields.size(); i++) {
                            addExpressionField(ds.getField(sortFields.get(i)), true);
                        }
                    }
                    
                }

            }
        }
    }

    /**
     * Return a List of the fields on which sorting will be forced if 
     * none of the currently-specified sortByFields are valid or relevant.  This is
     * normally applied for SQL "limit" queries, where sorting is required in order
     * to page through the dataSet.
     * @return forceSort field names
     */
    public List<String> getForceSortFieldNames() {
        // Sort field precedence: the configured defaultSortField, then the primary keys, then the
        // first summary field, then the first DataSource field. For a summary request with primary
        // keys [id] and summary fields [region], "id" is excluded and the result is [region]. If
        // an exception occurs, it is logged and the method returns whatever was built so far,
        // which may be null.
        List sortBy = null;
        try {
            List pkList = this.getDataSource().getPrimaryKeys();
            String defaultSortField = this.getDataSource().getConfig().getString("defaultSortField");
            if (defaultSortField != null) {
                sortBy = new ArrayList();
                sortBy.add(defaultSortField);
            }
    
            List summaryFields = (this.isSummary() ? this.getSummaryFields() : null);
    
            if ((sortBy == null) && !pkList.isEmpty()) {
                for (Iterator i = pkList.iterator(); i.hasNext(); ) {
                    String fieldName = (String)i.next();
                    // for GroupBy, if you haven't retrieved the PK - don't do this
                    if (fieldName != null && (summaryFields == null || summaryFields.contains(fieldName))) {
                        if (sortBy == null) sortBy = new ArrayList();
                        sortBy.add(fieldName);
                    }
                }
            }
            if ((sortBy == null) || sortBy.isEmpty()) {
                if (summaryFields != null && !summaryFields.isEmpty()) {
                    sortBy = new ArrayList();
                    sortBy.add(summaryFields.get(0));
                } else {
                    sortBy = new ArrayList();
                    sortBy.add(this.getDataSource()._getFieldNames().get(0));
                }
            }
        } catch (Exception e) {
            log.warn("Caught exception trying to determine forceSort fields", e);
        }
        return sortBy;
    }
    
    
	/**
	 * START and END are recorded in pairs around each phase of buildFieldData.
	 */
	public static enum TimingLogType {
    	START,
    	END,
    	NORMAL
    }
}
