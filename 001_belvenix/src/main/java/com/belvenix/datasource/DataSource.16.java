package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.IContextBeanFilter;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.CompiledScript;

public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {
	
	private static Logger log = new Logger(DataSource.class.getName());
	
	protected DataTypeMap<String, Object> dsConfig;
	protected Map<String, CompiledScript> compiledScripts = new HashMap<String, CompiledScript>();
	
	public boolean requestIsMissingRequiredValues(DSRequest dsReq) {
    	List<String> outputFields = dsReq.getConsolidatedOutputs();

    	// check for values for required fields
    	for (Iterator<DSField> i = getFields().iterator(); i.hasNext();) {
    		DSField field = i.next();
    		// A null output list means every field is checked.
    		if (outputFields == null || outputFields.contains(field.getName())) {
    			if (field.isRequired()) {
    				// A required field counts as present if either the new value or the old value
    				// is non-null. An update that leaves a required field out therefore passes
    				// when the old values carry it.
    				if (dsReq.getValues() == null || dsReq.getValues().get(field.getName()) == null) {
                        if(dsReq.getOldValues() == null || dsReq.getOldValues().get(field.getName()) == null) {
    					    return true;
                        }
    				}
    			}
    		}
    	}
    	
    	return false;
    	
    }
    
    /**
     * Returns true only when every value set differs from its matching old value set. One
     * unchanged set, a null set, or a count mismatch between value sets and old value sets gives
     * false.
     */
    public boolean requestHasUsableOldValues(DSRequest dsReq) {
        List<Map> values = dsReq.getValueSets();
        List<Map> criteria = dsReq.getCriteriaSets();
        List<Map> oldValues = dsReq.getOldValueSets();

        if (values.size() != oldValues.size()) {
            return false;
        }
        
        for(int i = 0; i < values.size(); i++) {
            // Criteria are read by the same index, so the criteria list must be at least as long
            // as the value sets.
            Map v = values.get(i), c = criteria.get(i), ov = oldValues.get(i);

            if(v == null || ov == null) {
                return false;
            }
        
            // merge the criteria into the values being compared
            if(c != null) {
                // The merge goes into a copy so the request's own value map is left unchanged.
                v = new HashMap<String, Object>(v);
                v.putAll(c);
            }
            // include the values of fields dropped from the request
            Map dropped = dsReq.getDroppedFieldValues(i);
            if (dropped != null) {
                // Copied again so dropped values never land in the request's own map or its
                // criteria.
                v = new HashMap<String, Object>(v);
                v.putAll(dropped);
            }

            boolean diff = false;
            int missingOVs = 0;
            for (Iterator<String> iter = v.keySet().iterator(); iter.hasNext(); ) {
                String key = iter.next();
                Object vObj = v.get(key);
                Object ovObj = ov.get(key);
                // This is counted before the null checks, so a key absent from the old values adds
                // to missingOVs even when its new value is null.
                if (!ov.containsKey(key)) {
                    missingOVs++;
                }
                if (vObj == null && ovObj == null) {  // both null counts as equal
                    continue;
                }
                
                if(vObj == null || ovObj == null) {
                    diff = true;
                    break;
                }
    
                // Values match if equals() holds or their toString() forms agree, so an Integer 5
                // and the String "5" count as unchanged.
                if(!vObj.equals(ovObj) && !vObj.toString().equals(ovObj.toString())) {
                    diff = true;
                    break;
                }
            }
    
            if(!diff && v.keySet().size() + missingOVs < ov.keySet().size()) {
                // the old values hold keys that the values lack, so they differ
                diff = true;
            }
            
            if(!diff) {
                return false;
            }
        }
        
        return true;
    }
    
    /** 
     * Checks whether the response values lack a value for a required field among the request's outputs
     * (all fields if no outputs are specified).
    */
    public boolean responseValuesMissingRequiredValue(DSRequest dsReq, Map responseValues) {
        List<String> outputFields = dsReq.getConsolidatedOutputs();
        // check for values for required fields
        for (Iterator<DSField> i = getFields().iterator(); i.hasNext();) {
            DSField field = i.next();
            if (outputFields == null || outputFields.contains(field.getName())) {
                // responseValues must not be null. Only a non-null value for a required output
                // field satisfies the check.
                if (field.isRequired() && responseValues.get(field.getName()) == null) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Should external cache sync resulting from this request be deferred?
     *  
     * @param request
     * @return <code>true</code> by default
     * @throws Exception
     */
    public boolean shouldDeferCacheSync(DSRequest request) throws Exception {
        return true;
    }
    
    /**
     * Should the cache sync timing be switched automatically? Returns <code>false</code> by default.
     */
    public boolean shouldAutoSwitchCacheSyncTiming() {
    	return false;
    }
    
    /**
     * Decide whether this update request will require child updates.
     * 
     * @param dsReq
     * @return does the request require child updates? <code>false</code> by default
     */
    public boolean requestRequiresChildUpdates(DSRequest dsReq) throws Exception {
    	return false;
    }
    
    public void applyEarlyResponseTransformations(DSRequest dsRequest, DSResponse dsResponse, Map transformContext) throws Exception {}
    
    /** 
     * Returns a previously cached compiled script, or null if none is cached under the key.
     * 
     * @param scriptCacheKey cache key which should be unique for each script
     */
    public javax.script.CompiledScript getCompiledScript(String scriptCacheKey) {
        return compiledScripts.get(scriptCacheKey);
    }
    
    /**
     * Caches a compiled script for future use in an internal cache.
     * 
     * @param scriptCacheKey the key for accessing the script
     * @param script the previously compiled code which is to be cached
     */
    public void cacheCompiledScript(String scriptCacheKey, javax.script.CompiledScript script) {
        // A second script cached under the same key replaces the first.
        compiledScripts.put(scriptCacheKey, script);
    }
    
	/** 
	 * Returns the schema name from this DataSource's configuration.
	 * @return the schema name
	 */
	public String getSchemaName() {
		return getSchemaName(dsConfig);
	}
	/** 
	 * Returns the schema name from the given configuration
	 * @param theConfig the given DataSource configuration
	 * @return String the schema name, null by default
	 */
	public String getSchemaName(Map theConfig) {
		return null;
	}
	
	public Map getSequences() {
		return null;
	}
	
	public String getDefaultSubqueryOutputFieldName(DSRequest req) {
		// A query output on the request overrides the DataSource default. A null request is
		// allowed.
		if (req != null && req.getQueryOutput() != null) {
			return req.getQueryOutput();
		}
		return getDefaultSubqueryOutputFieldName();
	}
    
    public String getDefaultSubqueryOutputFieldName(){
        // The primary key comes first, then the first integer or float field, then the first
        // field. The result is null when the DataSource has no fields.
        if (getPrimaryKey() != null) {
        	return getPrimaryKey();
        }
        // try numeric fields, else fall back to the first field
        String firstField = null;
        for (String fieldName : _getFieldNames()) {
        	if (firstField == null) 
        		firstField = fieldName;
        	
        	DSField field = getField(fieldName);
        	// Every name from _getFieldNames must resolve through getField, or field.getType()
        	// throws.
        	String type = getSimpleBaseType(field.getType());
        	if ("integer".equals(type) || "float".equals(type))
        		return fieldName;
        }
        return firstField;
    }
    
    public List convertToRecordFormat(Object data) {
		return convertToRecordFormat(data, null);
	}
    
    public List convertToRecordFormat(Object data, ValidationContext vc) {
        boolean freeVC = false;
        if(vc == null) {
            freeVC = true;
            vc = new ValidationContext();
        }
        
        List target = new ArrayList();
        try {
            IBeanFilter filter = null;
            // The JSONFilter is unwrapped first so its bean filter applies to each record of the
            // wrapped object.
            if (data instanceof JSONFilter) {
                filter = ((JSONFilter)data).getBeanFilter();
                data = ((JSONFilter)data).getObj();
            }
            
            List source;
            if(data instanceof List) {
                // A List is used as given, not copied. Other Collections are copied, a single
                // object becomes a one-element list, and null gives an empty result.
                source = (List) data;
            } else {
                // wrap other data in a list
                source = new ArrayList();
                if(data instanceof Collection) {
                    source.addAll((Collection)data);
                } else if(data != null) {
                    source.add(data);
                }
            }
            
            for(Iterator i = source.iterator(); i.hasNext();) {
                Object object = i.next();
                
                Map properties;
                
                // Maps pass through as they are. Other objects are turned into property maps using
                // the validation context.
                if(object instanceof Map) {
                    properties = (Map) object;
                } else {
                    properties = getProperties(object, true, true, vc);
                }
                
                if(filter != null) {
                    try {
                        if(filter instanceof IContextBeanFilter) {
                            target.add(((IContextBeanFilter)filter).filter(properties, vc));
                        } else {
                            target.add(filter.filter(properties));
                        }
                    } catch(Exception ex) {
                        log.warn("Failed to filter record:'" + properties + "'. Skipping.", ex);
                    }
                } else {
                    target.add(properties);
                }
            }
        } finally {
            // Only a context created here is freed. A caller-supplied context stays the caller's
            // to free.
            if(freeVC) {
                vc.freeResources();
            }
        }
        
        return target;
    }
	
    /**
     * Can this DataSource apply aggregation itself?
     * 
     * @return <code>false</code> by default
     * 
     * @see #shouldApplyManualAggregation()
     */
    public boolean supportsAggregationInherently() {
    	return false;
    }
	
    /**
     * Should manual aggregation be applied?
     * <p>
     * Never when supportsAggregationInherently() returns <code>true</code>. Otherwise the DataSource's
     * <em>suppressManualAggregation</em> setting decides if present, else the
     * <em>datasource.suppress.manual.aggregation</em> configuration property.
     * 
     * @see #supportsAggregationInherently()
     */
    public boolean shouldApplyManualAggregation() {
    	if (supportsAggregationInherently())
    		return false;
    	// The Boolean is checked for null before it is negated, since unboxing a null would throw.
    	if (getConfig().getBoolean("suppressManualAggregation") != null) {
    		return !getConfig().getBoolean("suppressManualAggregation");
    	}
    	// With neither setting present, the property defaults to false and manual aggregation is
    	// applied.
    	return !config.getBoolean("datasource.suppress.manual.aggregation", false);
    }
    
    public String getSQLPaging(DSRequest req, Map operationBinding) {
    	return null;
    }
    
    /**
     * Should a sort be forced for this request? Returns <code>false</code> by default.
     */
    protected boolean shouldForceSort(DSRequest req) {
    	return false;
    }
    

	public String getDBType() throws Exception {
		return null;
	}
	/**
	 * Stub method called at the start of a DSRequest processing chain.
	 * 
	 * @param dsRequest
	 */
	public void dsRequestStarted(DSRequest dsRequest) {
		
	}

	/**
	 * @param fieldName
	 * @return <code>true</code> for a 1:many relation field
	 */
	public boolean is1ManyRelationField(String fieldName) {
    	DSField field = getField(fieldName);
        // An unknown field name gives false rather than an error.
        if(field != null) {
    		return field.is1ManyRelation();
    	}
    	
    	return false;
	}
	/**
	 * @param fieldName
	 * @return <code>true</code> for a many:many relation field
	 */
	public boolean isManyManyRelationField(String fieldName) {
    	DSField field = getField(fieldName);
        if(field != null) {
    		return field.isManyManyRelation();
    	}
    	
    	return false;
	}

	public boolean isRelationField(String fieldName) {
		return is1ManyRelationField(fieldName) || isManyManyRelationField(fieldName);
	}

	public List<DSField> get1ManyRelationFields() {
		List<DSField> list = new ArrayList<DSField>();
    	Iterator<DSField> i = getFields().iterator();
        while(i.hasNext()) {
            DSField field = i.next();
        	if (field.is1ManyRelation()) {
        		list.add(field);
        	}
        }
        return list;
	}

	public List<DSField> getManyManyRelationFields() {
		List<DSField> list = new ArrayList<DSField>();
    	Iterator<DSField> i = getFields().iterator();
        while(i.hasNext()) {
            DSField field = i.next();
        	if (field.isManyManyRelation()) {
        		list.add(field);
        	}
        }
        return list;
	}

	public List<DSField> getRelationFields() {
		List<DSField> all = get1ManyRelationFields();
		// get1ManyRelationFields builds a new list on each call, so appending to it here changes
		// no other list.
		all.addAll(getManyManyRelationFields());
		return all;
	}

	public boolean has1ManyRelationFields() {
		// Each of these checks rebuilds the relation lists by walking all fields.
		return get1ManyRelationFields().size() > 0;
	}

	public boolean hasManyManyRelationFields() {
		return getManyManyRelationFields().size() > 0;
	}

	public boolean hasRelationFields() {
		return getRelationFields().size() > 0;
	}

	public String getRelatedDSName(String fieldName) {
		return getRelatedDSName(getField(fieldName));
	}
	
	public String getRelatedDSName(DSField field) {
		String relatedDSName = null;
    	// Gives null for an unknown field or a field that is not a relation.
    	if (field != null && field.isRelation()) {
    		relatedDSName = field.getRelatedDSName();
    	}
		return relatedDSName;
	}
	
	public String getJoinDSName(String fieldName) {
		return getJoinDSName(getField(fieldName));
	}
	
	public String getJoinDSName(DSField field) {
		String joinDSName = null;
    	// Only many:many relation fields have a join DataSource. Any other field, or an unknown
    	// name, gives null.
    	if (field != null && field.isManyManyRelation()) {
    		joinDSName = field.getJoinDSName();
    	}
		return joinDSName;
	}

	public boolean isSQLDataSource() {
		return false;
	}

	private static class ConfigLogger {
		
		
	}
	
	static class DataSourcePropertiesMap extends LinkedHashMap  {
	    
	}

	public static class DisplayFieldProperties {
		
		public String fieldName;
		public String displayFieldName;
		public String fkDataSourceName;
		public String fkFieldName;
		public String foreignDisplayFieldDataSourceName;
		public String foreignDisplayFieldName;
		public String batchUploadOperationId;
		public boolean batchUploadCaseSensitive = false;
	}
	
	public enum DSInheritanceMode {
		FULL, NONE;
		
		public String toString() {
            // Prints as "full" or "none".
            return name().toLowerCase();
        }
	}

}
