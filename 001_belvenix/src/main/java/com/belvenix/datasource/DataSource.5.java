package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.JXPathContextObjectFactory;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPropertyPointer;

public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {
	
    private static Logger log = new Logger(DataSource.class.getName());

    
	protected DataTypeMap<String, Object> dsConfig;
    protected Map<String, RelationFieldInfo> relationFields;
    
    protected DataSource auditDS = null;

    /**
     * Apply the multiple-field transforms to a response when no request is available.
     * 
     * @param res The DSResponse to transform.
     */
    public void transformMultipleFields(DSResponse res) {
        // No request is available, so null is passed in its place.
        transformMultipleFields(res, null);
    }

    public DSResponse execute(DSRequest req) throws Exception {
		// Registered first, before validation, so every return path below has this DataSource
		// registered for freeing resources.
		req.registerFreeResourcesHandler(this);
	
        String operationType = req.getOperationType();

        // validate request if this is not a custom operation
		if (!isCustom(operationType)) {
			DSResponse validationFailure = validateDSRequest(req);
			if (validationFailure != null) {
				return validationFailure;
			}
		}

		// Marked as started only once validation has passed; a validation failure returns with
		// this unset.
		req.setRequestStarted(true);
		
        DSResponse res = null;

        req.recordTimingData("transformMultipleFields processing", DSRequest.TimingLogType.START);
		// Request transforms run before full-text search and before dispatch, so every operation
		// type sees the transformed values.
		transformMultipleFields(req);
		req.recordTimingData("transformMultipleFields processing", DSRequest.TimingLogType.END);
        
		FullTextSearchHandler ftsHandler = null;
		// Full-text search applies only to fetches on a BasicDataSource with it enabled. A failure
		// is logged and rethrown, and the end timing is recorded either way.
		if(isFetch(operationType) && this instanceof BasicDataSource &&
				((BasicDataSource)this).isFullTextSearchEnabled()) {
			req.recordTimingData("Full Text Search processing", DSRequest.TimingLogType.START);	
			ftsHandler = new FullTextSearchHandler((BasicDataSource)this, req);
			req.setFTSHandler(ftsHandler);
			try {
				ftsHandler.process();
			} catch(Exception e) {
				log.error("FTS processing failed", e);
				throw e;
			} finally {
				req.recordTimingData("Full Text Search processing", DSRequest.TimingLogType.END);	
			}
		}
		
        
        if (isFetch(operationType)) {
            
            DataSource ds = req.getDataSource();
            
            try {
                res = executeFetch(req);
                String s = res.getDataSource()!=null ? res.getDataSource().getName() : "null";
            } catch(Exception ex) {
                BasicDataSource bds = (BasicDataSource)ds;
                // Recovery applies only to DataSources with an audit mapping. Any other fetch
                // failure is rethrown unchanged.
                if(BasicDataSource.auditGenerator != null && BasicDataSource.auditGenerator.hasMappingFor(getID())) {
                    // If the table can be queried, storage is not missing, so the original error
                    // stands.
                    if(bds.canQueryTable()) {
                        //problem was not related to missing storage, re-throw the error
                        throw ex;
                    } else {
                        if(!bds.isAutoCreateAuditTableActive()) {
                            log.warn("There was an error fetching data. Cannot create underlying audit storage as it is disabled for " + ds.getName() + " DataSource.");
                            throw ex;
                        } else {
                        
                            log.debug("There was an issue fetching data - possibly missing storage. Trying to auto-generate the underlying audit storage for " + ds.getName());
                            // Create the missing audit storage and retry the fetch once. A second
                            // failure propagates to the caller.
                            ds.createStorage(false);
                            
                            res = executeFetch(req);
                        }
                        
                    }
                } else {
                    throw ex;
                }
            }
            
            
			// Concatenated fetches skip the response transform here.
			if (res != null && !Boolean.TRUE.equals(req.getAttribute("_isConcatFetch")) ) {
                transformMultipleFields(res, req);
			}
	
			// Merge in the request's merge data if it hasn't been applied yet
			if (res != null && !req.isMergeDataApplied() && req.getMergeData() != null) {
				req.mergeNow(res);
			}
		
        } else if (isAdd(operationType)) {
		
			res = executeAdd(req);
			
        } else if (isRemove(operationType)) {
        	
        	// Capture the stored record before the remove runs, since afterwards it is gone.
        	// executePostUpdateDataSourceOperations reads this back as the last values for the
        	// audit.
        	req.setAttribute("_previousValues",getUpdateAuditLastValues(req));

			res = executeRemove(req);
			
        } else if (isUpdate(operationType)) {

        	
        	// Capture the stored values before the update overwrites them. They become the last
        	// values for change detection and auditing.
        	req.setAttribute("_previousValues", getUpdateAuditLastValues(req));
        	
			res = executeUpdate(req);
			
        } else if (operationType.equals("replace")) {
			
			res = executeReplace(req);
			
        } else if (operationType.equals("loadSchema")) {
			
			res = executeLoadDS(req);
			
        } else if (isDownload(operationType)) {
			
			res = executeDownload(req);
			
        } else if (operationType.equals("validate")) {
			
			// Validation already ran above, so a "validate" operation that gets here has passed.
			res = new DSResponse(this);
			res.setSuccess();
			
        } else if (operationType.equals("clientExport")) {
			
			res = executeClientExport(req);
			
        } else if(isFileSource(operationType)) {
            
            res = executeFileSource(req);
            
        } else if (operationType.equals("storeTestData")) {
			
			res = executeStoreTestData(req);
			
        } else if (operationType.equals("getTestData")) {
			
			res = executeGetTestData(req);
			
        } else {
			
			// Any operation type not matched above is handled as a custom operation.
			res = executeCustom(req);
        }  
		if (res != null) {
	        // Marks responses that passed through this method.
	        res.setParameter("_cameThruDsExecute", true);
        }
		return res;
	}

    /**
     * Execute datasource level operations post an update on the requested datasource.
     * These include child updates with an optional refetch, write transforms,
     * auditing the operation and data changed notifications.
     * 
     * @param req the targeted request on this datasource
     * @param resp the outcome of the targeted request
     */
    public void executePostUpdateDataSourceOperations(DSRequest req, DSResponse resp) throws Exception {
        // previous values captured before the update was executed
        Map lastValues = (Map)req.getAttribute("_previousValues");

        // perform and process child updates if applicable
        if(requestRequiresChildUpdates(req)) {
            
        	performChildUpdates(req, resp);
        	
        	// refetch the record through the "refetch" cache sync strategy
        	if(childUpdatesRequireRefetch(req)) {
        		// For adds, copy the new record's primary key values onto the request values so
        		// the refetch can find the record. Keys missing from the response record are left
        		// as they were.
        		if (isAdd(req.getOperationType())) {
        			// copy the primary key values of the added record onto the request values
	        		Map dataRecord = resp.getDataMap();
	        		List<String> keys = getPrimaryKeys();
		        	for (int i = 0; i < keys.size(); i++) {
		        		String key = keys.get(i);
		        		if (dataRecord.containsKey(key)) {
		        			req.getValues().put(key, dataRecord.get(key));
		        		}	        		
		        	}
        		}
        		// The refetch runs only after the child updates, so the refetched record reflects
        		// them.
        		getCacheSyncStrategy("refetch").applyCacheSyncStrategy(req, resp);
        	}
            
        }
        
        // apply any write transforms to the response
        transformMultipleFields(resp, req);
        
        // process auditing if required
        makeAuditIfRequired(req, resp, lastValues);
        
        // send off notifications that data has changed if configured
        dataChangedNotify(req, resp);
    }
    
    /**
     * This method is intended to be overridden for DataSources which support
     * child-updates. The base implementation only logs that it is not supported.
     * 
     * @param req Original request made by the user.
     * @param res The response to the original DSRequest.
     */
    protected void performChildUpdates(DSRequest req, DSResponse res) throws Exception {
    	log.debug("DataSource '"+ getName() +"': Base DataSource implementation "+ 
    		"does not support performChildUpdates()");
    }
    
    /**
     * If DataSource performs child updates this method should be overridden to 
     * provide information on whether a requested child update leads to a refetch
     * being required on the requested table or not. 
     * 
     * @param req Original request made by the user.
     */
    protected boolean childUpdatesRequireRefetch(DSRequest req) {
    	return false;
    }
    
    /**
     * If configured, send off a notification that DataSource data has changed.
     * 
     * @param req Request made by the user.
     * @param res Result to the request made by the user.
     */
    private DSResponse dataChangedNotify(DSRequest req, DSResponse res) {
    	// Only successful operations send a change notification.
    	if (!res.statusIsSuccess()) { 
    		return null;
    	}
	    try {
	    	boolean dataChangedNotify = dsConfig.getBoolean("realtimeUpdates", false);
	    	String notifyDataSource = "DataSourceDataChanged";
	    	DataTypeMap serverConfig = getConfig(); 
	    	if (serverConfig != null) {
	    		// Server config overrides both the notification target DataSource and the
	    		// DataSource's realtimeUpdates setting.
	    		notifyDataSource = serverConfig.getString("dataChangedDataSource", notifyDataSource);
	        	dataChangedNotify = serverConfig.getBoolean("dataChangedNotify", dataChangedNotify);
	    	}
	    	if (!dataChangedNotify) { 
	    		return null;
	    	}
	        
	    	// Request values and response record are combined into one map that is sent as the
	    	// notification data. It is wrapped in a list if single.
	    	Map data = DataTools.cascadeMaps(req.getValues(), res.getRecord(), new HashMap());
    		
	        // Build a notification and fire it off
		    Map notifyRecord = DataTools.buildMap(
		    		"dataSourceName", req.getDataSourceName(),
		    		"operationType", req.getOperationType(),
		    		"operationId", req.getOperationId(),
		    		"userId", req.getUserId(),
		    		"timestamp", req.getCurrentDate(),
		    		"threadIgnored", Logger.threadIgnored(),
		    		"data", DataTools.makeListIfSingle(data) );
	    	// The notification is sent as an "add" on the notification DataSource.
	    	return new DSRequest(notifyDataSource, "add").setValues(notifyRecord).execute();
	    } catch (Exception e) {
	    	// A failed notification is logged, not thrown, so it never fails the operation that
	    	// triggered it.
	    	log.error("Failed to send dataChanged notification", e);
	    }
	    return null;
    }
    
    /**
     * Overload for callers that have no previous record values.
     */
    private DSResponse makeAuditIfRequired(DSRequest req, DSResponse res) throws Exception {
    	
    	return makeAuditIfRequired(req, res, null);
    	
    }
    
    /**
     * Determines whether a given auditable datasource should have it's operation
     * audited in a generic sense; context specific processing such as whether to use
     * the auditNeverField optimization, whether any content has changed in binary 
     * update audits, or whether any content has changed at all in "change" audits,
     * etc must be done elsewhere.
     * 
     * @param req request to perform audit modified on
     * @return boolean indicating whether to process the audit or not.
     * @throws Exception 
     */
	public boolean shouldAuditRequest(DSRequest req) throws Exception {
	
		// The audit flag is read from the request's DataSource.
		BasicDataSource ds = (BasicDataSource)req.getDataSource();
	
		// bail if non-auditable
		if (!ds.getConfig().getBoolean("audit", false)) {
			return false;
		}
		
		// bail if auditing turned off
		if(req.isAuditSkipped()) {
			log.debug("Skipping auditing process. Auditing disabled in the request or operationBinding.");
			return false;
		}
		
		return true;
	}
    
    /**
     * Write to the audit table if required, and return the DSResponse if successful.
     * This implies that the original request was successful and that a record was
     * written to the audit table successfully.
     * 
     * @param req DSRequest for which to make the audit
     * @param res DSResponse resulting from the request
     * @param lastValues previous values of the record, or null
     * @return DSResponse generated for the audit record insert, if one was performed
     * @throws Exception if writing the audit record fails
     */
    private DSResponse makeAuditIfRequired(DSRequest req, DSResponse res, Map lastValues) throws Exception {
        
        // Error responses, and a null response, are never audited.
        if (res!=null && !res.statusIsError()) {
        	
        	// bail if we shouldn't be auditing the request based on general auditing factors
        	if(!shouldAuditRequest(req)) {
        		return null;
        	}
        	
            BasicDataSource ds = (BasicDataSource)req.getDataSource();
            
            // An add carrying more than one valueSet is audited as a batch through
            // writeMultiAudits. This needs the sql.multi.insert.allowAudit flag, which defaults to
            // off.
            if (req.getValueSets() != null && req.getValueSets().size() > 1 && "add".equals(req.getOperationType())) {
		        boolean allowAudit = config.getBoolean("sql.multi.insert.allowAudit", false);
		        if (!allowAudit) {
		        	log.debug("Skipping auditing process because multiple valueSets were provided for an 'add' request, but the "+
					"'sql.multi.insert.allowAudit' flag was not set");
		        	return null;
		        }
		        Map sequences = getSequences();
		        // Any sequence field rules out batch auditing, even when the flag is on.
		        if (sequences != null && sequences.keySet().size() > 0) {
		        	log.debug("writeMultiAudits() called for dataSource '"+ getID() +"', but the dataSource has "+
		        		"at least one sequence field.  We cannot write multi-audit records for dataSources with "+
		        		"sequence fields - bailing");
		        	return null;
		        }
		        
		        ds.writeMultiAudits(res.getDataList(), req);
		        return res;
		        
            } else if (res.getAffectedRows() > 1) {
            	
	            log.debug("Skipping auditing process because multiple records were affected by request");
            	return null;
	            
            } else {
            	
                // try to write to the table if possible
                DataSource auditDS = ds.getAuditDataSource(req);
                if (auditDS==null) return null;
                
                DSRequest audit = new DSRequest();
                Map values = new HashMap<>();
                
                // A removed record no longer exists in the response, so its audit values come only
                // from the values captured before the remove. If none were captured the audit
                // record starts empty.
                if("remove".equals(req.getOperationType())){
                	if(lastValues != null) values.putAll(lastValues);
                	
                	
                	
                }else if ("jpa".equals(ds.getType())) {
                    // read the values from the response data via getProperties
                    log.warn("DataSource is JPA, using getProperties to retrieve values from the response");
                    values = ds.getProperties(res.getData());
                } else if(res.getDataMap() != null) {
                	// Later putAll calls overwrite earlier ones, so precedence is response record,
                	// then request values, then previous values. For example, previous name "A",
                	// request "B" and response "B2" give "B2" in the audit.
                	if(lastValues != null) values.putAll(lastValues);
                	values.putAll(req.getValues());
                	values.putAll(res.getDataMap());
                	//Make sure binary fields aren't in consumed state from previous read
                	Iterator i = values.keySet().iterator();
                	while(i.hasNext()){
                		Object val = i.next();
                		// Binary values may already have been read once. Resetting lets the audit
                		// write read the bytes from the start.
                		if(values.get(val) instanceof ByteArrayInputStream){
                    		((ByteArrayInputStream) values.get(val)).reset();
                		}
                	}
                } else {
                	log.warn("When saving the audit record, getDataMap() returned null for DataSource " + ds.getID());
                }
                
                // Old values are passed along so the audit record can draw on them as well.
                values = ds.getAuditRecord(req, values, req.getOldValues());
                
                audit.setValues(values);
                audit.setOldValues(req.getOldValues());
                
                // set the request DataSource and operation type on the audit request
                audit.setDataSource(auditDS);
                // Every audit, whatever the original operation, is written as an add on the audit
                // DataSource.
                audit.setOperationType("add");
                // ensure that the RPCManager is the same object
                audit.setRPCManager(req.getRPCManager());
                
                // Audit writes skip cache sync unless audit.skipCacheSync is set to false.
                if (config.getBoolean("audit.skipCacheSync", true)) {
                    // Set the 'skip cache sync' flag if it is enabled in config
                    audit.setSkipCacheSync(true);
                }
                
                DSResponse resp = null;
                Exception auditWriteException = null;
                // Hold the exception rather than throwing it, because a rebuilt audit table may
                // let the retry succeed.
                try {
                    resp = audit.execute();
                } catch (Exception ex) {
                    // We'll use this later
                    auditWriteException = ex;
                }
                
                if (resp==null || resp.statusIsError()) {
                    // audit write failed
                    if (!auditDS.canQueryTable() && ds.isAutoCreateAuditTableActive()) {
                        // audit table sounds like it might be missing, try to rebuild 
                        // the table from the existing audit DataSource
                        log.debug("Audit table missing, attempting to rebuild");
                        auditDS.createStorage(false);
                        
                        // Retry the write to the audit datasource
                        try {
                            resp = audit.execute();
                        } catch (Exception ex) {
                            String message = "Unable to write to audit DS: " + auditDS.getID();
                            // When the first attempt returned an error response instead of
                            // throwing, a generic exception is created. Otherwise the first
                            // attempt's exception is thrown, not the retry's.
                            if (auditWriteException == null) {
                            	auditWriteException = new Exception(message);
                            }
                            log.error(message, auditWriteException);
                            throw auditWriteException;
                        }
                    }
                    if (resp==null || resp.statusIsError()) {
                        String message = "Unable to write to audit DS: " + auditDS.getID();
                        if (auditWriteException == null) {
                        	auditWriteException = new Exception(message);
                        }
                        log.error(message, auditWriteException);
                        throw auditWriteException;
                    }
                }
                return resp;
            }
        }
        return null;        
    }
    
    /**
     * If the request should not be audited, return null. Otherwise return the
     * request's old values when they are present, secureChange is off and no
     * binary fields need their stored value; else fetch the current record.
     * 
     * @param req request to perform update on
     * @return Map of field names to values or null if no values can be found
     */
    private Map getUpdateAuditLastValues(DSRequest req) throws Exception{
    	
    	// Requests that will not be audited record no previous values.
    	if(!shouldAuditRequest(req)) {
    		return null;
    	}
    	
    	List<DSField> auditChangeBinaryFields = getAuditChangeBinaryFields(req);
    	List<DSField> missingAuditAlwaysBinaryFields = getMissingAuditAlwaysBinaryFields(req);    		
    	
        // Skip fetching the existing values when secureChange is not set, no binary
        // fields require it and the request carries old values.
        if(!dsConfig.getBoolean("secureChange", false) && 
        		auditChangeBinaryFields.size() == 0 && 
        		missingAuditAlwaysBinaryFields.size() == 0 &&
    			req.getOldValues() != null && !req.getOldValues().isEmpty()){
    			// The client-supplied old values stand in for a fetch only in this case. With
    			// secureChange on, the stored record is always fetched instead.
    			return req.getOldValues();
        } 
        
        // Copy the request values so the putAll below leaves the request itself untouched.
        // Criteria entries overwrite values that share a key.
        Map values = new HashMap(req.getValues());
        
        if (values == null) {
        	log.error("null request values during secureChange update audit");
        	return null;
        }
        // Criteria could, in theory, contain primary key values for fetching if
        // none were provided as part of the values
        values.putAll(req.getCriteria());
                                    
        Map record = null;
    	try {
    		
    		record = fetchById(values, req.getRPCManager(), null, true);
    		
    	} catch(Exception e) {
    		log.error("failed to retrieve current record for secureChange update audit", e);
    		// A failed fetch yields null, so the operation still proceeds, just without last
    		// values.
    		return null;
    	}
    	
    	if(record == null){
    		log.error("No current record found for secureChange update audit");
    	}
		
    	return record;
    }

    private List<DSField> getAuditChangeBinaryFields(DSRequest req) throws Exception {
    	List<DSField> fields = new ArrayList<DSField>();
        for (DSField field : getFields()) {
        	// Binary fields audited on change, which is the default when "audit" is unset.
        	// Comparing them needs the stored content, so their presence forces a fetch.
        	if(field.isBinary() && (field.get("audit") == null || "change".equals(field.get("audit")))) {
        		fields.add(field);
            }	
		}
		return fields;
	}
    
    private List<DSField> getMissingAuditAlwaysBinaryFields(DSRequest req) throws Exception {
    	List<DSField> fields = new ArrayList<DSField>();
        for (DSField field : getFields()) {
        	// Binary fields audited "always" but absent from the request values must be read from
        	// the stored record.
        	if(field.isBinary() && "always".equals(field.get("audit")) && req.getValues().get(field.getName()) == null) {
        		fields.add(field);
            }	
		}
		return fields;
	}
    
	/**
     * Builds the list of changed fields of an update for the audit log
     */    
    protected List<String> getUpdateChangedFields(DSRequest req, Map lastValues) throws Exception {
        // Only updates have a changed-field list; other operations get null.
        if(!isUpdate(req.getOperationType())) {
            return null;
        }

        boolean useOldBehavior = config.getBoolean("audit.assume.all.updated.are.changed", false);
        Map updatedValues = req.getValues();
        if (updatedValues == null) {
            return null;
        }
            
        BasicDataSource ds = (BasicDataSource)req.getDataSource();
        List<String> keys = ds.getPrimaryKeys();

        List<String> updatedFields = new ArrayList<String>();
            
        // Primary keys, fields not defined on this DataSource and auditNeverFields are never
        // listed. The rest are listed when they differ from the last values, or always when
        // audit.assume.all.updated.are.changed is set.
        for(String updatedFieldName : ((Set<String>)updatedValues.keySet())) {

                // No sense caring about primary key fields - even if they do change
                if(keys.contains(updatedFieldName)) {
                    continue;
                }

                // Ignore updated values that don't map back to fields in the DataSource definition
                if(getField(updatedFieldName) == null) {
                    continue;
                }

                // Explicitly block any DataSource field configured for "auditNeverField"
                if(ds.isAuditNeverField(updatedFieldName)) {
                    continue;
                }
                
                // When configured, treat * all * updated values as changed instead of
                // comparing them with the previous values
                if (useOldBehavior) {
                	updatedFields.add(updatedFieldName);
                	continue;
                				
                } else {
                    if(valuesDiffer(updatedFieldName, updatedValues, lastValues)) {
                        updatedFields.add(updatedFieldName);
                    }
                }
            }
            
            return updatedFields;
        } 
    
	/**
	 * @param fieldName Field to compare values of
	 * @param values Map of the new values
	 * @param lastValues Map of the previous values, or null if no such values could be read
	 * @return Whether the value of this field has changed since the last update
	 */
    protected boolean valuesDiffer(String fieldName, Map values, Map lastValues) {
    	
        // If we're updating a binary field, return true or false depending whether it's content actually changed.
        if(getField(fieldName) != null && getField(fieldName).isBinary()) {
        	// By default only the filename and filesize fields are compared. The byte comparison,
        	// which may fetch the stored record, runs only when this flag is false.
        	if (dsConfig.getBoolean("compareMetadataForAuditChangeStatus", true)) {
        		return binaryMetadataIsDifferent(fieldName, values, lastValues);
        	} else {
        		return binaryContentIsDifferent(fieldName, values, lastValues);
        	}
        } else {
            Object newValue = values != null ? values.get(fieldName) : null;
            Object oldValue = lastValues != null ? lastValues.get(fieldName) : null;
            // Null on both sides counts as unchanged. Null on only one side reaches the final
            // branch and counts as changed.
            if(newValue == null && oldValue == null) {
                return false;
            }
            if (newValue != null && oldValue != null) {
                // equals() runs before any type check, so matching values of one class return
                // early. Integer 5 and Long 5 are not equal under equals(), so they fall through
                // to the Number branch, which finds them equal as doubles.
                if (newValue.equals(oldValue)) {
                    return false;
                } else if (newValue.getClass().equals(oldValue.getClass())) {
                    return true;
                } else if (newValue instanceof Number && oldValue instanceof Number) {
                    // For Number subclasses (particularly Double and Float), compare the single underlying 
                    // double value to see if they differ.  Note that this may fail to find differing values
                    // when precision is lost and these may have been intended as different
                    return ((Number)newValue).doubleValue() != ((Number)oldValue).doubleValue();
                } else {
                    return true;                    
                }
            } else {
                return true;
            }
        }
    }
    
	/**
	 * @param fieldName Name of the BinaryField field to be updated.
	 * @param newValues Map of values from the incoming update request
	 * @param oldValues Map of exiting values from the datasource
	 * @return Whether the given field has changed based on it's filename and size by comparing new and old values 
	 */
	protected boolean binaryMetadataIsDifferent(String fieldName, Map newValues, Map oldValues) {
		String filenameFieldName = getFilenameField(fieldName);
		String filesizeFieldName = getFilesizeField(fieldName);
		
		String newName = (String)newValues.get(filenameFieldName);
		String oldName = oldValues != null ? (String)oldValues.get(filenameFieldName) : null;
		
		Number newSize = (Number)newValues.get(filesizeFieldName);
		Number oldSize = oldValues != null ? (Number)oldValues.get(filesizeFieldName) : null;
		
		// Two null file names count as unchanged; one null name against a set one counts as
		// changed.
		boolean namesDiffer = newName == null ? oldName != null : !newName.equals(oldName);
		// A null new size with a non-null old size counts as different, and so does the reverse.
		// Sizes are compared as int, so Integer 100 and Long 100 are equal.
		boolean sizesDiffer = newSize == null ? oldSize != null : oldSize == null ? true : newSize.intValue() != oldSize.intValue();
		
		return namesDiffer || sizesDiffer;
	}

	/**
	 * @param fieldName Name of the BinaryField field to be updated.
	 * @param newValues Map of values from the incoming update request
	 * @param oldValues Map of existing values, or null
	 * @return Whether the given field has changed based on the byte-by-byte comparison
	 * of new and old values
	 */
	protected boolean binaryContentIsDifferent(String fieldName, Map newValues, Map oldValues) {

		// A new value that is not a ByteArrayInputStream cannot be compared byte by byte, so it
		// counts as a change.
		if(!(newValues.get(fieldName) instanceof ByteArrayInputStream)) {
			log.warn("New value of binary field "+ fieldName +" is not a ByteArrayInputStream");
			// We can't meaningfully compare content, so register this as a change
			return true;
		}
		ByteArrayInputStream newStream = ((ByteArrayInputStream)newValues.get(fieldName));
		ByteArrayInputStream oldStream = null;

		// See if old values are present already before bothering with a query on the datasource
		if(oldValues == null || !(oldValues.get(fieldName) instanceof ByteArrayInputStream)) {
			
			// must fetch existing file, which we must do using our primary key(s).
			List pks = getPrimaryKeys();
			if(pks.size() == 0) {
				log.warn("Cannot fetch old value for binary field "+ fieldName +" - DataSource has no primary key field");
				// We can't meaningfully compare content, so register this as a change
				return true;
			}
			Map criteria = new HashMap();
			for(Iterator it = pks.iterator(); it.hasNext();) {
				Object keyName = it.next();
				// Fetch criteria come from the new values, so a primary key missing from them
				// becomes null in the criteria.
				criteria.put(keyName, newValues.get(keyName));
			}
			DSRequest req = new DSRequest(getName(), "fetch");
			req.setCriteria(criteria);
			List outputs = new ArrayList();
			outputs.add(fieldName);
			// Only the binary field itself is fetched.
			req.setOutputs(outputs);
			Map data = null;
			try {
				data = req.execute().getDataMap();
			} catch(Exception e) {
				log.warn("Exception trying to retrieve old value of binary field "+ fieldName, e);
				// We can't meaningfully compare content, so register this as a change
				return true;
			}
			if(data == null) {
				log.warn("Attempt to fetch old value for binary field "+ fieldName +" resulted in no record found");
				// We can't meaningfully compare content, so register this as a change
				return true;
			}
			if(!(data.get(fieldName) instanceof ByteArrayInputStream)) {
				log.warn("Existing value of binary field "+ fieldName +" is not a ByteArrayInputStream");
				// We can't meaningfully compare content, so register this as a change
				return true;
			}
			oldStream = ((ByteArrayInputStream)data.get(fieldName));
			
		} else {
			oldStream = ((ByteArrayInputStream)oldValues.get(fieldName));
		}

		if(oldStream == null) {
			log.warn("Old value for binary field "+ fieldName +" was not provided in lastValues, and we were not able to fetch it");
			// We can't meaningfully compare content, so register this as a change
			return true;
		}
		
		// Rewind both streams before comparing. Earlier code may have read either one already, and
		// a partly read stream would skew the byte-by-byte check.
		newStream.reset();
		oldStream.reset();
		
		while(true) {
			int newByte = newStream.read();
			int oldByte = oldStream.read();
			// read() returns -1 at end of stream. If one stream is shorter, -1 is compared against
			// a real byte, so a length difference counts as a change. For example, bytes 1,2
			// against 1,2,3 differ on the third read (-1 vs 3).
			if(newByte != oldByte) {
				newStream.reset();
				return true;
			}
			// Both streams ended on the same read with every earlier byte equal, so the content is
			// identical.
			if(newByte == -1) {
				return false;
			}
		}
	}

    public String getAuditTypeFieldName() {
        return AuditDSGenerator.getAuditTypeFieldName(this);
    }
    
    public String getAuditRevisionFieldName() {
        return AuditDSGenerator.getAuditRevisionFieldName(this);
    }

    public String getAuditTimestampFieldName() {
        return AuditDSGenerator.getAuditTimestampFieldName(this);
    }
    
    public String getAuditUserFieldName() {
        return AuditDSGenerator.getAuditUserFieldName(this);
    }

    public String getAuditChangedFieldsFieldName() {
        return AuditDSGenerator.getAuditChangedFieldsFieldName(this);
    }

    /**
     * For the given object, set the given properties. Relation fields are set
     * through the relation, fields with a valueXPath are set via that XPath and
     * the other fields are set as bean properties. Failures are logged and the
     * property is ignored.
     */
    public Object setProperties(Map properties, Object target) {
        return setProperties(properties, target, null, true);
    }

    /**
     * For the given object, set the given properties. Relation fields are set
     * through the relation, fields with a valueXPath are set via that XPath and
     * the other fields are set as bean properties. Failures are logged and the
     * property is ignored.
     */
    public Object setProperties(Map properties, Object target, DSRequest dsRequest) {
    	return setProperties(properties, target, dsRequest, true);
    }
    /**
     * For the given object, set the given properties. Relation fields are set
     * through the relation, fields with a valueXPath are set via that XPath and
     * the other fields are set as bean properties. Failures are logged and the
     * property is ignored.
     */
    public Object setProperties(Map properties, Object target, DSRequest dsRequest, boolean clearContext) {

        // A null map is treated as empty: no field is set and the target is returned as it was.
        if (properties == null)
            properties = new HashMap();
        
        JXPathContext context = null;
        Map tryAsBean = null;
        Map adaptedProperties = new HashMap();

        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String fieldName = (String) i.next();

            DSField field = getField(fieldName);
            // Names that are not fields of this DataSource are skipped.
            if (field == null)
                continue;

            Object value = properties.get(fieldName);
            
            // Relation fields are set only through the relation, never by XPath or as bean
            // properties. A failure there is logged and the field skipped.
            if (handlesRelations() && relationFields != null) {
            	// Check for relational syntax
            	RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);
            	if (relationFieldInfo != null) {
            		try {
            			setRelationFieldValue(relationFieldInfo, target, value);
            		} catch (Exception e) {
            			log.warn("Couldn't set property '"+ fieldName +"' for datasource '"+ getName() +"'. Actual error: "+ 
            				(log.isDebugEnabled() ? DataTools.getStackTrace(e) : e.toString()));
            		}
            		continue;
            	}
            }

            String valueXPath = field.getValueWriteXPath();
            // A write XPath takes precedence over the read XPath.
            valueXPath = valueXPath != null ? valueXPath : field.getValueXPath();
            if (valueXPath == null) {
                if(tryAsBean == null) {
                    tryAsBean = new HashMap();
                }
                // A collection or map value is adapted only when the target has a bean property of
                // that name. The adapted value later replaces the raw one placed below.
                if(value instanceof Collection || value instanceof java.util.Map) {
                    try {
                        PropertyDescriptor pd = null;
                        try {
                            pd = new PropertyDescriptor(fieldName, target.getClass());
                        } catch (IntrospectionException ex) {
                            // not a bean property of the target
                        }
                        if(pd != null) {
                            value = adaptValue(pd, field, value, dsRequest);
                            adaptedProperties.put(fieldName, value);
                        }
                    } catch (Exception e) {
                        log.warn("Exception trying to adapt collection/map: " + fieldName + " for datasource: " + getName() 
                                + ".  Actual error: " + e.toString());
                    }
                }
                // The raw value is stored here and is overwritten after the loop if it was
                // adapted.
                tryAsBean.put(fieldName, value);
            } else {
                // One JXPath context is created lazily and shared by every XPath field in this
                // call.
                if (context == null) {
                    context = JXPathContext.newContext(target);
                    context.setFactory(JXPathContextObjectFactory.getInstance());
                }
                // To avoid exceptions when trying to set an element the potential parent of which is null, 
                // use valueXPath up to the last '/' (throw away the last element in the xpath)
                if(valueXPath.contains("/")) {
                    try {
                        context.createPath(valueXPath.substring(0, valueXPath.lastIndexOf("/")));
                    } catch (Exception e) {
                        log.warn("Exception trying to create path for valueXPath: " + valueXPath + " for datasource: "      
                                + getName() + ".  Actual error: " + e.toString());
                    }
                }
                
                Object adaptedValue = value;
                try {
                    Pointer p = context.getPointer(valueXPath);
                    // Only a pointer to a bean property can be adapted; any other pointer gets the
                    // raw value.
                    if (p instanceof BeanPropertyPointer) {
                        BeanPropertyPointer bpp = (BeanPropertyPointer)p;
                        Object bean = bpp.getBean();
                        PropertyDescriptor pd = new PropertyDescriptor(bpp.getPropertyName(), bean.getClass());
                        if(pd != null) {
                            adaptedValue = adaptValue(pd, field, value, dsRequest);
                        }
                    }
                } catch (Exception e) {
                    log.warn("Exception trying to adapt value for valueXPath: " + valueXPath + " for datasource: " + getName() 
                            + ".  Actual error: " + e.toString());
                }
                try {
                    context.setValue(valueXPath, adaptedValue);
                } catch (Exception e) {
                    log.warn("Couldn't set value at valueXPath: " + valueXPath + " for datasource: " + getName() 
                            + " - ignoring.  Actual error: " + e.toString());
                }
            }
        }
        
        // put adapted values back in properties map
        for(Iterator iter = adaptedProperties.keySet().iterator(); iter.hasNext();) {
            Object key = iter.next();
            // Adapted values are written back into the caller's properties map as well as into the
            // bean batch.
            properties.put(key, adaptedProperties.get(key));
            tryAsBean.put(key, adaptedProperties.get(key));
        }
        
        if (tryAsBean != null) {
            try {
                // All plain bean properties are set in one call after the loop, so they are
                // applied after every XPath write.
                DataTools.setProperties(tryAsBean, target, this, null, clearContext);
            } catch (Exception e) {
                log.warn("Exception trying to set properties for datasource: " + getName() + " from: " + tryAsBean 
                        + " to: " + target + ". Actual error: " + e.toString(), e);
            }
        }

        return target;
    }

}
