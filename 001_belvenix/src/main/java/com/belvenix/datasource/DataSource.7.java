package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.VersionSafeChecker;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.IContextBeanFilter;
import com.belvenix.js.IContextBeanFilterWithNullControl;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorReport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable  {
	private static Logger log = new Logger(DataSource.class.getName());

	
    protected DataTypeMap<String, Object> dsConfig;
    

	// extract a sub-object's properties as a Map, using the JSONFilter's bean filter when one is given
    private Map getSubProperties(Object value, boolean dropExtraFields, boolean dropIgnoredFields,
            ValidationContext validationContext, List recursedList, boolean omitNullMapValues) {
		System.nanoTime();
		Map record = null;
		JSONFilter filter = null;
		IBeanFilter beanFilter = null;
		
        if (value instanceof JSONFilter) {
            filter = (JSONFilter) value;
            value = filter.getObj();
            beanFilter = filter.getBeanFilter();
        }
		
		try {
	        // The null-control filter is checked first so omitNullMapValues reaches filters that
	        // accept it, and without a bean filter the plain property extraction is used.
	        if (beanFilter instanceof IContextBeanFilterWithNullControl) {
	            record = ((IContextBeanFilterWithNullControl) beanFilter).filter(value, validationContext, omitNullMapValues);
	        } else if (beanFilter instanceof IContextBeanFilter) {
	            record = ((IContextBeanFilter) beanFilter).filter(value, validationContext);
	        } else {
	            record = getProperties(value, null, dropExtraFields, dropIgnoredFields, validationContext, recursedList, null, omitNullMapValues);
	        }
		} catch (Exception e) {
			log.warn("Error trying to get sub-object properties", e);
		}
		return record;
	}

	/**
	 * True only for String, Number, Boolean, Date and enum values, and false for null.
	 */
	private boolean isSerializable(Object obj) {	
		return obj instanceof String || 
			   obj instanceof Number ||
			   obj instanceof Boolean ||
			   obj instanceof Date ||
			   VersionSafeChecker.isEnum(obj);
	}


    public ErrorReport validate(Map data, boolean reportMissingRequiredFields) throws Exception {
        return validate(data, reportMissingRequiredFields, null);
    }

    public ErrorReport validate(Map data, boolean reportMissingRequiredFields, ValidationContext context) throws Exception {
        return validate(data, reportMissingRequiredFields, context, false);
    } 

    public ErrorReport validate(Map data, boolean reportMissingRequiredFields, ValidationContext context, boolean mergeValidatedValues)
            throws Exception {
        boolean localContext = false;
        if (context == null) { 
            context = new ValidationContext();
            localContext = true;
        }
        // Validation checks properties only when missing required fields are not to be reported,
        // so absent required fields then raise no error.
        context.setPropertiesOnly(!reportMissingRequiredFields);
        Map validated = (Map) toRecords(data, context);
        
        if(mergeValidatedValues){
            // merge validated values back into the data, skipping nulls
            DataTools.mapMergeNonNull(validated, data);
        }
            
        // Only a context created here is freed, and a caller-supplied context is left for the
        // caller to free.
        if (localContext) context.freeResources();
            
        Map errors = context.getErrors();
        // Only the first ErrorReport in the context's error map is returned, or null when the
        // context collected no errors at all.
        return errors == null ? null : (ErrorReport) errors.values().toArray()[0];
        
    }

    /**
     * Returns the given report unchanged, without looking at the data.
     */
    @Deprecated
    public ErrorReport validate(Map data, ErrorReport errors) throws Exception {
        return errors;
    }

    public ErrorReport validateRecord(Map data, ErrorReport errors, ValidationContext context) throws Exception {
        return errors;
    }
    
    // returns a DSResponse carrying the validation errors, or null if the request is valid
    public DSResponse validateDSRequest(DSRequest dsRequest) throws Exception {
        // already validated: nothing to do
        if (dsRequest.getValidated()) {
            return null;
        }
       
       boolean isAuditDataSource = isAuditDataSource();
       // Audit DataSources skip validation unless datasource.validateAuditDS is true (default
       // false), but their values are still passed through schemaDrivenSafeDeepClone.
       if(isAuditDataSource && !config.getBoolean("datasource.validateAuditDS", false)) {
           // skip validation for internal Audit datasources
           dsRequest.setValues(schemaDrivenSafeDeepClone(dsRequest.getValueSets()));
           dsRequest.setValidated(true);
           return null;
       }
           
       
        List errors = validateDSRequest(this, dsRequest);
        if (errors != null) {
            Logger.validation.info("Validation error: "
                    + DataTools.prettyPrint(errors));
            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setStatus(-4);
            dsResponse.setErrors(errors);
            return dsResponse;
        }
        // Marking the request validated makes any later call return null at once.
        dsRequest.setValidated(true);
        return null;
    }
    
    
    /**
     * This base class returns the same object, so the caller's values are shared rather than
     * copied.
     */
    public Object schemaDrivenSafeDeepClone(Object src) throws Exception {
        log.warn("This DataSource does not support schema-driven clone - returning the original");
        return src;
    }

    public static List validateDSRequest(DataSource dataSource, DSRequest dsRequest) throws Exception {
        String operationType = dsRequest.getOperationType();

        // A remove is never validated, even though it modifies data, while a "validate" operation
        // is.
        if (!isRemove(operationType) && (isModificationOperation(operationType)
                                      || "validate".equals(operationType))) {
               

            ValidationContext context = new ValidationContext();
            if ("partial".equals(dsRequest.getValidationMode()))
                context.setPropertiesOnly(true);
            
            context.setRPCManager(dsRequest.getRPCManager());
            context.setRequestContext(dsRequest.getRequestContext());
            
            // An update always validates properties only, whatever validationMode says, so
            // required fields left out of the request are not reported.
            if(dsRequest.getOperationType().equals("update")) {
                context.setPropertiesOnly();
            }
            
            context.setDSRequest(dsRequest);
            dsRequest.setValidatedValues(dataSource.toRecords(dsRequest.getValueSets(), context));
            // The context is freed straight after conversion, and its errors are read afterwards.
            context.freeResources();
            if (log.isDebugEnabled())
                log.debug("post-validation valueSet: " + DataTools.prettyPrint(dsRequest.getValueSets()));
            Map errors = context.getErrors();
            if (errors != null) {
                // convert errors to implied form for reporting to the client
                errors = ErrorReport.toImpliedForm(errors);

                // The implied-form error map is wrapped in a one-element list.
                List errorList = new ArrayList();
                errorList.add(errors);
                return errorList;
            }
        }
        return null;
    }

    public Map validateOperationBinding(DSRequest dsRequest, Map operationBinding) throws Exception {
        return operationBinding;
    }


    public DSResponse executeFetch(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeRemove(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeAdd(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeReplace(DSRequest req) throws Exception {
        return notSupported(req);
    }


    public DSResponse executeDownload(DSRequest req) throws Exception {
        return notSupported(req);
    }


    public DSResponse executeCustom(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeClientExport(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeStoreTestData(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeGetTestData(DSRequest req) throws Exception {
        return notSupported(req);
    }

    public DSResponse executeLoadDS(DSRequest req) throws Exception {
        // return this DataSource's name and config as a single record
        Map result = new HashMap();
        result.put("dsName", this.getName());

        result.put("dsData", JSTranslater.instance().toJS(this.getConfig()));

        DSResponse dsResponse = new DSResponse(this);
        // The result record holds dsName and dsData rather than this DataSource's fields, so data
        // filtering is bypassed.
        dsResponse.setBypassDataFilter(true);
        List list = new ArrayList();
        list.add(result);
        dsResponse.setData(list);

        return dsResponse;
    }


    /**
     * Every execute method without an override ends here and throws instead of returning a
     * response.
     */
    protected DSResponse notSupported(DSRequest req) throws Exception {
        // The operation type comes from the request, so it is HTML-escaped before it goes into the
        // message.
        throw new OperationNotSupportedException("Operation type '" + DataTools.escapeHTML(req
                .getOperationType()) + "' not supported by this DataSource (" + getName() + ")");
    }

    /**
     * True only when neither serviceNamespace nor constructor is set and dataProtocol is absent or
     * "iscServer".
     */
    public boolean usesSCServerProtocol() {
        Object serviceNamespace = dsConfig.get("serviceNamespace");
        Object constructor = dsConfig.get("constructor");

        Object dataProtocol = dsConfig.get("dataProtocol");

        boolean result = serviceNamespace == null && constructor == null &&
            (dataProtocol == null || dataProtocol.equals("iscServer"));
        return result;
    }

}
