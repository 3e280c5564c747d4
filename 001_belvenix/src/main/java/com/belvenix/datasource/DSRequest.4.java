package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.servlet.ISCFileItem;
import com.belvenix.util.DataTools;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse> {
	private static Logger log = new Logger(DSRequest.class.getName());
	private Map requestData;
	Object clientSuppliedValues;
	private boolean beenThroughDMI = false;
	
	DataTypeMap sandboxContext = null;
	boolean assertedSandbox = false;
	
	private boolean preparedFieldData = false;
	
	/** @return  A list of InputStream instances for the data uploaded with this DSRequest, 
			     or null if no data was uploaded. Note that getUploadedFiles() returns an
			     ISCFileItems object which will contain the form element name, original data-uploaded
			     file name, and the input stream. The stream is included here by itself for user
			     convenience to make it easier to retrieve all input streams without receiving
			     unneeded information about the files' names. */
	public List getUploadedFileStreams() {
		List uploadedFiles = getUploadedFiles();
		if (uploadedFiles == null) return null;
		
		List uploadedFileStreams = new ArrayList();
		Iterator i = uploadedFiles.iterator();
		while(i.hasNext()) {
			ISCFileItem file = (ISCFileItem)i.next();
			String fieldName = file.getFieldName();
			// If the values already hold an InputStream under the upload's field name, that stream
			// is used instead of the file item's own stream.
			if (getValues().get(fieldName) instanceof InputStream) {
				uploadedFileStreams.add(getValues().get(fieldName));
			} else {
				uploadedFileStreams.add(file.getInputStream());
			}
		}
		return uploadedFileStreams;
	}
	
	private List includeFrom = new ArrayList();
	/** A list of the binary streams in this request, ordered by field name. For a batch add,
	    this is a list of the InputStream values found in every value set, ordered by value
	    set index and field name; otherwise uploaded files are combined with the InputStream
	    values found in values. */
	public List getBinaryStreams() throws Exception {
		// getBinaryStreams pairs this list with getUploadedFiles() by index, so both lists must
		// keep the same size and order.
		List streams = getUploadedFileStreams(); 
		List uploadedFiles = getUploadedFiles();
		List fieldStreamMaps = new ArrayList();
		boolean processUploadedFiles = true;
		// With more than one value set, uploads cannot be tied to a single record, so they are
		// left out of the result.
		if(getValueSets().size() > 1) {
			if(uploadedFiles != null && uploadedFiles.size() > 0)
				log.warn("Request including a file upload also specified multiple valueSets.  This is not supported.  The upload(s) will be ignored");
			processUploadedFiles = false;
		}
		
		if(processUploadedFiles && uploadedFiles != null && uploadedFiles.size() > 0) {
			for(int i=0; i<uploadedFiles.size(); i++) {
				ISCFileItem file = (ISCFileItem)uploadedFiles.get(i);

				Map fieldStreamMap = new HashMap();
				fieldStreamMap.put("name", file.getFieldName());
				fieldStreamMap.put("stream", (InputStream)streams.get(i));

				int j;
				// Insertion sort by field name keeps fieldStreamMaps ascending. An equal name goes
				// after the existing entry because the loop only stops on a strictly smaller name.
				for(j=0; j<fieldStreamMaps.size(); j++) {
					Map otherFieldStreamMap = (Map)fieldStreamMaps.get(j);
					String myFieldName = (String)fieldStreamMap.get("name");
					String yourFieldName = (String)otherFieldStreamMap.get("name");
					if(myFieldName.compareTo(yourFieldName) < 0) {
						break;
					}
				}
				fieldStreamMaps.add(j, fieldStreamMap);
			}
		}
		// check if this a multi-insert
        getDataSource();

        // Only an add whose "isBatchAdding" attribute is exactly Boolean.TRUE takes the
        // per-value-set branch.
        boolean multiInsert = DataSource.isAdd(getOperationType()) && Boolean.TRUE.equals(getAttribute("isBatchAdding"));
		if (!multiInsert) {
			Map values = getValues();
			if(values != null) {
				
				Iterator i = values.keySet().iterator();
				while(i.hasNext()) {
					String key = (String)i.next(); 	
					if(values.get(key) instanceof InputStream) {
						int j;
						for(j=0; j<fieldStreamMaps.size(); j++) {
							Map fieldStreamMap = (Map)fieldStreamMaps.get(j);
							String fieldName = (String)fieldStreamMap.get("name");
							// A value stream replaces an uploaded entry with the same field name
							// and is inserted at the same index, so the order holds. A null on
							// either side also counts as a match.
							if(key == null || fieldName == null || key.equals(fieldName)) {
								fieldStreamMaps.remove(j);
								break;
							} else if(key.compareTo(fieldName) < 0) {
								break;
							}
						}
						Map fieldStreamMap = new HashMap();
						fieldStreamMap.put("name", key);
						fieldStreamMap.put("stream", (InputStream)values.get(key));
						fieldStreamMaps.add(j, fieldStreamMap);
					}
				}
			}
			
			List rtn = new ArrayList();
			Iterator i = fieldStreamMaps.iterator();
			while(i.hasNext()) {
				rtn.add(((Map)i.next()).get("stream"));
			}
			return rtn;
		} else {
			// Zero padding makes string order follow the value set index. Index 3 gives
			// "0000003-photo", which sorts before "0000012-photo", whereas plain "12" would sort
			// before "3". This holds for indexes up to 9999999.
			DecimalFormat df = new DecimalFormat("0000000");
			for(int i=0; i<getValueSets().size(); i++) {
				Map values = (Map)getValueSets().get(i);
				if(values != null) {
					Iterator iter = values.keySet().iterator();
					while(iter.hasNext()) {
						String key = (String)iter.next();
						Object value = values.get(key);
						if(value instanceof InputStream) {
							key = df.format(i) + "-" + key;
							int j;
							for(j=0; j<fieldStreamMaps.size(); j++) {
								Map fieldStreamMap = (Map)fieldStreamMaps.get(j);
								String identifier = (String)fieldStreamMap.get("identifier");
								if(key == null || identifier == null || key.equals(identifier)) {
									fieldStreamMaps.remove(j);
									break; 
								} else if(key.compareTo(identifier) < 0) {
									break;
								}
							}
							Map fieldStreamMap = new HashMap();
							fieldStreamMap.put("identifier", key);
							fieldStreamMap.put("stream", (InputStream)value);
							fieldStreamMaps.add(j, fieldStreamMap);
						}
					}
				}
			}
			
			List rtn = new ArrayList();
			Iterator i = fieldStreamMaps.iterator();
			while(i.hasNext()) {
				rtn.add(((Map)i.next()).get("stream"));
			}
			return rtn;
		}
	}

	/** @return  The name of the field to get data for, or null if it is not set. */
	String downloadFieldName = null;
	public DSRequest setDownloadFieldName(String downloadFieldName) {
	    this.downloadFieldName = downloadFieldName;
	    return this;
	}
	public String getDownloadFieldName() {
	    return downloadFieldName;
	}

	/** The name for the file that will be downloaded using download operations. 
     */
	String downloadFileName = null;
	public DSRequest setDownloadFileName(String downloadFileName) {
	    this.downloadFileName = downloadFileName;
	    return this;
	}
	public String getDownloadFileName() {
	    return downloadFileName;
	}
	
	/**
	 * True only when a download field name is set and the operation is "downloadFile" or
	 * "viewFile".
	 */
	public boolean isDownload() {
	    if(getDownloadFieldName() != null) {
	    	String opType = getOperationType();
	        if("downloadFile".equals(opType) || "viewFile".equals(opType)) 
	            return true;
	    }
	    return false;
	}
	
	// Binary fields are included unless set otherwise, except for client requests that are
	// not downloads and for cache sync requests.
	private Boolean includeBinaryFields = null;
	public void setIncludeBinaryFields(boolean includeBinaryFields) {
	    this.includeBinaryFields = includeBinaryFields;
	}
	public boolean getIncludeBinaryFields() {
	    // An explicit setIncludeBinaryFields call always overrides the defaults below.
	    if(includeBinaryFields != null) return includeBinaryFields;
	    if(isClientRequest() && !isDownload()) {
			return false;
		}
	    if(isCacheSyncRequest()) return false;
	    return true;
	}
	
	// processing export request?
    public boolean isExport() {
        return getExportResults();
    }
    
    public boolean shouldReportDownloadErrorsAsDocuments() {
    	return DataTools.asBoolean(getParameter("reportDownloadErrorsAsDocuments"), false);
    }
    /**
     * Returns the values being passed to the DataSource.
     * 
     * @return the criteria if operationType is "fetch" or "remove", otherwise the values
     */
    public Map getValues() {
    	return getValues(true);
    }
	
	/**
	 * Behaves like {@link #getValues()}, except you can specify you don't want the criteria
	 * returned for fetch and remove operations.
	 * 
	 * @param returnCriteriaForFetch should the criteria be returned for fetch and remove?
	 * 
	 * @return the values (NOTE: values will not be immutable)
	 */
	public Map getValues(boolean returnCriteriaForFetch) {
		// For fetch and remove the criteria are returned, not the values; pass false to read the
		// raw values instead.
		if (returnCriteriaForFetch) {
			if(DataSource.isFetch(getOperationType())) {
				return getCriteria();
			}
			else if(DataSource.isRemove(getOperationType())) {
				return getCriteria();
			}
		}
		Object values = getRawValues();
		if(values instanceof List) {
			List l = (List)values;
			// An empty list yields null. A list of several maps yields the first map, with a
			// warning logged.
			if(l.size() == 0) return null;
			if(l.size() == 1) return (Map)l.get(0);
			log.warning("getValues() called on dsRequest containing multiple sets of values, returning first in list");
			return (Map)l.get(0);
		}
		// A raw value that is neither a List nor a Map fails here with a ClassCastException.
		return (Map)values;
	}
	
	/**
	 * This method is like getValues, but returns the client-supplied values instead.
	 * 
	 * @return the client-supplied values
	 */
	public Map getClientSuppliedValues() {
		// behave like getValues() whenever it has any special behavior
		if(DataSource.isFetch(getOperationType())) {
			return getClientSuppliedCriteria();
		}
		else if(DataSource.isRemove(getOperationType())) {
			return getClientSuppliedCriteria();
		}
		
		Object values = clientSuppliedValues;
		if(values instanceof List) {
			List l = (List)values;
			if(l.size() == 0) return null;
			if(l.size() == 1) return (Map)l.get(0);
			log.warning("getClientSuppliedValues() called on dsRequest containing multiple sets of values, returning first in list.");
			return (Map)l.get(0);
		}
		return (Map)values;
	}
	
	/**
	 * The list of value sets. For "fetch" and "remove" operations this is the list of
     * criteria sets; otherwise it is the raw values, wrapped in a list if single.
     * 
     * @return a list of values[non-immutable]
     */
	public List getValueSets() {
		if(DataSource.isFetch(getOperationType())) {
			return this.getCriteriaSets();
		}
		else if(DataSource.isRemove(getOperationType())) {
			return this.getCriteriaSets();
		}
		
		// A single values map comes back as a one-element list.
		return DataTools.makeListIfSingle(getRawValues());
    }
	
    public DSRequest setValues(Object values) {
		requestData.put("values", values);
		return this;
	}
	
	public Object getRawValues() {
		return requestData.get("values");
	}
	
	public Map getOldValues() {
		Object values = getRawOldValues();
		if(values instanceof List) {
			List l = (List)values;
			if(l.size() == 0) return null;
			if(l.size() == 1) return (Map)l.get(0);
			log.warning("getOldValues() called on dsRequest containing multiple sets of values, returning first in list.");
			return (Map)l.get(0);
		}
		return (Map)values;
	}
	
	public List getOldValueSets() {
		return DataTools.makeListIfSingle(getRawOldValues());
	}
	
	public Object getRawOldValues() {
		return requestData.get("oldValues");
	}
	
	public DSRequest setOldValues(Map oldValues) {
		//values not cloned
		requestData.put("oldValues", oldValues);
		return this;
	}
	
	
	// returns first in list of sortBy fields if there are multiple
	public String getSortBy() {
		if(sortBy instanceof List) {
			List l = (List)sortBy;
			if(l.size() == 0) return null;
			if(l.size() == 1) return (String)l.get(0);
			log.warning("getSortBy() called on dsRequest containing multiple sortBy fields, returning first in list.");
			return (String)l.get(0);
		}
		return (String)sortBy;
	}
	
	private Object sortBy = null;
	private List<String> summaryFields;
	
	// returns a String for a single sort field or a List of String tor multiple sort fields.
	// note: user needs to check instanceof
	public Object getRawSortBy() {
		return sortBy;
	}
	
	// returns a List of sort fields whether there are one or more
	public List getSortByFields() {
		return DataTools.makeListIfSingle(this.sortBy);
	}
	
	public DSRequest setSortBy(Object sortBy) {
		this.sortBy = sortBy;

		// Once through DMI, keep the includeFrom definitions in step with the
		// new sort fields. If that fails, the exception is suppressed and the
		// field data is marked as not prepared.
		if (beenThroughDMI) {
			try {
				createIncludeFromDefinitionFromSortBy(includeFrom, null, true);
			} catch (Exception ex) {
				preparedFieldData = false;
			}
		}

		return this;
	}

	private void buildSummaryFields() {
		if (summaryFields == null) {
			summaryFields = new ArrayList<String>();
		} else {
			summaryFields.clear();
		}
		List<String> groupByList = null;
		List<String> newGroupByList = new ArrayList<String>();
		Map<String, SummaryFunctionType> summaryFunctionsMap = null;
		DataSource ds = null;
		try {
			ds = getDataSource();
		} catch (Exception e) {
			// swallow the exception so in case the DS was not found,
			// getOperationBinding is not called and default system settings
			// are used.
		}

		// The flag is resolved in order: global config (default true), then DataSource config,
		// then operation binding. Each level defaults to the one before it.
		boolean allowClientRequestedSummaries = config
				.getBoolean(
						"datasources.allowClientRequestedSummaries", true);
		if (ds != null) {
			allowClientRequestedSummaries = DataTools.getBoolean(ds.getConfig(),
					"allowClientRequestedSummaries", allowClientRequestedSummaries);
			Map opBinding = ds.getOperationBinding(this);
			if (opBinding != null) {
				allowClientRequestedSummaries = DataTools.getBoolean(opBinding,
						"allowClientRequestedSummaries", allowClientRequestedSummaries);
				// groupBy and summaryFunctions are taken from the operation binding only when that
				// binding allows client-requested summaries.
				if (allowClientRequestedSummaries) {
					groupByList = DataTools
							.makeListIfSingle(opBinding.get("groupBy"));
					summaryFunctionsMap = convertMapOfStringToMapOfSummaryFunctionType((Map) opBinding
							.get("summaryFunctions"));
				} 
			}
		}		
		
		// build summary from groupBy or summaryFunctions set via the API
		if ((allowClientRequestedSummaries)
				&& ((groupByList == null || groupByList.isEmpty()) && (summaryFunctionsMap == null || summaryFunctionsMap
						.isEmpty()))) {
			// get groupBy and summaryFunctions from DSRequest
			groupByList = getGroupBy();
			// The request's own settings are used only when allowed and the binding supplied
			// neither groupBy nor summaryFunctions.
			summaryFunctionsMap = getSummaryFunctions();
		} 
		if (groupByList != null && !groupByList.isEmpty() || summaryFunctionsMap == null
				|| !summaryFunctionsMap.isEmpty()) {
		}
		
		if (summaryFunctionsMap != null) {
			Iterator i = summaryFunctionsMap.keySet().iterator();
			while(i.hasNext()){
				String fieldName = (String)i.next();
				// Without a DataSource no validation happens, and every summary-function field is
				// accepted.
				if (ds != null) {
					SummaryFunctionType summaryFunctionType = (SummaryFunctionType) summaryFunctionsMap
							.get(fieldName);
					if (summaryFunctionType == null) {
						log.warn("A null function name was specified in summaryFunctions for field '"
								+ ds.getName() + "." + fieldName + "'. Skipping.");
						// Rejected entries are removed in place from the map, which later becomes
						// this.summaryFunctions.
						i.remove();
						continue;
					} else if (!ds.supportsSummaryFunction(summaryFunctionType
							.getFunctionName())) {
						String functionName = summaryFunctionType
								.getFunctionName().toLowerCase();						
						// A function the DataSource does not support natively is kept only if the
						// DataSource does not aggregate inherently and SummaryFunctions knows the
						// lower-cased name.
						if(ds.supportsAggregationInherently()
								|| SummaryFunctions.getSummaryFunction(functionName) == null){
							log.warn("Function name: '"
									+ summaryFunctionType.getFunctionName()
									+ "' specified in summaryFunctions for field '"
									+ ds.getName() + "." + fieldName
									+ "' is not supported by this type of DataSource. Skipping.");
							i.remove();
							continue;
						}
					}
					DSField field = ds.getField(fieldName);
					if (field == null) { 
						// try to get field from additionalOutputs 
						field = getAdditionalOutputsField(fieldName);
						if (field == null) {
							log.warn("Field name: '" + fieldName
									+ "' specified in group-by or summaryFunctions is not defined in data source. Skipping.");
							i.remove();
							continue;
						}
					}
					// The field-level flag defaults to the resolved DataSource or binding flag.
					if (!field.getBoolean("allowClientRequestedSummaries",
							allowClientRequestedSummaries)) {
						log.warn("Client-requested summarization is NOT allowed for field '"
								+ fieldName
								+ "' specified in group-by or summaryFunctions. Skipping.");
						i.remove();
						continue;
					}
				}
				
				// add the field
				if (!summaryFields.contains(fieldName)) {
					summaryFields.add(fieldName);
				}
			}
		}
		if (groupByList != null) {
			Iterator<String> i = groupByList.iterator();
			while (i.hasNext()) {
				String fieldNameString = (String) i.next();
				// groupBy clause can have field names separated by "," instead
				// of String array
				if (fieldNameString != null) {
					boolean fieldShouldBeRemoved = false;
					// A single groupBy entry may list several names, for example "a, b"; each is
					// trimmed before use.
					for (String fieldName : fieldNameString.split(",")) {
						fieldName = fieldName.trim();
						// Check if same field is already present in summary
						// functions
						if (summaryFunctionsMap != null
								&& summaryFunctionsMap.containsKey(fieldName)) {
							log.warn("Field name: '"
									+ fieldName
									+ "' is already specified in summary functions to use in select statement. Excluding it from group by clause.");
						} else {

							if (ds != null) {
								DSField field = ds.getField(fieldName);
								if (field == null) {
									// try to get field from additionalOutputs
									field = getAdditionalOutputsField(fieldName);
									if (field == null) {
										log.warn("Field name: '"
												+ fieldName
												+ "' specified in group-by or summary functions is not defined in data source. Skipping.");
										fieldShouldBeRemoved = true;
										continue;
									}
								}
								if (!field.getBoolean(
										"allowClientRequestedSummaries",
										allowClientRequestedSummaries)) {
									log.warn("Client-requested summarization is NOT allowed for field '"
											+ fieldName
											+ "' specified in group-by or summary functions. Skipping.");
									fieldShouldBeRemoved = true;
									continue;
								}
							}
							// Duplicates are dropped, and the first occurrence keeps its position.
							if (!summaryFields.contains(fieldName)) {
								summaryFields.add(fieldName);
								newGroupByList.add(fieldName);
							}
						}
					}
					if (fieldShouldBeRemoved) {
						i.remove();
					}
				}
			}
		}

		// Only accepted, split, de-duplicated names remain. Example: groupBy ["a, b", "c"] with
		// summaryFunctions {b: sum} gives summaryFields [b, a, c] and groupBy [a, c].
		// Summary-function fields come first.
		groupBy = newGroupByList;
		summaryFunctions = summaryFunctionsMap;
	}
	
	//
	// summary fields are fields from groupBy and summaryFunctions, taken from the
	// operationBinding "groupBy" and "summaryFunctions" or from the ones set on this request
	public List<String> getSummaryFields() {
		return this.summaryFields;
	}
	
	public boolean isSummary(){
		return this.summaryFields != null && this.summaryFields.size() > 0 ? true : false;
	}
    
    // client-requested group-by
    private List<String> groupBy = null;
    public List<String> getGroupBy() { return groupBy; }
    public DSRequest setGroupBy(List<String> groupBy) {
        this.groupBy = groupBy;
        rebuildFieldDataIfNeeded();
        return this;
    }
    public DSRequest setGroupBy(String... groupBy) {
        // Wrapped in a resizable ArrayList because buildSummaryFields removes rejected entries
        // from the list it reads through getGroupBy(), and a fixed-size Arrays.asList list would
        // throw UnsupportedOperationException.
        this.setGroupBy(new ArrayList(Arrays.asList(groupBy)));
        return this;
    }
    
    // client-requested summary functions.
    private Map<String, SummaryFunctionType> summaryFunctions = null;
    private Map<String, String> rawSummaryFunctions = null;

    public Map<String, SummaryFunctionType> getSummaryFunctions() { return summaryFunctions; }
    public DSRequest setSummaryFunctions(Map<String, SummaryFunctionType> summaryFunctions) {
        this.summaryFunctions = summaryFunctions;
        rebuildFieldDataIfNeeded();
        return this;
    }
    
    public Map<String,String> getRawSummaryFunctions() {
    	if(rawSummaryFunctions == null) {
    		if(isClientRequest()) {
    			// Read lazily from the client parameters on first call; for server-built requests
    			// it stays null unless set.
    			rawSummaryFunctions = (Map<String, String>) getParameter("summaryFunctions");
    		}
    	}
    	return rawSummaryFunctions;
    }
    public DSRequest setRawSummaryFunctions(Map<String,String> rawSummaryFunctions) {
    	this.rawSummaryFunctions = rawSummaryFunctions;
    	return this;
    }
    
    private List summaryFunctionFields;
    public List getSummaryFunctionFields() { return summaryFunctionFields; }
    public void setSummaryFunctionFields(List summaryFunctionFields) { this.summaryFunctionFields = summaryFunctionFields; }

    public static final long FETCH_ALL = -1;


    /**
     * Returns true if this DSRequest represents a request for a paged dataset.  Returns false if the request is for a
     * self-contained dataset that will be returned in full.
     * 
     * @return boolean
     */
    public boolean isPaged() {
        // The defaults are batchSize -1, startRow 0 and endRow -1, and any change makes the
        // request paged. For example, startRow 0 with endRow 75 is paged.
        return this.batchSize != -1 || this.startRow != 0 || this.endRow != -1;
    }
    
    private long batchSize = -1;
    private boolean _explicitBatchSize = false;
    public boolean _isExplicitBatchSize() {
		return this._explicitBatchSize;
	}
    public long getBatchSize() { return batchSize; }
    public DSRequest _setBatchSize(long batchSize) throws Exception {
		// A value set through setBatchSize is never overwritten here.
		if (!_explicitBatchSize) {
			this.batchSize = batchSize;
		}
		return this;
	}
    public DSRequest setBatchSize(long batchSize) { 
    	this.batchSize = batchSize; 
    	this._explicitBatchSize = true;
    	return this;
    }
    
    private long startRow = 0;

    public long getStartRow() { return startRow; }
    public DSRequest setStartRow(long startRow) { 
    	this.startRow = startRow;
    	return this;
    }
    
    static final public long ENDROW_UNSET = -1;
    private long endRow = ENDROW_UNSET;
    
    public long getEndRow() { return endRow; }
    public DSRequest setEndRow(long endRow) { 
    	this.endRow = endRow;
    	return this;
    }   
    
    private String dataSourceName;
	DataSource ds;
    public Boolean getProgressiveLoading() { return (Boolean)getParameter("progressiveLoading"); }
    public DSRequest setProgressiveLoading(Boolean progressiveLoading) {
        setParameter("progressiveLoading", progressiveLoading);
    	return this;
    }


    public Object getFieldValue(Object fieldName) {
        // check values first
        Map valueSet = getValues();
        // A null value falls through to the criteria, the same as an absent key.
        if (valueSet != null && valueSet.get(fieldName) != null) return valueSet.get(fieldName);
        // return nothing for adds
        if (DataSource.isAdd(getOperationType())) return null;
        // check criteria
        return getCriteriaValue(fieldName);
    }

    public Object getCriteriaValue(Object fieldName) {
        if (getIsAdvancedCriteria()) {
            AdvancedCriteria ac = getAdvancedCriteria();
            if (ac != null) {
                Object res = ac.getFieldValue((String)fieldName);
                if (res != null) return res;
            }
        } else {
            Map criteria = getCriteria();
            if (criteria != null && criteria.get(fieldName) != null) return criteria.get(fieldName);
        }
        return null;
    }

    public Object setCriteriaValue(String fieldName, Object value) {
        Object retValue = null;
        if (getIsAdvancedCriteria()) {
            AdvancedCriteria ac = getAdvancedCriteria();
            // Advanced criteria are ANDed with a new "equals" criterion rather than edited.
            // Earlier conditions on the field stay in place, and null is returned instead of the
            // old value.
            SimpleCriterion newCriterion = new SimpleCriterion(
				fieldName, "equals", value);
            Criterion oldCriterion = ac.asCriterion();
            ac = new AdvancedCriteria(DefaultOperators.And, newCriterion, oldCriterion);
            setAdvancedCriteria(ac);
        } else {
            Map criteria = getCriteria();
            // Simple criteria are replaced in place, and the previous value is returned.
            retValue = criteria.get(fieldName);
            criteria.put(fieldName, value);
            setCriteria(criteria);
        }
        return retValue;
    }

    public DSRequest setFieldValue(Object fieldName, Object value) {
        Map valueSet = getValues();
        // Add and update write into the values, creating an insertion-ordered map when none
        // exists. Every other operation type writes into the criteria instead.
        if (valueSet == null && DataSource.isAddOrUpdate(getOperationType())) {
            valueSet = new LinkedHashMap();
            setValues(valueSet);
        }

        if (DataSource.isAddOrUpdate(getOperationType())) {
            valueSet.put(fieldName, value);
        } else {
            setCriteriaValue(fieldName.toString(), value);
        }
        return this;
    }
    
    public String getDataSourceName() { return dataSourceName; } 

    public DSRequest setDataSource(String dataSource) { return setDataSourceName(dataSource); }
    
    public DSRequest setDataSourceName(String dataSourceName) {
		// Setting the same name, or null when the name is already null, is a no-op and skips
		// ensureRCSActive and the reload.
		if (this.dataSourceName == null && dataSourceName == null ||
			dataSourceName != null && dataSourceName.equals(this.dataSourceName))
		{
    		return this;
		}
    	ensureRCSActive();
    	this.dataSourceName = dataSourceName;
    	this.ds = null; //cache will be invalidated
    	// The DataSource is resolved eagerly. A failure is only logged, so the name is still set
    	// but no default text match style is applied.
    	try {
			this.getDataSource();
		} catch (Exception e) {
			log.warn("Caught exception attempting to get DataSource",e);
		}
    	if (this.ds != null) applyDefaultTextMatchStyle(this.ds);
    	return this;
	}
    
    public DataSource getDataSource() throws Exception {
    	if (this.ds == null && getDataSourceName() != null) {
			ensureRCSActive();
			// The sandbox is asserted once, before the first lookup.
			if (sandboxContext!=null && !assertedSandbox) {
				assertSandbox();
			}
    		this.ds = this.getCachedDataSourceInstance(this.getDataSourceName());
    		if (this.ds==null) {
				this.ds = DataSourceManager.getDataSource(this.getDataSourceName(), this);
		        log.debug("Caching instance "+(this.ds==null ? "null" : this.ds.getInstanceId() + " of DS '" + this.ds.getID() + "' from DSRequest.getDataSource()"));
				if (this.ds!=null) {
					// The name is replaced by the resolved DataSource's name, so the cache entry
					// is stored under that name, not necessarily the requested one.
					dataSourceName = this.ds.getName();
				}
	    		// A null result is cached too, but ds stays null, so the next call looks it up
	    		// again.
	    		this.cacheDataSourceInstance(this.getDataSourceName(), this.ds);
    		}
    	}
    	return this.ds;
    }
    
    public DSRequest setDataSource(DataSource ds) {
        // An identical instance returns early without the checkRCSCanBeReused check.
        if (ds == this.ds)
    		return this;
    	checkRCSCanBeReused();
        this.ds = ds;
    	// Passing null clears the instance but keeps dataSourceName, so the next getDataSource()
    	// reloads by that name.
    	if (ds!=null) {
    		this.dataSourceName = ds.getName();
    		applyDefaultTextMatchStyle(ds);
    	}
    	return this;
	}
    
    public void clearDataSource(){
    	setDataSource((DataSource)null);
    }
    
    public boolean isDataSourceNull(){
    	return ds == null;
    }
    
}
