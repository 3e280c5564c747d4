package com.belvenix.datasource;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.Evaluator;
import com.belvenix.criteria.SimpleCriteria;
import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A DataSource request that can also run as a Callable. Besides its fetch settings, it fills in
 * fields included from related DataSources with extra fetches, and filters results in memory when
 * the query cannot apply all criteria.
 */
public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse>  {

	private static Logger log = new Logger(DSRequest.class.getName());
		
	DataSource ds;					// Current DataSource for this request
    
    private List outputs = null;   // optional output field list

    private List includeFrom = new ArrayList<>();
    private List consolidatedOutputs;
	
    /**
     * Fetch all values for fields included from related DataSources, for the
     * record(s) held in the response given as input to this method.
     * 
     * @param response
     * @return this DSRequest
     * @throws Exception
     */
	private DSRequest fetchRelatedValues(DSResponse response) throws Exception {
		
		// get the outputs field list if available
        List mappedFieldNames = null;
        // A null consolidatedOutputs means there is no output list, so every included field counts
        // as requested.
        if(consolidatedOutputs != null) {
        	// mapRawOutputFieldNames changes the list it is given, so a copy is mapped and
        	// consolidatedOutputs keeps its own names.
        	mappedFieldNames = new ArrayList(consolidatedOutputs);
            mapRawOutputFieldNames(mappedFieldNames);
        }
        
		DataSource ds = this.getDataSource();
		
		if(!ds.canJoinIncludedFields()) {
			// iterate over all IncludeFrom entries, for fields included
			// from dataSources other than this one
			
			List includedDataSources = new ArrayList();
			Iterator i = includeFrom.iterator();
			while(i.hasNext()) {
				IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
				// If in error, we can't do anything with it anyway, so skip
				if(!incFrom.isInError() && !incFrom.isCriteria()) {
					// mapped field names will be null if the DSRequest has no specified outputs
					// in this case, we just need to add everything to our set of dataSources
					if( (mappedFieldNames==null || mappedFieldNames.contains(incFrom.getThisFieldName())) && !includedDataSources.contains(incFrom.getDataSourceName()) ) {
						// Each related DataSource is listed once, so it is fetched once however
						// many fields come from it.
						includedDataSources.add(incFrom.getDataSourceName());	
					}
				}
			}
			i = includedDataSources.iterator();
			while(i.hasNext()) {
				String dsName = (String)i.next();
				Relation relation = null;
				List outputs = new ArrayList();
                List mappedOutputs = new ArrayList();
				Iterator i2 = includeFrom.iterator();
				// Once a DataSource is chosen, every included field from it is fetched, not only
				// those named in the outputs.
				while(i2.hasNext()) {
					IncludeFromDefinition incFrom = (IncludeFromDefinition)i2.next();
					// For this datasource, add it in
					if(!incFrom.isInError() && !incFrom.isCriteria()) {
						if(dsName.equals(incFrom.getDataSourceName()) ) {
							// The relation comes from the first include entry for this DataSource,
							// and every other field from it is matched through that same relation.
							if(relation == null) {
								relation = incFrom.getRelation();
							}
							// outputs and mappedOutputs are parallel lists. Each index in outputs
							// names a field in the related DataSource, and the same index in
							// mappedOutputs names that field in this DataSource's records. Every
							// add must go to both lists in the same order, or values are copied
							// into the wrong fields.
							mappedOutputs.add(incFrom.getThisFieldName());
							outputs.add(incFrom.getIncludedFieldName());
						}
					}
				}
				applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);
			}
			
		} else {  // may be able to do a join - skip the joinable steps of each includeFrom chain
			// iterate over all IncludeFrom entries, for fields included
			// from dataSources other than this one
			
			List includedDataSources = new ArrayList();
			Iterator i = includeFrom.iterator();
			while(i.hasNext()) {
				IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
				// If in error, we can't do anything with it anyway, so skip
				if(!incFrom.isInError() && !incFrom.isCriteria()) {
					// follow the chain past every DataSource that can join its included fields
					while(incFrom != null && incFrom.getDataSource().canJoinIncludedFields())
						incFrom = incFrom.getTargetIncludeFrom();

					if(incFrom == null) continue;


					if( (mappedFieldNames==null || mappedFieldNames.contains(incFrom.getThisFieldName())) && !includedDataSources.contains(incFrom.getDataSourceName()) ) {
						includedDataSources.add(incFrom.getDataSourceName());	
					}
				}
			}

			i = includedDataSources.iterator();
			while(i.hasNext()) {
				String dsName = (String)i.next();
				Relation relation = null;
				List outputs = new ArrayList();
                List mappedOutputs = new ArrayList();
				Iterator i2 = includeFrom.iterator();
				while(i2.hasNext()) {
					IncludeFromDefinition incFrom = (IncludeFromDefinition)i2.next();
					// For this datasource, add it in
					if(!incFrom.isInError() && !incFrom.isCriteria()) {
						if(dsName.equals(incFrom.getDataSourceName())  ) {
							// Again, skip the joinable steps of the chain
							while(incFrom != null && incFrom.getDataSource().canJoinIncludedFields())
								incFrom = incFrom.getTargetIncludeFrom();

							if(incFrom == null) continue;

							// In this branch, the relation and field names come from the first
							// non-joinable step of the chain, not from the entry itself.
							if(relation == null) {
								relation = incFrom.getRelation();
							}
							mappedOutputs.add(incFrom.getThisFieldName());
							outputs.add(incFrom.getIncludedFieldName());
						}
					}
				}
				applyRelatedDSRequest(dsName, outputs, mappedOutputs, relation, response);
			}
			
		}
		
		return this;
	}

	
    /**
     * Set to true on child requests that must return criteria fields from a related DataSource.
     */
    private boolean selectCriteriaFields = false;
    
    /**
     * For fetch operations, should fields that are part of the request criteria be automatically
     * selected if not already present in the output list? Defaults to <code>false</code>
     * 
     * @return should fields from the request criteria that are not in the selected field list be added to it?
     */
    public boolean selectCriteriaFields() {
        return selectCriteriaFields;
    }
    
    /**
     * For fetch operations, should fields that are part of the request criteria be automatically
     * selected if not already present in the output list? Defaults to <code>false</code>
     * 
     * @param newVal should criteria fields be automatically included in the select clause?
     * @return this DSRequest
     */
    public DSRequest setSelectCriteriaFields(boolean newVal) {
        selectCriteriaFields = newVal;
        return this;
    }
    
    /**
     * Set to true on child requests that must return sort fields from a related DataSource.
     */
    private boolean selectSortByFields = false;
    
    /**
     * For fetch operations, should fields that are part of the request sort list be automatically
     * selected if not already present in the output list? Defaults to <code>false</code>
     * 
     * @return should fields from the request sort list that are not in the selected field list be added to it?
     */
    public boolean selectSortByFields() {
        return selectSortByFields;
    }
    
    /**
     * For fetch operations, should fields that are part of the request sort list be automatically
     * selected if not already present in the output list? Defaults to <code>false</code>
     * 
     * @param newVal should sort fields be automatically included in the select clause?
     * @return this DSRequest
     */
    public DSRequest setSelectSortByFields(boolean newVal) {
        selectSortByFields = newVal;
        return this;
    }
    
    /**
     * Whether this request is a subquery.
     */
    private boolean isSubquery = false;

    /**
     * Tell if request is a subquery
     * @return true if the request was issued for a subquery
     */
    public boolean isSubquery() {
    	return isSubquery;
    }

    /**
     * Sets the subquery flag. To be called only internally
     * @param val
     */
    void setIsSubquery(boolean val) {
    	isSubquery = val;
    }
    
    private String forcedAlias = null;
    
    /**
     * The table alias forced on this request, if any.
     * 
     * @see #setForcedAlias
     * 
     * @return the alias to use (if any)
     */
    public String getForcedAlias() {
                return forcedAlias;
    }
    
    /**
     * Force the table alias to be of the specified value.
     * 
     * @see #getForcedAlias
     * 
     * @param forcedAlias the alias to use (if any)
     * @return this DSRequest
     */
    public DSRequest setForcedAlias(String forcedAlias) {
                this.forcedAlias = forcedAlias;
                return this;
    }
	
    // for DRS: specify single field to output subquery results into
    private String queryOutput = null;
    
    /**
     * Get the <code>queryOutput</code> value: the name of the single field into which
     * subquery results are output.
     * 
     * @return value of core <code>queryOutput</code> property.
     */
    public String getQueryOutput() {
    	return queryOutput;
    }

    /**
     * Set the <code>queryOutput</code> value: the name of the single field into which
     * subquery results are output.
     * 
     * @param value new value for the <code>queryOutput</code> setting
     */
    public void setQueryOutput(String value) {
    	queryOutput = value;
    }
    
    // boolean for internal use, indicates whether we're a related fetch or a user-driven one
    private boolean isNestedSubRequest = false;
    
    private DSRequest applyRelatedDSRequest(String dsName, List outputs, List mappedOutputs, Relation relation, DSResponse response) throws Exception {
        // check to make sure we have data to work with
        List dataList = response.getRecords();
        // With no records there is nothing to enrich, and no related fetch is issued.
        if (dataList == null || dataList.size() == 0) return this;
        
//      assemble criteria by going through all records
        Map criteriaValuesMap = new HashMap();
        Set criteriaValuesSet = new HashSet();
        for(int i=0; i<dataList.size(); i++) {
            Map record = (Map)dataList.get(i);
            Map criteriaValue = new HashMap();
            List keyValues = new ArrayList();
            StringBuffer mapKey = new StringBuffer();
            if(relation.isComposite()){
                for(int k=0; k<relation.getFromFields().size(); k++) {
                    DSField fromField = (DSField) relation.getFromFields().get(k);
                    DSField toField = (DSField) relation.getToFields().get(k);
                    String keyFrom = fromField.getName();
                    String keyTo = toField.getName();
                    Object value = record.get(keyFrom);

                    // With join type 0, a record that lacks a key value is removed from the
                    // response data instead of being matched. Null key values under other join
                    // types are kept and used as criteria.
                    if (value == null && fromField.getJoinType() == 0) {
                        // a missing key value drops the record
                        dataList.remove(i);
                        response.setData(dataList);
                        break;
                    } else {
                        // we need to keep populating the map
                        keyValues.add(value);
                        if(mapKey.length()!=0) {
                            mapKey.append("_");
                        }
                        // Composite key values are joined with "_" into one string key. For
                        // example, values 7 and "A" give "7_A", and a null value adds an empty
                        // string. Records whose keys join to the same string share one criteria
                        // entry, so each key combination is fetched once.
                        mapKey.append(value==null?"":value.toString());
                        criteriaValue.put(keyTo, value);
                    }
                }
                if(!criteriaValuesMap.containsKey(mapKey.toString()))
                    criteriaValuesMap.put(mapKey.toString(), criteriaValue);
            } else {
                // a one-to-many relation has many records with the same fromField.getName() value.
                // criteriaValues should only consist of unique values.
                Object value = record.get(((DSField)relation.getFromFields().get(0)).getName());
                // Nulls are left out, and the set holds each foreign key value once, however many
                // records share it.
                if (value != null && !criteriaValuesSet.contains(value))
                    criteriaValuesSet.add(value);
            }
        }
    
        // apply this criteria to a child DSRequest with the fields in outputs
        DSRequest req = new DSRequest(dsName, "fetch", this.getRPCManager());
        req.setRPCManager(this.getRPCManager());
        int c = 0;
        // add the fields we need to match records
        for (DSField toField : relation.getToFields()) {
            if (!outputs.contains(toField.getName())) {
                outputs.add(toField.getName());
                mappedOutputs.add( ((DSField)relation.getFromFields().get(c)).getName() );
            }
            c++;
        }
        // check criteria and sortBy for fields from this related DS and add those too
        for (Iterator i1 = getCriteria().keySet().iterator(); i1.hasNext();) {
            String fieldName = (String) i1.next();
            IncludeFromDefinition incFrom = IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);
            if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
                // fetch the raw included field name from the child ds and keep track of our
                // mapped name for later re-insertion
                outputs.add(incFrom.getIncludedFieldName());
                mappedOutputs.add(incFrom.getThisFieldName());
                req.setSelectCriteriaFields(true);
            }
        }
        for (Iterator i1 = getSortByFields().iterator(); i1.hasNext();) {
            String fieldName = (String) i1.next();
            IncludeFromDefinition incFrom = IncludeFromDefinition.forSortByField(includeFrom, fieldName, false);
            if (incFrom != null && incFrom.getDataSourceName().equals(dsName)) {
                // fetch the raw included field name from the child ds and keep track of our
                // mapped name for later re-insertion
                outputs.add(incFrom.getIncludedFieldName());
                mappedOutputs.add(incFrom.getThisFieldName());
                req.setSelectSortByFields(true);
            }
        }
        req.setOutputs(outputs);
        DSResponse work = null;
        DataSource ds = req.getDataSource();
        if(relation.isComposite()) {
//          if advanced criteria are allowed, just do a fetch with the keys for criteria and fetch all at once
            if(ds.allowAdvancedCriteria()){
                int cn = 0;
                // One "or" of "and" groups covers every key combination. For example, keys
                // {a:1,b:2} and {a:3,b:4} give or(and(a=1,b=2), and(a=3,b=4)), so a single fetch
                // serves all records.
                Criterion[] crits = new Criterion[criteriaValuesMap.keySet().size()];
                for (Iterator i = criteriaValuesMap.keySet().iterator(); i.hasNext();) {
                    Map rawCrit = (Map) criteriaValuesMap.get(i.next());
                    Criterion[] inner = new SimpleCriterion[rawCrit.keySet().size()];
                    int cn2 = 0;
                    for (Iterator i2 = rawCrit.keySet().iterator(); i2.hasNext();) {
                        String fieldName = (String) i2.next();
                        inner[cn2++] = new SimpleCriterion(fieldName, "equals", rawCrit.get(fieldName));
                    }
                    crits[cn++] = new AndCriterion(inner);
                }
                req.setAdvancedCriteria(new AdvancedCriteria("or", crits));
                // The child is marked nested so that its own manual filter step does not filter
                // these results again.
                req.isNestedSubRequest = true;
                work = req.execute();
            } else {            
            	// We need to fetch on a record-by-record basis.

                work = fetchRecordByRecord(ds, criteriaValuesMap);
            }
        } else {
            Map criteria = new HashMap();
            // This is a single fetch whose criteria hold every distinct key value as a list.
            criteria.put(((DSField)relation.getToFields().get(0)).getName(), new ArrayList(criteriaValuesSet));
            req.setCriteria(criteria);
            req.isNestedSubRequest = true;
            work = req.execute();
        }
        
        // If we got nothing, just return 
        if(work == null) return this;
        // Otherwise, blow through the data and copy the appropriate values into this DS's records  
        Object responseData  = work.getData();
        List responseList = null;
        // unpack data to the most useful form - a Java List of Java Maps
        if(responseData instanceof List) {
            responseList = (List)responseData;
        } else if(responseData instanceof Map) {
            responseList = new ArrayList();
            responseList.add(responseData);
        } else if(responseData instanceof JSONFilter) {
            // it's an object that might be a list, that's wrapped in a JSON Filter
            // extract it and see what we got
            responseData = ((JSONFilter)responseData).getObj();
            if(responseData instanceof List) {
                responseList = (List)responseData;
            } else if(responseData instanceof Map) {
                responseList = new ArrayList();
                responseList.add(responseData);
            }
        }
        // warn and return if we failed to extract usable data
        if(responseList == null) {
            log.warn("Unable to handle response data during processing of related DSRequests. " +
                    "The custom DataSource returned a data member of type '"+(responseData == null ? "null" : responseData.getClass().getName())
                    +"'; we expect a List of Maps or a single Map, or a JSONFilter wrapping a List " +
                    "of Maps or a single Map");
            return this;
        }

        // pre-build an index into the records we got, rather than searching the
        // responseList from end to end for each record
        Map index = new HashMap();
// loop through original data and house responses
        for(int i=0; i<dataList.size(); i++) {
            // get the record and the criteria values we had used to fetch it
            Map record = (Map)dataList.get(i);
            // This from-side key string must be built the same way as the to-side value from
            // getToFieldIndexValue, or no related record will match.
            String criteriaValue = relation.getFromFieldIndexValue(record);
            int indexEntry = -1;
            Map subRecord = null;
            Map summarizedValues = new HashMap();
            // A mapped field that declares includeSummaryFunction takes the function's result over
            // all matching related records, not the single indexed record. Below, summarizedValues
            // wins over the plain copy.
            for(int j = 0; j < mappedOutputs.size(); j++) {
                String fieldName = (String)mappedOutputs.get(j);
                DSField field = getDataSource().getField(fieldName);
                String funcName = (String)((field==null)? null : field.get("includeSummaryFunction"));
                if(funcName != null) { 
                    SummaryFunctions.SummaryFunction func = SummaryFunctions.getSummaryFunction(funcName.toLowerCase());
                    if(func != null) {
                        List<DSField> criteriaToFields = relation.getToFields();
                        if(criteriaToFields == null) {
                            log.warn("Trying to manually filter related records for an aggregate function, we found no fields in the relation from dataSource " +
                                            relation.getFromDataSource().getName()+" to dataSource "+relation.getToDataSource().getName()+".  This is an " +
                                            "unexpected and unrecoverable state - bailing out");
                            return this;
                        }
                        if(criteriaToFields.size()>1) {
                            log.warn("Trying to manually filter related records for an aggregate function, we found a composite key " +
                                            "relation from dataSource " +
                                            relation.getFromDataSource().getName()+" to dataSource "+relation.getToDataSource().getName()+
                                            ".  Manually-resolved aggregate function relations are not currently supported with composite " +
                                            "keys.  We will use just the first key - this may well give incorrect results");
                        }
                        Map innerCrit = new HashMap();
                        innerCrit.put(criteriaToFields.get(0).getName(), criteriaValue);
                        // req is reused here. Its criteria are overwritten with this record's key,
                        // so manuallyApplyRequestCriteria picks only the related rows that belong
                        // to this record. Only the first to-field is used, as the warning above
                        // says.
                        req.setCriteria(innerCrit);
                        // pick the related records matching this record, on which to compute the aggregate
                        List<Map> matchingSubset = req.manuallyApplyRequestCriteria(responseList);
                        // now we can just call summarize
                        String includingFieldName = (String) outputs.get(j);
                        DSField includingField = req.getDataSource().getField(includingFieldName);
                        summarizedValues.put(fieldName, func.apply(matchingSubset, req.getDataSource(), includingField));
                    }
                }
            }
            // Records without a key value get no included values at all.
            if (criteriaValue != null) {
                // search for the index of the criteria value
                if (!index.containsKey(criteriaValue)) {
                    for(int j=0; j<responseList.size(); j++) {
                        subRecord = (Map)responseList.get(j);
                        if(criteriaValue.equals(relation.getToFieldIndexValue(subRecord))) {
                            index.put(criteriaValue, j);
                            indexEntry = j;
                            break;
                        }
                    }
                } else {
                    indexEntry = (Integer) index.get(criteriaValue);
                    subRecord = (Map) responseList.get(indexEntry);
                }
                // When no related record matches, the included fields of this record are left as
                // they are and nothing is written.
                if(indexEntry==-1) {
                    if(!relation.isComposite()) {
                        log.info("In response from related DataSource '" + dsName + "' we could not find a record where " +
                                 "primary key field '"+ ((DSField)relation.getToFields().get(0)).getName() +"' matched the value " +
                                 "of the foreign key field '" + ((DSField)relation.getFromFields().get(0)).getName() + "' for value [" + criteriaValue + "]. " +
                                 "Values from that related DS will be null");
                    } else {
                        log.info("In response from related DataSource '" + dsName + "' we encountered a record where " +
                                 "primary key field values could not be matched with foreign key field values " +
                                 "(in other words, there is a missing record in the response)");
                    }
                } else {
                    // fill fields in the outer record with any required fields from the inner one
                    Iterator i2 = outputs.iterator();
                    Iterator i3 = mappedOutputs.iterator();
                    while(i2.hasNext()) {
                        String includedFieldName = (String)i2.next();
                        String thisFieldName = (String)i3.next();
                        // Key fields were mapped to the from-field names, which the record already
                        // holds, so they are not copied back.
                        if(relation.isAToField(includedFieldName)) continue; // relation key fields are not copied
                        if(summarizedValues.containsKey(thisFieldName)) {
                            record.put(thisFieldName, summarizedValues.get(thisFieldName));
                        } else {
                            // An included field absent from the related record is written as null.
                            record.put(thisFieldName, subRecord.get(includedFieldName));
                        }
                    }
                }
            }
        }

        return this;
    }
	 
    
    /**
     * Fetches each key combination separately and gathers the first record of each result into one
     * response. Empty results are skipped with a warning. Only data is set on the returned
     * response, not row counts.
     */
    protected DSResponse fetchRecordByRecord(DataSource ds, Map criteriaValues) throws Exception {
        List dataList = new ArrayList();

        // for each value, perform a fetch
        for (Iterator i = criteriaValues.keySet().iterator(); i.hasNext();) {
            DSRequest req = new DSRequest(ds.getName(), "fetch");
            Object critValues = criteriaValues.get(i.next());
            req.setCriteria(critValues);
            req.isNestedSubRequest = true;

            DSResponse resp = req.execute();
            List records = resp.getRecords();

            if (records == null || records.size() == 0) {
                log.warn("Got null or empty data from a fetch on DataSource "+ds.getName()+" with criteria: "+req.getCriteria());
                continue;
            }
            // A fetch by full key is expected to give one record, so any extras are dropped.
            if (records.size() > 1)
                log.warn("Got more than one record from a PK fetch on DataSource "+ds.getName()+"; ignoring all but the first.  Criteria " +
                		"was: "+req.getCriteria());

            dataList.add(records.get(0));
        }

        DSResponse resp = new DSResponse();
        resp.setData(dataList);

        return resp;
    }

    /**
     * Given a list of records, apply the criteria already associated with this
     * DSRequest (or its pre-aggregation criteria, where the DataSource applies
     * manual aggregation) and return the matching records.
     * @param data a List of Maps
     * @return A List of the input records that match the criteria.  If the criteria
     * match nothing, the returned List will have zero elements
     * 
     * @throws Exception The internal call to {@link DSRequest#getDataSource getDataSource} will
     * throw an exception on any problem with DS resolution. 
     */
    @SuppressWarnings("unchecked")
	public List<Map> manuallyApplyRequestCriteria(List<Map> data) throws Exception {
        // if the DataSource applies manual aggregation, filter by the pre-aggregation
        // criteria rather than the request's whole criteria
    	
    	Map crit = getCriteria();
        // Null criteria are treated as empty criteria.
        if(crit == null) crit = new HashMap();
        DataSource _ds = getDataSource();
        // With manual aggregation, only the pre-aggregation criteria apply. If there are none,
        // every input record is returned in a new list.
        if(_ds != null && _ds.shouldApplyManualAggregation()) {
	        Object preAgg = getPreAggregationCriteria(crit);
	        if(preAgg == null) return new ArrayList(data);
	        crit = getCriteria(false, preAgg);
        }
        
        // wrap the data in a response to filter it
        DSResponse resp = new DSResponse(data);
        
        // forceFilter is true because requests built for related values carry isNestedSubRequest.
        // Without it, applyManualFilter would return without filtering them.
        applyManualFilter(resp, crit, true);
        return (List<Map>)resp.getData();
    }
    
    /**
     * Apply manual filtering to the given response
     * 
     * @throws Exception The internal call to {@link DSRequest#getDataSource getDataSource} will
     * throw an exception on any problem with DS resolution. 
     */
    private void applyManualFilter(DSResponse response, Object pCriteria) throws Exception {
        applyManualFilter(response, pCriteria, false);
    }
    
    /**
     * Apply manual filtering to the given response.
     * 
     * @param forceFilter filter even when this is a nested related request
     * 
     * @throws Exception The internal call to {@link DSRequest#getDataSource getDataSource} will
     * throw an exception on any problem with DS resolution. 
     */
    private void applyManualFilter(DSResponse response, Object pCriteria, boolean forceFilter) throws Exception {
        
        // Null criteria means the call only serves include-from fields. In that case it uses the
        // request's pre-aggregation criteria when present, or its plain criteria otherwise.
        boolean processIncludeFromsOnly = pCriteria == null;
        Map criteria = null;
        if(pCriteria == null) {
	        Object preAgg = getAttribute("_preAggregationCriteria");
	        criteria = (preAgg != null)
							? getCriteria(false, preAgg)
							: getCriteria();
        } else {
        	criteria = getCriteria(false,pCriteria);
        }
        
        // Nothing is included from other DataSources, so there is nothing to filter.
        if(processIncludeFromsOnly && (includeFrom == null || includeFrom.size() == 0)) {
            return;            
        }
        
        // don't filter requests issued internally for related values unless forced
        if(!forceFilter && isNestedSubRequest) { 
            return;
        }

        // bail if we have a limited resultset and we need to build a filter
        if (getEndRow() != -1 && getNonSqlCriteriaFields() != null) {
            log.warn("SmartClient/SmartGWT Server does not currently support sort or filter on fields " +
                     "from non-SQL DataSources when performing paged fetches. If you need to sort or filter on these fields, " +
                     "use a basic fetch (ie, do not specify endRow), but be aware that this may drastically affect performance.  " +
                     "The following fields have been dropped from the specified criteria: " + getNonSqlCriteriaFields());
            return;
        }
        
        DataSource ds = getDataSource();
        boolean isAdvanced = AdvancedCriteria.isAdvancedCriteria(criteria);
        
        // filter only where there is non-SQL criteria or the DataSource can't join included fields
        if(hasNonSqlCriteria() || (ds != null && !ds.canJoinIncludedFields()) ) {
            int removed = 0;
   
            AdvancedCriteria ac = null;
            SimpleCriteria sc = null;
            Evaluator evaluator = new Evaluator();
            
			String textMatchStyle = (String)getOperationProperty("textMatchStyle");
            // filter operations default to substring matching
			if(textMatchStyle == null && "filter".equals(getOperationType())) textMatchStyle = "substring";
            
            if(isAdvanced) {
                // work on a copy of the criteria
            	Map workCrit = new HashMap(criteria);
            	
            	if(ds instanceof BasicDataSource)
            		com.belvenix.criteria.AdvancedCriteria.applySubqueryShortcuts(workCrit);
        	
            	mapRawAdvancedCriteria(workCrit);

                // if the ds is Basic, kick off subquery resolution
                if(ds instanceof BasicDataSource)
                	com.belvenix.criteria.AdvancedCriteria.resolveSubqueries(workCrit, 
                					new DSRequestSubqueryResolver((BasicDataSource) ds));

            	ac = Evaluator.parseAdvancedCriteria(workCrit);
            } else {
                sc = new com.belvenix.criteria.SimpleCriteria(criteria);
            	mapSimpleCriteria(sc);
            }
            
            //get criteria field names
            List criteriaFields = new ArrayList(criteria.keySet());
            if (isAdvanced) {
                criteriaFields = DataSource.extractFieldNamesFromAdvancedCriteria(criteria);
            }
            mapRawCriteriaFieldNames(criteriaFields);

            //figure out what the data is
            List dataList = null;
            Object data = response.getData();
            if(data instanceof List) {
                dataList = (List)data;
            } else if (data instanceof Map) {
                dataList = new ArrayList();
                dataList.add(data);
            }else if(data instanceof JSONFilter) {
                // it's an object that might be a list, that's wrapped in a JSON Filter
                // extract it and see what we got
                data = ((JSONFilter)data).getObj();
                if(data instanceof List) {
                    dataList = (List)data;
                } else if(data instanceof Map) {
                    dataList = new ArrayList();
                    dataList.add(data);
                }
            }

            //if we failed to extract a list, give up
            if(dataList == null) {
                log.warn("DSResponse data was of unexpected type: "+(data == null ? "null" : data.getClass().getName())+".  Abandoning manual filter/sort");
                return;
            }
            
            if(dataList.size() == 0) {
                log.debug("In manual filter/sort, primary resultset was empty so nothing to do");
                return;
            }
            
            //iterate over the criteria fields, and if any of them do not exist in the first record warn user
            Object recordObj = dataList.get(0);
            Map record;
            
			if(recordObj instanceof Map) {
		    	record = (Map)recordObj;
		    } else { // not a Map, get the field values out into a Map
		    	// Records that are not Maps are read through the DataSource's property access.
		    	record = (Map)getDataSource().getProperties(recordObj);
		    }
            
            String fieldList = "";
            for(Iterator i = criteriaFields.iterator(); i.hasNext(); ) {
            	String fieldName = (String)i.next();
            	if(record.containsKey(fieldName) == false) {
            		if(fieldList.length() > 0) fieldList += ", ";
            		fieldList += fieldName;
            	}
            }
            if(fieldList.length() > 0) {
            	log.warn("In manual filter, we found filter values for which there is no corresponding field in the first record " +
            			"of the resultset.  This may be expected, but it may be an indicator that you are not fetching all required fields -" +
            			" manual (ie, non-SQL) sort and filter can only work if you actually fetch the criteria and sortBy fields " +
            			"from the database. Affected fields: "+fieldList);
            }
            
            // remove any record that does not fit the criteria from a copy of the data
            dataList = new ArrayList(response.getDataList());
            for(Iterator i = dataList.iterator(); i.hasNext(); ) {

				recordObj = i.next();
				if(recordObj instanceof Map) {
                	record = (Map)recordObj;
                } else {
                    record = (Map)getDataSource().getProperties(recordObj);
                }
				
				if(isAdvanced) {
					if(!evaluator.valuesMatchCriteria(record, ac)) {
						removed++;
						i.remove();
					}
				} else {
					if(!evaluator.valuesMatchCriteria(record, sc, textMatchStyle)) {
						removed++;
						i.remove();
					}
				}
            }
            response.setData(dataList);
            // update rowcounts
            if(removed > 0) {
            	// Row counts drop by the number removed. For example, totalRows of 50 with 5
            	// removed becomes 45, and endRow moves back by the same amount.
            	response.setTotalRows(response.getTotalRows() - removed);
            	response.setEndRow(response.getEndRow() - removed);
            }
        }
        return;
    }

	

    public boolean hasNonSqlCriteria() throws Exception {
        return getNonSqlCriteriaFields() != null;
    }
    
}
