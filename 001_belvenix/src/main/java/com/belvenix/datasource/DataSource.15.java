package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.cachesync.CacheSyncStrategy;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.rpc.Scripting;
import com.belvenix.scripting.IScript;
import com.belvenix.util.DataTools;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base DataSource. It applies request and response transform scripts, field translators and
 * fieldValueScripts, and keeps cache sync strategies registered by name. Its overridable hooks do
 * nothing by default.
 */
public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {
    private static Logger log = new Logger(DataSource.class.getName());

    protected DataTypeMap<String, Object> dsConfig;

    /** CacheSyncStrategy instances that have been registered for use with this DataSource. */
    protected Map<String, CacheSyncStrategy> registeredCacheSyncStrategies = new HashMap<String, CacheSyncStrategy>();

    private List<String> fieldNames = null;

    /**
     * Transform an incoming DataSourceRequest by executing the DataSource-level transformRequestScript
     * (if present), and then executing the transformRequestScript of the operationBinding for the DSRequest
     * (if present).  If both are present, the DataSource-level script runs first.
     *
     * @param dsRequest DataSourceRequest to transform.
     * @param transformContext Variables added to the request's script context before the DataSource-level script runs.
     * @throws Exception
     */
    public void applyTransformRequestScript(DSRequest dsRequest, Map<String, Object> transformContext) throws Exception {
        //
        // run application of a DS-level transform request (if any) first
        //
        if (this.getTransformRequestScript(dsRequest, false) != null) {

            // Caller variables are added only when a DataSource-level script exists. With only an
            // operation-level script they never reach the context. transformContext must be
            // non-null whenever a DataSource-level script exists.
            for (String varName : transformContext.keySet()) {
                dsRequest.addToScriptContext(varName, transformContext.get(varName));
            }

            log.debug("Request criteria prior to DS-level transform: " + dsRequest.getCriteria(false));
            log.debug("Request values prior to DS-level transform: " + dsRequest.getValues(false));

            Object data = DataSourceDMI.evalInlineScript(dsRequest, dsRequest.getRPCManager(), dsRequest.getContext(),
                                                         null, "transformRequestScript");
            if (data != null) {
                String msg = "The DS-level transformRequest script returned a value.  Applying it to ";

                // Fetch and remove carry their input in criteria, so a returned value replaces the
                // criteria. Every other operation type gets it as values. A null return leaves the
                // request unchanged.
                if (DataSource.isFetch(dsRequest.getOperationType()) || DataSource.isRemove(dsRequest.getOperationType())) {
                    log.debug(msg + "criteria");
                    dsRequest.setCriteria(data);
                } else {
                    log.debug(msg + "values");
                    dsRequest.setValues(data);
                }
            }

            log.debug("Request criteria after DS-level transform: " + dsRequest.getCriteria(false));
            log.debug("Request values after DS-level transform: " + dsRequest.getValues(false));
        }

        //
        // run application of a operation-level transform request (if any)
        //
        if (this.getTransformRequestScript(dsRequest, true) != null) {
            Map opBinding = getOperationBinding(dsRequest);

            log.debug("Request criteria prior to op-level transform: " + dsRequest.getCriteria(false));
            log.debug("Request values prior to op-level transform: " + dsRequest.getValues(false));

            // Passing the operation binding makes the evaluator read the script from the binding.
            // It runs after the DataSource-level script, so it sees the criteria or values that
            // script produced.
            Object data = DataSourceDMI.evalInlineScript(dsRequest, dsRequest.getRPCManager(), dsRequest.getContext(),
                                                         opBinding, "transformRequestScript");
            if (data != null) {
                String msg = "The op-level transformRequest script returned a value.  Applying it to ";

                if (DataSource.isFetch(dsRequest.getOperationType()) || DataSource.isRemove(dsRequest.getOperationType())) {
                    log.debug(msg + "criteria");
                    dsRequest.setCriteria(data);
                } else {
                    log.debug(msg + "values");
                    dsRequest.setValues(data);
                }
            }

            log.debug("Request criteria after op-level transform: " + dsRequest.getCriteria(false));
            log.debug("Request values after op-level transform: " + dsRequest.getValues(false));
        }
    }

    /**
     * DataSource implementations can override transformResponse as
     * necessary to suit the business logic of the servlet.  Does nothing by default.
     *
     * @param untransformed List of untransformed data.
     * @throws Exception
     */
    public void transformResponse(List untransformed, DSRequest ctxReq, DSResponse ctxResp) throws Exception {
    }

    /**
     * Transform the response from executing DSRequest by executing the DataSource-level transformResponseScript
     * (if present), and then executing the transformResponseScript of the operationBinding (if present).  If both
     * are present, the DataSource-level script runs first.
     *
     * @param dsRequest DSRequest with which this result was generated.
     * @param dsResponse Response from dsRequest.execute() to transform.
     * @throws Exception
     */
    public void applyTransformResponseScript(final DSRequest dsRequest, final DSResponse dsResponse,
                                             Map<String, Object> transformContext) throws Exception {
        // We might have called this already
        if (Boolean.TRUE.equals(dsRequest.getAttribute("transformResponseScriptApplied"))) {
            return;
        }

        // The flag is set before any script runs. A nested call made while a script is running
        // therefore returns at once, and a script that throws is not run again for this request.
        dsRequest.setAttribute("transformResponseScriptApplied", true);

        boolean transforming = false;
        // Only set up the script context if a transformResponseScript exists
        if (this.transformResponseScriptExists(dsRequest)) {
            transforming = true;

            dsRequest.addToScriptContext("dsResponse", dsResponse);
            if (dsResponse.getData() instanceof List) {
                dsRequest.addToScriptContext("responseObjects", dsResponse.getData());
                if (((List) dsResponse.getData()).size() > 0) {
                    dsRequest.addToScriptContext("responseObject", ((List) dsResponse.getData()).get(0));
                } else {
                    dsRequest.addToScriptContext("responseObject", null);
                }
                // An existing responseRecords entry is left alone, along with whatever
                // responseRecord was already there. Only responseObject and responseObjects are
                // always refreshed.
                if (!dsRequest.getScriptContext().containsKey("responseRecords")) {
                    dsRequest.addToScriptContext("responseRecords", dsResponse.getData());
                    if (((List) dsResponse.getData()).size() > 0) {
                        dsRequest.addToScriptContext("responseRecord", ((List) dsResponse.getData()).get(0));
                    } else {
                        dsRequest.addToScriptContext("responseRecord", null);
                    }
                }
            } else {
                dsRequest.addToScriptContext("responseObject", dsResponse.getData());
                // Non-list data is wrapped in a one-element list, so null data gives
                // responseObjects of [null] rather than an empty list.
                List work = new ArrayList();
                work.add(dsResponse.getData());
                dsRequest.addToScriptContext("responseObjects", work);
                if (!dsRequest.getScriptContext().containsKey("responseRecords")) {
                    dsRequest.addToScriptContext("responseRecord", dsResponse.getData());
                    dsRequest.addToScriptContext("responseRecords", work);
                }
            }

            // Caller-supplied variables are added last, so an entry named dsResponse or
            // responseObject here replaces the built-in one. A null map is allowed on this path.
            if (transformContext != null) {
                for (String varName : transformContext.keySet()) {
                    dsRequest.addToScriptContext(varName, transformContext.get(varName));
                }
            }
        }


        //
        // callback to the DS-level transformation (if any)
        //
        if (this.getTransformResponseScript(dsRequest, false) != null) {
            // A null result keeps the current data. The operation-level script below sees any data
            // set here.
            Object data = DataSourceDMI.evalInlineScript(dsRequest, dsRequest.getRPCManager(), dsRequest.getContext(),
                                                         null, "transformResponseScript");
            if (data != null)
                dsResponse.setData(data);
        }

        //
        // callback to the operation-level transformation (if any)
        //
        if (this.getTransformResponseScript(dsRequest, true) != null) {
            Map opBinding = getOperationBinding(dsRequest);
            Object data = DataSourceDMI.evalInlineScript(dsRequest, dsRequest.getRPCManager(), dsRequest.getContext(),
                                                         opBinding, "transformResponseScript");
            if (data != null)
                dsResponse.setData(data);
        }

        if (transforming)
            log.debug("Response data after transformResponseScript processing: " + DataTools.prettyPrint(dsResponse.getData()));
    }

    /**
     * Apply field translators and fieldValueScripts to all fields in a response.
     *
     * @param dsReq DSRequest with which this result was generated.
     * @param dsResp Response from dsRequest.execute() to transform.
     * @throws Exception
     */
    public void applyFieldValueScripts(DSRequest dsReq, DSResponse dsResp) throws Exception {
        // We might have called this already
        if (Boolean.TRUE.equals(dsReq.getAttribute("fieldValueScriptsApplied")))
            return;

        long startTimeMs = System.currentTimeMillis();
        int count = 0;
        long scriptEvalMs = 0;
        Map context = new HashMap();
        Map<String, DataTranslator> transformers = getConfiguredTranslators();
        Map<String, DataTranslator> defaultTransformers = new HashMap<String, DataTranslator>();
        if (this.shouldApplyDefaultTranslators(dsReq)) {
            defaultTransformers = getDefaultTranslators(dsReq);
        }

        // The flag is set only after translators are built. If building them throws, a later call
        // tries again.
        dsReq.setAttribute("fieldValueScriptsApplied", true);
        dsReq.addToScriptContext("dataSource", this);
        Object data = dsResp.getData();
        List dataList = null;
        // Records are updated in place. A list response is modified directly, and a single record
        // is wrapped in a new list that still holds the same object.
        if (data instanceof List) {
            dataList = (List)data;
        } else {
            dataList = new ArrayList();
            dataList.add(data);
        }

        List<String> fieldNames = dsReq.getConsolidatedOutputs();
        // Only the requested output fields are processed. A null or empty output list means every
        // field of this DataSource.
        if (fieldNames == null || fieldNames.size() == 0){
            fieldNames = this._getFieldNames();
        }
        
        ValidationContext vc = new ValidationContext();
        // Only type coercion runs here; other validators are skipped.
        vc.setSkipNonTypeValidations(true);

        for (String fieldName : fieldNames) {
            DSField field = getField(fieldName);
            // Output names that are not fields of this DataSource are ignored.
            if (field == null) continue;
            DataTranslator transform = transformers.get(fieldName);

            if (transform == null && this.shouldApplyDefaultTranslators(dsReq)) {
                transform = defaultTransformers.get(fieldName);
            }

            if (field.getFieldValueScript() == null && transform == null) continue;

            String name = field.getName();

            Iterator iter = dataList.iterator();
            while (iter.hasNext()) {
                Object listEntry = iter.next();
                Object value = null;

                // Declared type, so we can early transform some basic types
                String declaredType = field.getType();

                // Ensure scriptContext doesn't have any variables left over from processing of a previous field
                dsReq.removeFromScriptContext("valueString");
                // These are cleared per record so a typed value left by an earlier field or record
                // is not seen by this script. When the entry is not a Map, none of them is set
                // again, so the script sees no value variables.
                dsReq.removeFromScriptContext("valueInteger");
                dsReq.removeFromScriptContext("valueFloat");
                dsReq.removeFromScriptContext("valueBoolean");
                dsReq.removeFromScriptContext("valueDate");
                dsReq.removeFromScriptContext("valueDatetime");
                dsReq.removeFromScriptContext("valueTime");
                dsReq.removeFromScriptContext("value");
                
                if (listEntry instanceof Map) {
                    value = ((Map)listEntry).get(name);
        
                    if (transform != null) {
                        // A FieldDataTranslator gets both the raw value as a string and the type-coerced value
                        if (transform instanceof FieldDataTranslator) {
                            // The string form comes from the raw value before any coercion. The
                            // second argument is the coerced value, or null when coercion is
                            // skipped.
                            String preTranslationStringValue = value == null ? null : value.toString();
                            Object preTranslationValue = null;

                            if (Boolean.TRUE.equals(dsReq.getAttribute("responseDataIsTypeValidated"))) {
                                preTranslationValue = value;
                            } else {
                                if (!DataTools.getBoolean(field, "skipTypeCoercion")) {
                                    // This path casts to BasicDataSource. It therefore needs this
                                    // instance to be one whenever a FieldDataTranslator meets data
                                    // that is not already type-validated.
                                    preTranslationValue = ((BasicDataSource)this).validateFieldValue((Map)listEntry, field, value, vc);
                                }
                                // Otherwise preTranslationValue just stays null
                            }

                            value = ((FieldDataTranslator) transform).translate(preTranslationStringValue, preTranslationValue);
        
                        } else {
                            value = transform.translate(value);
                        }
        
                    } else if ((this instanceof BasicDataSource) &&
                               !Boolean.TRUE.equals(dsReq.getAttribute("responseDataIsTypeValidated")) &&
                               !DataTools.getBoolean(field, "skipTypeCoercion"))
                    {
                        // No translators, just do regular type coercion
                        value = ((BasicDataSource)this).validateFieldValue((Map)listEntry, field, value, vc);
                    }
                    
                    // value is now guaranteed to be type coerced (if possible) and the same as what we put into the record
                    // before diving into the fieldValueScript

                    dsReq.addToScriptContext("value", value);
                   
                    // Giving the script a tiny bit of help, add another variable to the map holding the field value
                    // converted to the native type matching the field's declared type
                    if ("text".equals(declaredType)) {
                        dsReq.addToScriptContext("valueString", value == null ? null : value.toString());
                    } else if ("integer".equals(declaredType) && value instanceof Number) {
                        // valueInteger and valueFloat are set only for Number values. A string
                        // such as "5" on an integer field leaves them unset.
                        dsReq.addToScriptContext("valueInteger", value == null ? null : ((Number)value).longValue());
                    } else if ("float".equals(declaredType) && value instanceof Number) {
                        dsReq.addToScriptContext("valueFloat", value == null ? null : ((Number)value).doubleValue());
                    } else if ("boolean".equals(declaredType)) {
                        // This is true for Boolean.TRUE, for a value whose string form is exactly
                        // "true", or for a Number whose intValue is 1. The string check is
                        // case-sensitive, so "TRUE" gives false. 1.5 truncates to 1 and counts as
                        // true. Null gives false, not null.
                        boolean boolValue = Boolean.TRUE.equals(value) ||
                                            (value != null && "true".equals(value.toString())) ||
                                            (value instanceof Number && ((Number)value).intValue() == 1);
                        dsReq.addToScriptContext("valueBoolean", boolValue);
                    } else if ("date".equals(declaredType)) {
                        if (value == null) {
                            dsReq.addToScriptContext("valueDate", null);
                        } else {
                            Date date = null;
                            if (value instanceof Date) {
                                date = (Date) value;        // Date subsumes Timestamp
                            } else {
                                try {
                                    // The date is parsed in the default time zone, and parse
                                    // ignores any text after the date part. A failed parse is
                                    // logged and valueDate is set to null.
                                    date = new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
                                } catch (ParseException pe) {
                                    log.warn("Field '" + field.getName() + "' is declared to be type 'date', but we " +
                                             "could not parse value '" + value + "' as a date", pe);
                                }
                            }
                            dsReq.addToScriptContext("valueDate", date);
                        }
                    } else if ("datetime".equals(declaredType)) {
                        if (value == null) {
                            dsReq.addToScriptContext("valueDatetime", null);
                        } else {
                            Date date = null;
                            if (value instanceof Date) {
                                date = (Date) value;        // Date subsumes Timestamp
                            } else {
                                try {
                                    // The seconds part is required. A value holding only a date
                                    // fails to parse, is logged, and leaves valueDatetime null.
                                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.toString());
                                } catch (ParseException pe) {
                                    log.warn("Field '" + field.getName() + "' is declared to be type 'datetime', but we " +
                                             "could not parse value '" + value + "' as a datetime", pe);
                                }
                            }
                            dsReq.addToScriptContext("valueDatetime", date);
                        }
                    } else if ("time".equals(declaredType)) {
                        if (value == null) {
                            dsReq.addToScriptContext("valueTime", null);
                        } else {
                            Date time = null;
                            if (value instanceof Date) {
                                time = (Date) value;        // Date subsumes Timestamp
                            } else {
                                try {
                                    // The result is a Date on the epoch day in the default time
                                    // zone, carrying only the time of day.
                                    time = new SimpleDateFormat("HH:mm:ss").parse(value.toString());
                                } catch (ParseException pe) {
                                    log.warn("Field '" + field.getName() + "' is declared to be type 'time', but we " +
                                             "could not parse value '" + value + "' as a time", pe);
                                }
                            }
                            dsReq.addToScriptContext("valueTime", time);
                        }
                    }
                }

                // Now make the fieldValueScript call
                Object newValue = value;
                if (field.getFieldValueScript() != null) {
                    newValue = evaluateFieldValueScript(dsReq, field, value, listEntry, context);
                }
                count += 1;
                Object _et = context.get("elapsed");
                long elapsed = _et != null && _et instanceof Long ? ((Long) _et).longValue() : 0L;
                scriptEvalMs += elapsed;

                // We put the new value into the record, if we actually were called on a record
                if (listEntry instanceof Map && newValue != null) {
                    ((Map)listEntry).put(field.getName(), newValue);
                }

                if (log.isDebugEnabled()) {
                    // For logging, a null result is compared against what stayed in the record.
                    newValue = newValue == null && listEntry instanceof Map ? ((Map)listEntry).get(field.getName()) : newValue;
                    if ((value == null && newValue == null) || (value != null && value.equals(newValue)))
                        log.debug("applyFieldValueScript ran for field '" + field.getName() + "' but the value [" + value + "] was not changed");
                    else
                        log.debug("applyFieldValueScript transformed the value of field '" + field.getName() + "' from [" + value + "] to [" + newValue + "]");
                }

            }
        }
    }

    /**
     * Check whether the field has a fieldValueScript or Translator configured or not.
     *
     * @param fieldName Name of field to check
     * @param dsReq DSRequest for the operation, so we can check for default translaters
     */
    protected boolean fieldhasTranslatorsOrFieldValueScript(String fieldName, DSRequest dsReq) throws Exception {
        // This is the same lookup as in applyFieldValueScripts: a configured translator first,
        // then a default one. Every call instantiates all translators afresh.
        Map<String, DataTranslator> transformers = getConfiguredTranslators();
        Map<String, DataTranslator> defaultTransformers = new HashMap<String, DataTranslator>();
        if (this.shouldApplyDefaultTranslators(dsReq)) {
            defaultTransformers = getDefaultTranslators(dsReq);
        }

        DSField field = getField(fieldName);
        if (field == null) return false;

        DataTranslator transform = transformers.get(fieldName);

        if (transform == null && this.shouldApplyDefaultTranslators(dsReq)) {
            transform = defaultTransformers.get(fieldName);
        }

        return (field.getFieldValueScript() != null || transform != null);
    }

    /**
     * Derives default translators for this DataSource's fields via com.belvenix.tools.DataImport.
     *
     * @param dsRequest DSRequest for the operation
     * @return Map keyed off field name (and native name) with a value of instantiated DataTranslator
     * @throws Exception
     */
    protected Map<String, DataTranslator> getDefaultTranslators(DSRequest dsRequest) throws Exception {
        String dataImportFQCN = "com.belvenix.tools.DataImport";

        Object dataImport = Reflection.instantiateClass(dataImportFQCN);
        Method method = Reflection.findMethod(dataImport.getClass(), "getTranslators",
                                              new Class[] { Map.class, DataSource.class });
        // native2DSFieldMap() returns null unless a subclass overrides it.
        Map translators = (Map) Reflection._invokeMethod(method, dataImport, new Object[] { this.native2DSFieldMap(), this });

        Map<String, DataTranslator> instantiatedTranslators = new HashMap<String, DataTranslator>();
        Iterator i = translators.keySet().iterator();
        String fieldName;
        Object translator;
        int lastDot;
        while (i.hasNext()) {
            fieldName = (String)i.next();
            String className = (String)translators.get(fieldName);

            // Entries with a null class name are skipped, so those fields get no default
            // translator.
            if (className != null) {

                // Translators declared inside DataImport are inner classes
                if (className.startsWith(dataImportFQCN)) {
                    // The last dot becomes a nested-class separator, so
                    // com.belvenix.tools.DataImport.X becomes com.belvenix.tools.DataImport$X.
                    // Only one level of nesting is handled.
                    lastDot = className.lastIndexOf('.');
                    className = className.substring(0, lastDot) + "$" + className.substring(lastDot+1);
                }
                translator = Reflection.instantiateInnerClass(className, dataImport, null, null);
                if (!(translator instanceof DataTranslator)) {
                    log.warn("ERROR: DataSource " + this.getName() + " is trying to derive a default translator with " +
                             "class name " + className + ", but this class is not an instance of " +
                             "com.belvenix.datasource.DataTranslator.  No default translation will take place " +
                             "for field '" + fieldName + "'");
                } else {
                    instantiatedTranslators.put(fieldName, (DataTranslator)translator);
                    // The field is looked up on the request's DataSource, which need not be this
                    // one.
                    DSField field = dsRequest.getDataSource().getField(fieldName);
                    if (field != null && field.getNativeName() != null) {
                        // The translator is also keyed by native name, so a lookup by either name
                        // finds it.
                        instantiatedTranslators.put(field.getNativeName(), (DataTranslator)translator);
                        
                    }
                }
            }
        }

        return instantiatedTranslators;
    }

    /**
     * Returns true if default field translators should be applied to the response
     * data for this dsRequest.  False by default.
     */
    protected boolean shouldApplyDefaultTranslators(DSRequest dsRequest) {
        // Subclasses override this to enable default translators. While it returns false, this
        // class never calls getDefaultTranslators.
        return false;
    }

    /**
     * Evaluates the field's fieldValueScript in server side context.
     *
     * @param dsReq DSRequest whose script context is made available to the script
     * @param field Field whose fieldValueScript is evaluated
     * @param value Current value of the field
     * @param record Record being processed
     * @param context Receives the evaluation time under "elapsed"
     * @return Result of the script, or null if it returned nothing or failed
     * @throws Exception
     */
    public Object evaluateFieldValueScript(DSRequest dsReq, DSField field, Object value, Object record, Map context) throws Exception {
        String expression = field.getFieldValueScript();
        String language = field.getLanguage();
        Object imports = field.getScriptImports();

        Map bindings = new HashMap();
        Map bindingsClassName = new HashMap();
        bindings.put("dsRequest", dsReq);
        bindingsClassName.put("dsRequest", dsReq.getClass().getName());
        bindings.put("field", field);
        bindingsClassName.put("field", field.getClass().getName());
        bindings.put("record", record);
        // record must be non-null, since its class name is read here.
        bindingsClassName.put("record", record.getClass().getName());

        Iterator<String> scriptContextIter = dsReq.getScriptContext().keySet().iterator();

        while (scriptContextIter.hasNext()) {
            String varName = scriptContextIter.next();

            // The built-in names dsRequest, field and record take precedence. A scriptContext
            // entry with the same name is dropped with a warning.
            if (bindings.containsKey(varName)) {
                log.warn("scriptContext contained a reference with name '" + varName + "'. This collides with a built-in context variable of the same name. Ignoring this custom scriptContext variable - please choose a different name for it", new Exception());
            } else {
                Object obj = dsReq.getScriptContext().get(varName);

                if (obj != null) {
                    bindingsClassName.put(varName, obj.getClass().getName());
                } else {
                    // A null value gets the class name "Object", since no class can be read from
                    // it.
                    bindingsClassName.put(varName, "Object");
                }

                bindings.put(varName, obj);
            }
        }

        DataTypeMap params = new DataTypeMap();
        params.put("engineName", language);
        params.put("imports", imports);
        params.put("script", expression);
        params.put("bindings", bindings);
        params.put("bindingsClassName", bindingsClassName);

        Map<String, Object> result = null;
        try {
            // Do the evaluation in tryCatch block so we don't break the entire flow if the script is broken
            final long startTimeMs = System.currentTimeMillis();
            final IScript script = Scripting.getScript(language);

            script.configure(params);
            result = script.eval();

            // elapsed is written only when evaluation succeeds. On failure the shared context
            // keeps its previous entry.
            context.put("elapsed", System.currentTimeMillis() - startTimeMs);

            // A null map from eval and a missing evalResult entry both yield null.
            if (result == null) return null;
            return result.get("evalResult");
        } catch (Exception e) {
            log.warn("Failed to evaluate fieldValueScript for DataSource '" + this.getName() + "', field '" +
                      field.getName()+ "'. Processing will continue, expect errors " +
                      "in the value of this field.  Error message: " + e.getMessage());
        }
        return null;
    }

    /**
     * Examine all DSFields on a DataSource, looking for configured data translators.
     * <p/>
     * We'll instantiate the custom translation classes and return a Map with an entry for each field
     * that declares a data translator class name.
     *
     * @return Map keyed off fieldName (and native name) with a value of instantiated DataTranslator
     */
    protected Map<String, DataTranslator> getConfiguredTranslators() {
        Map instantiatedTranslators = new HashMap();
        String className = null;
        DSField field = null;
        for (Iterator i = this._getFieldNames().iterator(); i.hasNext();) {
            try {
                field = getField((String)i.next());
                if (field == null) continue;
                className = field.getDataTranslatorClassName();
                if (className != null) {
                    Object translator = Reflection.instantiateClass(className);
                    if (!(translator instanceof DataTranslator)) {
                        log.warn("ERROR: DataSource " + this.getName() + " specifies a translator with class " +
                                 "name " + className + ", but this class is not an instance of " +
                                 "com.belvenix.datasource.DataTranslator.  The default translator will be used for " +
                                 "field '" + field.getName() + "'");
                    } else {
                        // The translator is keyed by both field name and native name. If one
                        // field's native name equals another field's name, the entry stored later
                        // wins.
                        instantiatedTranslators.put(field.getName(), translator);
                        // Also hang this onto the field's native name, just to allow us to minimize branches in logic
                        // when the fieldValueScript/translator is going to be applied.
                        if (field.getNativeName() != null) instantiatedTranslators.put(field.getNativeName(), translator);
                    }
                }
            } catch (Exception e) {
                // A failure for one field is logged, and the remaining fields are still processed.
                log.warn("ERROR: Caught exception when trying to instantiate data translator for DataSource " +
                             this.getName() + ". We were trying to instantiate class " + className +
                             " for field '" + field.getName() + "'", e);
            }
        }

        return instantiatedTranslators;
    }

    /**
     * Subclasses can implement this method to provide a map of native property names to DataSource
     * field names.  Returns null by default.
     *
     * @return Key/value pair of native properties names to ds-server property names.
     */
    public Map native2DSFieldMap() {
        return null;
    }

    /**
     * Returns the operationProperty from the passed DSRequest with the passed name, falling back to the defaultValue
     * if no such property exists.
     * <p/>
     * Knocks on dsRequest to see if the property exists there, and then on the operationBinding.
     *
     * @param dsRequest DSRequest
     * @param name String name of the property we want to look at
     * @param defaultValue Value to return if we can't find a value on dsRequest or operationBinding
     * @return Either the property on dsRequest with passed name, the property on operationBinding with passed name, or
     *         defaultValue (in that precedence)
     */
    public static Object getOperationProperty(DSRequest dsRequest, String name,
                                              Object defaultValue) throws Exception {
        // Precedence is the request, then the operation binding, then defaultValue. A stored null
        // counts as absent, so an explicit null falls through to the next source.
        Object propertyValue = dsRequest.getOperationProperty(name);
        if (propertyValue != null) {
            return propertyValue;
        }

        Map operationBinding = dsRequest.getDataSource().getOperationBinding(dsRequest.getOperationType(), dsRequest.getOperationId());
        if (operationBinding != null) {
            propertyValue = operationBinding.get(name);
            if (propertyValue != null) {
                return propertyValue;
            }
        }

        return defaultValue;
    }

    public Map<String, Object> getRecord(Object data) {
        return getRecord(data, false, false);
    }

    // data - any beanlike object OR a JSONFilter filtering a beanlike object
    public Map<String, Object> getRecord(Object data, boolean bypassDataFilter, boolean dropExtraFields) {
        return getRecord(data, bypassDataFilter, dropExtraFields, null);
    }

    public Map<String, Object> getRecord(Object data, boolean bypassDataFilter,
                                         boolean dropExtraFields, ValidationContext vc)
    {
        IBeanFilter filter = null;
        // The filter is unwrapped here and applied only after the record is built.
        if (data instanceof JSONFilter) {
            filter = ((JSONFilter) data).getBeanFilter();
            data = ((JSONFilter) data).getObj();
        }
        // Only the first element of a list is used. An empty list is treated as null.
        if (data instanceof List) {
            if (((List) data).size() > 0) {
                data = ((List) data).get(0);
            } else {
                data = null;
            }
        }
        Map record = null;
        if (bypassDataFilter) {
            if (data instanceof Map) {
                // A Map is returned as the same object, so later changes to the record affect the
                // caller's data. If getProperties fails, the record stays null.
                record = (Map) data;
            } else {
                try {
                    record = DataTools.getProperties(data);
                } catch (Exception ex) {
                    log.warn("Failed to apply getProperties on data for record", ex);
                }
            }

        } else record = getProperties(data, dropExtraFields, true, vc);
        if (filter != null) {
            try {
                // If filtering fails, the unfiltered record is returned.
                record = filter.filter(record);
            } catch (Exception ex) {
                log.warn("Failed to filter record:" + filter, ex);
            }
        }
        return record;
    }

    /**
     * Obtains the default cache sync strategy from the
     * <code>default.cache.sync.strategy</code> config property.
     *
     * @return System-wide default cache sync strategy name.
     */
    public String getDefaultCacheSyncStrategyName() {
        return config.getString("default.cache.sync.strategy");
    }

    /**
     * Obtains the cache sync strategy name set via the dataSource definition's cacheSyncStrategy attribute.
     *
     * @return DataSource's cache sync strategy name.
     */
    public String getCacheSyncStrategyName() {
        return (String)dsConfig.getString("cacheSyncStrategy");
    }

    /**
     * Obtains the registered cache sync strategy given the name provided, as registered via
     * {@link #registerCacheSyncStrategy(String, CacheSyncStrategy)}.
     *
     * @param strategyName Cache sync strategy name, as registered via {@link #registerCacheSyncStrategy(String, com.belvenix.datasource.cachesync.CacheSyncStrategy)}
     * @return Cache sync strategy.
     */
    public CacheSyncStrategy getCacheSyncStrategy(String strategyName) {
        return registeredCacheSyncStrategies.get(strategyName);
    }

    /**
     * Registers a cache sync strategy with the DataSource.  Registered strategies can then be used via calls
     * to {@link #getCacheSyncStrategy(String)}.
     * <p/>
     * This method will overwrite a strategy if one already exists with <code>name</code>.
     *
     * @param name Name of the strategy.
     * @param strategy Instance of a class extending {@link com.belvenix.datasource.cachesync.CacheSyncStrategy} that will
     *        handle cache synchronization for one or more DataSource transactions.
     */
    public void registerCacheSyncStrategy(String name, CacheSyncStrategy strategy) {
        // A later registration under the same name replaces the earlier one.
        registeredCacheSyncStrategies.put(name,  strategy);
    }


    /**
     * Obtains the default timing for firing cache sync events.  This comes from <code>default.cache.sync.timing</code>
     * set in config.
     *
     * @return Default cache sync timing as a string.
     */
    public String getDefaultCacheSyncTiming() {
        return config.getString("default.cache.sync.timing");
    }

    /**
     * Obtains the timing of cache sync events set via the dataSource definition's cacheSyncTiming attribute.
     *
     * @return Cache sync timing as a string.
     */
    public String getCacheSyncTiming() {
        return (String)dsConfig.getString("cacheSyncTiming");
    }

    // Are there any fields with customSQL or customSelectExpression or autoGenerated that have a value?
    // If they do, we'll need to fetchback, if they don't we won't.
    public boolean hasGeneratedFieldValues(DSRequest dsReq) {
        List<String> outputFields = dsReq.getConsolidatedOutputs();
        Iterator<DSField> i = this.getFields().iterator();
        while (i.hasNext()) {
            DSField field = i.next();
            if ((outputFields != null && !outputFields.contains(field.getName())) ||
                    !(field.getBoolean("customSQL") || field.getBoolean("customSelectExpression") ||
                      field.getBoolean("autoGenerated"))) continue;

            // Any such field on an add means a fetchback is needed
            if (this.isAdd(dsReq.getOperationType())) return true;

            // On update, fetchback if the field has a value in values, or has no value in oldValues
            if (this.isUpdate(dsReq.getOperationType()) &&
                ((dsReq.getValues() != null && dsReq.getValues().get(field.getName()) != null) ||
                 (dsReq.getOldValues() != null && dsReq.getOldValues().get(field.getName()) == null)))
            {
                return true;
            }
        }
        // Other operation types never need a fetchback.
        return false;
    }

}
