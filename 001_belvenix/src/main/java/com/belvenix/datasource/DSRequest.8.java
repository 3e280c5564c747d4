package com.belvenix.datasource;

import com.belvenix.application.AppBase;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.util.DataTools;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse> {
    private static Logger log = new Logger(DSRequest.class.getName());
    @SuppressWarnings("rawtypes")
    private Map requestData;
    private AppBase app;

    private volatile boolean resourcesFreed = false;

    private volatile boolean queueResourcesFreed = false;

    private volatile DataSourceResourceCaptureScope rcs;
    
    private String dataSourceName;
    
    // Collects the names referenced as #{...} in the field's template, or null if there are none
    public List<String> parseTemplate(DSField field) {
        List<String> expressions = null;
        Object templateObj = field.get("template");
        if (templateObj == null) return null;
        
        String template;
        // A Map-shaped template holds its text under "text"; any other value is cast to String.
        if (templateObj instanceof Map) {
            template = (String)((Map) templateObj).get("text");
        } else {
            template = (String)templateObj;
        }
        
        int start = 0;
        for (int varIndex = template.indexOf("#{"); varIndex >= 0; 
             varIndex = template.indexOf("#{", start)) {
            int close = template.indexOf("}", varIndex+2);  
            // An unterminated "#{" ends the scan; any text after it is ignored.
            if (close < 0) break;
            String var = template.substring(varIndex + 2, close).trim();
            // An empty "#{}" adds nothing, so a template with no usable names returns null rather
            // than an empty list.
            if (!"".equals(var)) {
                if (expressions == null) expressions = new ArrayList<String>();
                expressions.add(var);            
            }
            // Skips past the closing brace so the next search starts after this reference, e.g.
            // "#{ab} #{cd}" gives start 5 after "ab" and then finds "cd". The length is taken from
            // the trimmed name.
            start = varIndex + 2 + var.length() + 1;
        }

        return expressions;
    }

    private List<String> expressionFields = new ArrayList<String>(); // field names
    private Object expressions; // field name -> field data
    private List<String> sortExpressionFields;
    
    private DSRequest addExpressionField(String fieldName) {
        // Duplicate names are dropped and first-insertion order is kept.
        if (!expressionFields.contains(fieldName)) expressionFields.add(fieldName);
        return this;
    }
    private DSRequest addExpressionField(DSField field, boolean sorting) {
        return addExpressionField(field, sorting, null);
    }
    /**
     * The override only changes the name that is recorded. Template references are still read from
     * the field itself and added after its name. A null field adds nothing.
     */
    private DSRequest addExpressionField(DSField field, boolean sorting, String overrideFieldName) {
        if (field != null) {
            addExpressionField(overrideFieldName != null ? overrideFieldName : field.getName());
            if (sorting) {
                if (sortExpressionFields == null) sortExpressionFields = new ArrayList<>();
                // Unlike expressionFields, this list is not de-duplicated.
                sortExpressionFields.add(overrideFieldName != null ? overrideFieldName : field.getName());
            }
            List<String> fields = parseTemplate(field);
            if (fields != null) {
                for (String f: fields) {
                    addExpressionField(f);
                    if (sorting) {
                        if (sortExpressionFields == null) sortExpressionFields = new ArrayList<>();
                        sortExpressionFields.add(f);
                    }
                }
            }
        }
        return this;
    }

    public List<String> getExpressionFields() {
        return expressionFields;
    }

    public Object getExpressions() {
        return expressions;
    }

    public DSRequest setExpressions(Object expressions) {
        this.expressions = expressions;
        return this;
    }

    public DSRequest addExpression(String fieldName, Object expression) {
        // A map is created on first use and keeps insertion order.
        if (expressions == null) expressions = new LinkedHashMap();
        ((Map)expressions).put(fieldName, expression);
        return this;
    }

    public DSRequest removeExpression(String fieldName) {
        // Does nothing when expressions is null or not a Map.
        if (expressions != null && expressions instanceof Map) {
            ((Map)expressions).remove(fieldName);
        }
        return this;
    }
    
    public List<String> getSortExpressionFields() {
        return sortExpressionFields;
    }
    
    private boolean summaryFunction = false;

    public DSRequest setSummaryFunction(boolean summaryFunction) {
        this.summaryFunction = summaryFunction;
        return this;
    }

    public boolean isSummaryFunction() {
        return summaryFunction;
    }

    private boolean valueOperation = false;

    public DSRequest setValueOperation(boolean valueOperation) {
        this.valueOperation = valueOperation;
        return this;
    }

    public boolean isValueOperation() {
        return valueOperation;
    }
    
    private Relation subqueryRelations = null;

    public Relation getSubqueryRelations() {
        return subqueryRelations;
    }

    public DSRequest setSubqueryRelations(Relation subqueryRelations) {
        this.subqueryRelations = subqueryRelations;
        return this;
    }

    private Relation subqueryConnector = null;
    /** Prefix for automatically-generated queryField identifiers */
    private static final String QUERY_FIELD_NAME_PREFIX = "__qf__";
    /**
     * For each query field, maintain a mapping to a Map representing criteria that define the query field. The Map
     * has a "criteria" key with the criteria object.
     */
    private Map<String, Map> queryFields;

    public Relation getSubqueryConnector() {
        return subqueryConnector;
    }

    public DSRequest setSubqueryConnector(Relation subqueryConnector) {
        this.subqueryConnector = subqueryConnector;
        return this;
    }

    /**
     * Collect the query fields nested in the given query field's criteria, then register the query field itself.
     * If the given query field is null, a placeholder with empty data is registered so that callers behave
     * gracefully.
     *
     * @param queryField Criteria Map with "criteria" root key
     * @return the generated identifier to reference the query field
     */
    public String addQueryField(Map queryField) {
        if (queryFields == null) {
            queryFields = new HashMap<>();
        }
        if (queryField == null) {
        	log.warn("addQueryField() called with null queryField.  Returning a placeholder that will generate a no-op expression");
        	// A null query field still uses up an id. The empty Map keeps later ids numbered by
        	// size.
        	String queryFieldId = QUERY_FIELD_NAME_PREFIX + queryFields.size();
        	queryFields.put(queryFieldId, new HashMap());
        	return queryFieldId;        	
        }

        Object criteria = queryField.get("criteria");
        if (criteria instanceof List) {
            collectQueryFieldsRecursively((List) criteria);
        }
        else if (criteria instanceof Map) {
            Map criteriaMap = (Map) criteria;
            List criteriaList = (List) criteriaMap.get("criteria");
            // A criteria Map without a nested "criteria" list is wrapped as a one-element list, so
            // both shapes go through the same recursive pass.
            if (criteriaList == null) {
                criteriaList = new ArrayList();
                criteriaList.add(criteriaMap);
            }
            collectQueryFieldsRecursively(criteriaList);
        }

        // Ids come from the current map size: the first entry is "__qf__0", the next "__qf__1".
        // They stay unique only because entries are never removed here.
        String queryFieldId = QUERY_FIELD_NAME_PREFIX + queryFields.size();

        queryFields.put(queryFieldId, queryField);
        return queryFieldId;
    }

    /**
     * Return the query fields mapped to their criteria.
     *
     * @return query field identifiers mapped to their data; null if no query field was added
     */
    public Map<String, Map> getQueryFields() {
        return queryFields;
    }

    /**
     * Whether the field name is from a {@link #addQueryField query field}.
     *
     * @param fieldName to test
     * @return true if the field name starts with the query field prefix
     */
    public boolean isQueryField(String fieldName) {
        // This is a pure prefix test. Any field name that starts with "__qf__" counts as a query
        // field.
        return fieldName != null && fieldName.startsWith(QUERY_FIELD_NAME_PREFIX);
    }

    /** Prefix for automatically-generated staticValueField identifiers */
    private static final String STATIC_VALUE_FIELD_NAME_PREFIX = "__sv__";

    /**
     * For each static value field, the Map describing that field.
     */
    private Map<String, Map> staticValueFields;

    /**
     * Add a static value field and return the generated placeholder for the caller to incorporate into expressions etc.
     *
     * @param fieldStaticMap the data describing the static value field
     * @return the generated placeholder for the static value field
     */
    public String addStaticValueField(Map fieldStaticMap) {
        if (staticValueFields == null) {
            staticValueFields = new HashMap<>();
        }

        // Numbered by map size like query fields, e.g. "__sv__0" then "__sv__1". A null map is
        // stored and still gets an id.
        final String staticValueFieldId = STATIC_VALUE_FIELD_NAME_PREFIX + String.valueOf(staticValueFields.size());
        staticValueFields.put(staticValueFieldId, fieldStaticMap);
        return staticValueFieldId;
    }

    /**
     * Return the static value fields.
     *
     * @return static value field identifiers mapped to their data; null if none was added
     */
    public Map<String, Map> getStaticValueFields() {
        return staticValueFields;
    }

    /**
     * Whether the field name is from a {@link #addStaticValueField static value field}.
     *
     * @param fieldName to test
     * @return true if the field name starts with the static value field prefix
     */
    public boolean isStaticValueField(String fieldName) {
        return fieldName != null && fieldName.startsWith(STATIC_VALUE_FIELD_NAME_PREFIX);
    }

    /**
     * Values already on the response win. The request only fills settings that are null or empty
     * there.
     */
    public DSRequest copyExportSettingsToResponse(DSResponse dsResponse) {
        dsResponse.setExportResults(getExportResults());
        if (dsResponse.getExportAs() == null || "".equals(dsResponse.getExportAs()))
            dsResponse.setExportAs(getExportAs());
        if (dsResponse.getExportFilename() == null || "".equals(dsResponse.getExportFilename()))
            dsResponse.setExportFilename(getExportFilename());
        if (dsResponse.getExportPath() == null || "".equals(dsResponse.getExportPath()))
            dsResponse.setExportPath(getExportPath());
        if (dsResponse.getExportDelimiter() == null || "".equals(dsResponse.getExportDelimiter()))
            dsResponse.setExportDelimiter(getExportDelimiter());
        if (dsResponse.getExportDisplay() == null || "".equals(dsResponse.getExportDisplay()))
            dsResponse.setExportDisplay(getExportDisplay());
        if (dsResponse.getLineBreakStyle() == null || "".equals(dsResponse.getLineBreakStyle()))
            dsResponse.setLineBreakStyle(getLineBreakStyle());
        if (dsResponse.getExportFields() == null || dsResponse.getExportFields().isEmpty())
            dsResponse.setExportFields(getExportFields());
        if (dsResponse.getExportFieldTitles() == null || dsResponse.getExportFieldTitles().isEmpty())
            dsResponse.setExportFieldTitles(getExportFieldTitles());
        if (dsResponse.getExportHeader() == null || dsResponse.getExportHeader().length() == 0)
            dsResponse.setExportHeader(getExportHeader());
        // The flag can only be turned on from the request. A response already set to headerless
        // keeps it.
        if (!dsResponse.getExportHeaderless())
            dsResponse.setExportHeaderless(getExportHeaderless());
        if (dsResponse.getExportFooter() == null || dsResponse.getExportFooter().length() == 0)
            dsResponse.setExportFooter(getExportFooter());
        if (dsResponse.getExportTitleSeparatorChar() == null)
            dsResponse.setExportTitleSeparatorChar(getExportTitleSeparatorChar());
        if (dsResponse.shouldExportToClient() == null) dsResponse.setExportToClient(shouldExportToClient());
        if (dsResponse.shouldExportToFilesystem() == null)
            dsResponse.setExportToFilesystem(shouldExportToFilesystem());
        if (dsResponse.getExportTo() == null) dsResponse.setExportTo(getExportTo());

        // These parameters are copied even when the request's value is null. In that case the
        // response simply stays unset.
        if (dsResponse.getParameter("exportHeaderSpans") == null)
            dsResponse.setParameter("exportHeaderSpans", getParameter("exportHeaderSpans"));
        if (dsResponse.getParameter("exportOtherFields") == null)
            dsResponse.setParameter("exportOtherFields", getParameter("exportOtherFields"));
        if (dsResponse.getExportDatesAsFormattedString() == null)
            dsResponse.setExportDatesAsFormattedString(getExportDatesAsFormattedString());
        if (dsResponse.getExportNumbersAsFormattedString() == null)
            dsResponse.setExportNumbersAsFormattedString(getExportNumbersAsFormattedString());
        if (dsResponse.getParameter("formulaFields") == null)
            dsResponse.setParameter("formulaFields", getParameter("formulaFields"));
        if (dsResponse.getParameter("formulaRemap") == null)
            dsResponse.setParameter("formulaRemap", getParameter("formulaRemap"));
        if (dsResponse.getParameter("exportDefaultBGColor") == null)
            dsResponse.setParameter("exportDefaultBGColor", getParameter("exportDefaultBGColor"));
        if (dsResponse.getParameter("exportAlternateRowBGColor") == null)
            dsResponse.setParameter("exportAlternateRowBGColor", getParameter("exportAlternateRowBGColor"));
        if (dsResponse.getParameter("exportRowBGColors") == null)
            dsResponse.setParameter("exportRowBGColors", getParameter("exportRowBGColors"));
        if (dsResponse.getParameter("exportColumnBGColors") == null)
            dsResponse.setParameter("exportColumnBGColors", getParameter("exportColumnBGColors"));
        if (dsResponse.getParameter("exportRawValues") == null)
            dsResponse.setParameter("exportRawValues", getParameter("exportRawValues"));
        if (dsResponse.getParameter("exportCurrencySymbol") == null)
            dsResponse.setParameter("exportCurrencySymbol", getParameter("exportCurrencySymbol"));
        if (dsResponse.getParameter("exportHeaderHeight") == null)
            dsResponse.setParameter("exportHeaderHeight", getParameter("exportHeaderHeight"));
        if (dsResponse.getParameter("exportFieldPixelWidths") == null)
            dsResponse.setParameter("exportFieldPixelWidths", getParameter("exportFieldPixelWidths"));
        if (dsResponse.getParameter("exportWidthScale") == null)
            dsResponse.setParameter("exportWidthScale", getParameter("exportWidthScale"));
        if (dsResponse.getParameter("exportWrapHeaderTitles") == null)
            dsResponse.setParameter("exportWrapHeaderTitles", getParameter("exportWrapHeaderTitles"));
        if (dsResponse.getParameter("exportAlignments") == null)
            dsResponse.setParameter("exportAlignments", getParameter("exportAlignments"));
        if (dsResponse.getParameter("exportStreaming") == null)
            dsResponse.setParameter("exportStreaming", getParameter("exportStreaming"));
        if (dsResponse.getParameter("exportPropertyIdentifier") == null)
            dsResponse.setParameter("exportPropertyIdentifier", getParameter("exportPropertyIdentifier"));
        if (dsResponse.getParameter("exportTZ") == null)
            dsResponse.setParameter("exportTZ", getParameter("exportTZ"));
        if (dsResponse.getParameter("exportValueFields") == null)
            dsResponse.setParameter("exportValueFields", getParameter("exportValueFields"));
        return this;
    }

    Map templateContext = new HashMap();
    Set<String> snippets = new HashSet<String>();

    public Set<String> getSnippetNames() {
        // Returns a new set on each call. Changing it does not affect this request's snippets or
        // the transaction's.
        Set<String> combined = new HashSet<String>(snippets);
        if (getDsTransaction() != null && getDsTransaction().getSnippetNames() != null) {
            combined.addAll(getDsTransaction().getSnippetNames());
        }
        return combined;
    }

    public DSRequest addToTemplateContext(String name, Object value) {
        return addToTemplateContext(name, value, false);
    }
    /**
     * Snippet names are also recorded separately, so getSnippetNames can report them apart from
     * the other context entries.
     */
    public DSRequest addToTemplateContext(String name, Object value, boolean isSnippet) {
        templateContext.put(name, value);
        if (isSnippet) {
            snippets.add(name);
        }
        return this;
    }

    public Map getTemplateContext() {
        return templateContext;
    }

    Map scriptContext = new HashMap();
    public static final String BUILTIN_APPLICATION = "builtinApplication";
    public static final String RUNNING_ROWCOUNT_QUERY_MARKER = "_runningRowCountQuery";

    public DSRequest addToScriptContext(String name, Object value) {
        scriptContext.put(name, value);
        return this;
    }

    public DSRequest removeFromScriptContext(String name) {
        scriptContext.remove(name);
        return this;
    }

    public Map getScriptContext() {
        return scriptContext;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // The volatile field is read once, so the checks and the message all describe the same
            // scope object.
            DataSourceResourceCaptureScope requestRCS = rcs;
            // Only report an incomplete RCS-managed lifecycle; no cleanup is attempted on the Finalizer thread.
            if (requestRCS != null && (!requestRCS.isStopped() || !resourcesFreed || !queueResourcesFreed)) {
                String message = "DSRequest " + System.identityHashCode(this) + " for DataSource '" + dataSourceName + "', operationType '" + getOperationType() + "', was finalized " +
                        "before its RCS-managed lifecycle completed (rcsStopped=" + requestRCS.isStopped() + ", " +
                        "resourcesFreed=" + resourcesFreed + ", queueResourcesFreed=" + queueResourcesFreed + "). " +
                        "Deterministic request and/or scope cleanup was omitted or failed. " +
                        "The Finalizer thread will not attempt cleanup because it cannot clear the owner worker's " +
                        "activeRCS ThreadLocal or safely return that worker's DataSources.";
                Throwable activation = requestRCS.getActivationDiagnostic(
                        "The owning ResourceCaptureScope most recently became active here");
                if (activation != null) {
                    log.error(message, activation);
                }
                else {
                    log.error(message);
                }
            }
        }
        finally {
            // This runs in finally, so a failure while building or logging the message still lets
            // the superclass finalizer run.
            super.finalize();
        }
    }
    
    // {{{ appID property
    public String getAppID() { return (String) getParameter("appID"); }
    /**
     * Clears the cached application so the next getApp() looks it up by the new id.
     */
    public DSRequest setAppID(String appID) { setParameter("appID", appID); app = null; return this; }
    public AppBase getApp() throws Exception {
        // Only a non-null result is cached. When no application is found, the lookup runs again on
        // every call.
        if (app == null)
            app = AppBase.findByAppID(getAppID());
        return app;
    }
    // }}} 

    // {{{ allowMultiUpdate property
    private Boolean _allowMultiUpdate = null;

    public DSRequest setAllowMultiUpdate(boolean newValue) {
        _allowMultiUpdate = newValue;
        return this;
    }

    // Lets other code check whether the flag has already been set explicitly before setting it itself.
    public boolean isAllowMultiUpdateExplicitlySet() {
        return (_allowMultiUpdate != null);
    }

    /**
     * Returns true when an update may affect more than one row. Precedence is: the operation
     * binding's allowMultiUpdate, then the explicit setter, then the DataSource's
     * defaultMultiUpdatePolicy, then the global setting, which defaults to "rpcManager".
     */
    public boolean getAllowMultiUpdate() {
        // An allowMultiUpdate setting on the operation binding takes precedence
    	Map opBinding = null;
    	try {
    		// Any failure to look up the DataSource or its binding is swallowed, and the
    		// lower-precedence sources decide instead.
    		opBinding = getDataSource().getOperationBinding(getOperationType(), getOperationId());
    	} catch (Exception e) {}
    	if (opBinding != null) {
    		Boolean multiUpdate = (Boolean)opBinding.get("allowMultiUpdate");
    		if (multiUpdate != null) return multiUpdate;
    	}
        if (_allowMultiUpdate != null) return _allowMultiUpdate;
        

        String defaultMultiUpdatePolicy = null;

        try {
            // Get default policy from DataSource config ...
            defaultMultiUpdatePolicy = (String)getDataSource().getConfig().get("defaultMultiUpdatePolicy");
        } catch (Exception ignore) { }
        // A blank DataSource policy counts as unset.
        if (defaultMultiUpdatePolicy == null || "".equals(defaultMultiUpdatePolicy.trim())) {
            // ... fallback to the datasources.defaultMultiUpdatePolicy config setting, "rpcManager" by default
            defaultMultiUpdatePolicy = config.getString("datasources.defaultMultiUpdatePolicy", "rpcManager");
        }

        // "never" means multi-row updates are never restricted.
        if ("never".equalsIgnoreCase(defaultMultiUpdatePolicy)) {
            return true;

        } else if ("clientRequest".equalsIgnoreCase(defaultMultiUpdatePolicy)) {
            // Multi-row updates are allowed only for requests that did not come from the client.
            return !this.isClientRequest();

        } else if ("rpcManager".equalsIgnoreCase(defaultMultiUpdatePolicy)) {
            // Multi-row updates are allowed only for requests with no RPCManager attached.
            return (this.getRPCManager() == null);

        } else if ("always".equals(defaultMultiUpdatePolicy)) {
            // "always" is matched case-sensitively, unlike the other policies. Other casings fall
            // through to the same false result below.
            return false;
        }

        // unrecognized policy
        return false;
    }
    // }}} 
    
    private boolean _allowArbitrarySubqueries = false;
    
    public DSRequest setAllowArbitrarySubqueries(boolean newValue) {
        _allowArbitrarySubqueries = newValue;
        return this;
    }

    public boolean allowArbitrarySubqueries() {
        return _allowArbitrarySubqueries;
    }

    private Object constraints = null;

    public Object constraints() {
        return constraints;
    }
    
    public DSRequest addConstraints(Object obj) {
        // A null argument leaves the existing constraints untouched.
        if (obj == null) return this;
        if (constraints == null) {
            constraints = new ArrayList();
        }
        List newConstraints = 
            com.belvenix.util.DataTools.makeListIfSingle(obj);
        // A "*" entry resets the constraints to null, the same as the initial state. A later call
        // starts a new list from scratch.
        if (newConstraints.contains("*")) {
            constraints = null;
            return this;
        }
        com.belvenix.util.DataTools.addDisjunctionToSet((List)constraints, newConstraints);
        return this;
    }

    private List outputs = null;

    public List outputs() {
        return outputs;
    }

    public List getOutputs() {
        return outputs;
    }

    public DSRequest setOutputs(List outputs) {
        this.outputs = outputs;
        rebuildFieldDataIfNeeded();
        return this;
    }
    
    public DSRequest addOutputs(Object obj) {
        if (obj == null) return this;
        if (outputs == null) {
            outputs = new ArrayList();
        }
        List addedOutputs = 
            com.belvenix.util.DataTools.makeListIfSingle(obj);
        // A "*" entry resets outputs to null, the same as the initial state. A later call starts a
        // new list.
        if (addedOutputs.contains("*")) {
            outputs = null;
            return this;
        }
        com.belvenix.util.DataTools.addDisjunctionToSet(outputs, addedOutputs);
        return this;
    }
    
    private boolean addInexpensiveFields = false;
    
    public boolean getAddInexpensiveFields() {
        return addInexpensiveFields;
    }
    
    public DSRequest setAddInexpensiveFields(boolean addInexpensiveFields) {
        this.addInexpensiveFields = addInexpensiveFields;
        return this;
    }
    
    private List additionalOutputs = null;

    /**
     * Parsed once from the "additionalOutputs" parameter and then cached. Changing that parameter
     * afterwards has no effect here.
     */
    public List getAdditionalOutputs() {
        if (additionalOutputs == null) {
            additionalOutputs = new ArrayList();
            String additionalOutputsString = (String)getParameter("additionalOutputs");
            if (additionalOutputsString != null) {
                String[] additionalOutputsList = additionalOutputsString.split(",");
                
                // Turn each additionalOutputs entry into a DSField and put it into additionalOutputs array
                for (String singleAdditionalOutput : additionalOutputsList) {
                    // Entries are "name!includeFrom", separated by commas. Entries without "!" are
                    // dropped, and parts after a second "!" are ignored.
                    if (singleAdditionalOutput.contains("!")) {
                        String[] properties = singleAdditionalOutput.split("!");
                        Map fieldData = new HashMap();
                        fieldData.put("includeFrom", properties[1]);
                        if (properties[0] == null || properties[0].trim().equals("")) {
                            // Name is optional.  If there is no name specified, use foreignKey name,
                            // using everything after the dot.  If there is no dot, use includeFrom.
                            if (properties[1].contains(".")) {
                            	// When no name is given, the name is the part after the last dot,
                            	// e.g. "!order.customerName" gives "customerName".
                            	// "cust!order.customerName" gives "cust".
                            	fieldData.put("name", properties[1].substring(properties[1].lastIndexOf(".") + 1));
                            } else {
                            	fieldData.put("name", properties[1]);
                            }
                        } else {
                            fieldData.put("name", properties[0]);
                        }
                        fieldData.put("type", "text");
                        fieldData.put("additionalOutput", true);
                        additionalOutputs.add(new DSField(fieldData));
                    }
                }
            }
        }
        return additionalOutputs;
    }
    
    public DSField getAdditionalOutputsField(String fieldName) {
        if (fieldName == null) return null;
        Iterator<DSField> i = getAdditionalOutputs().iterator();
        while (i.hasNext()) {
            DSField field = i.next();
            if (fieldName.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    // {{{ operationConfig property
    private Map operationConfig = null;

    // Direct getter, caller knows it might not be instantiated
    public Map operationConfig() {
        return operationConfig;
    }

    public DSRequest setOperationConfig(Map operationConfig) {
        this.operationConfig = operationConfig;
        return this;
    }
    
    public Map getOperationConfig() {
        return operationConfig;
    }

    public Object getOperationProperty(String property) {
        // A null property or a missing config returns null.
        if (operationConfig != null && property!=null)
            return operationConfig.get(property);
        return null;
    }
    public Object getOperationProperty(String property, Object defaultValue) {
        Object value = getOperationProperty(property);
        if (value != null) return value;
        return defaultValue;
    }

    public DSRequest setOperationProperty(String property, Object value) {
        // The config map is created even when the property is null and nothing gets stored.
        if (operationConfig == null) operationConfig = new HashMap();
        if (property != null) operationConfig.put(property,value);
        return this;
    }
    // }}} 

    // {{{ forceInvalidateCache property
    private boolean forceInvalidateCache = false;

    public boolean forceInvalidateCache() {
        return forceInvalidateCache;
    }

    public DSRequest forceInvalidateCache(boolean value) {
        forceInvalidateCache = value; return this;
    }
    // }}} 
    
    
    public DSRequest setValidatedValues(Object values) {
        // Only the first call records the pre-validation values. Later calls are ignored so those
        // original raw values are not overwritten.
        if (requestData.containsKey("_unvalidatedValues")) {
            log.warn("setValidatedValues called more than once for this DSRequest object");
            return this;
        }
        // The raw values must be saved before setValues replaces them.
        requestData.put("_unvalidatedValues", getRawValues());
        setValues(values);
        return this;
    }
    
    public Object getUnvalidatedValues() {
        // If validated values were never set, the current raw values are the unvalidated ones.
        if (requestData.containsKey("_unvalidatedValues")) {
            return requestData.get("_unvalidatedValues");
        } else {
            return getRawValues();
        }
    }
    
    public boolean getExportResults() {
        // A missing parameter reads as false.
        if (getParameter("exportResults") == null) return false;
        return (Boolean)getParameter("exportResults");
    }
    
    public DSRequest setExportResults(Boolean exportResults) {
        // A null is stored as false, so getExportResults can always cast the parameter to Boolean.
        if (exportResults == null) exportResults = false;
        setParameter("exportResults", exportResults);
        return this;
    }
    
    public DSRequest setExportResults(boolean exportResults) {
        setParameter("exportResults", exportResults);
        return this;
    }
    public String getExportAs() {
        return (String)getParameter("exportAs"); 
    }
    
    public DSRequest setExportAs(String exportAs) {
        setParameter("exportAs", exportAs);
        return this;
    }
    
    public String getExportDelimiter() {
        return (String)getParameter("exportDelimiter");
    }
    
    public DSRequest setExportDelimiter(String exportDelimiter) {
        setParameter("exportDelimiter", exportDelimiter);
        return this;
    }
    
    public String getExportTitleSeparatorChar() {
        return (String)getParameter("exportTitleSeparatorChar");
    }
    
}
