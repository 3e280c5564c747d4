package com.belvenix.datasource;
import com.belvenix.base.Base;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.OperatorBase;
import com.belvenix.criteria.SimpleCriteria;
import com.belvenix.criteria.criterion.CustomCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BaseRequest;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.DataTools;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Implements Callable so a request can be run as a task that returns its DSResponse.
 */
public class DSRequest extends BaseRequest<DSRequest, DSResponse> implements Committable, Callable<DSResponse> {

    private static Logger log = new Logger(DSRequest.class.getName());
    private Map requestData;
    private boolean beenThroughDMI = false;
    private Object workingCriteria;
    DataSource ds;

    private List includeFrom = new ArrayList();

	//  Request Extensions : utility methods
    //-----------------------------------------------------------------------------------

    /**
     * Returns the names of the criteria fields that are included from a DataSource
     * which cannot join included fields, so they cannot be handled in the query.
     *
     * @return the set of such field names, or null if there are none or the request
     *      is in union mode against a SQL DataSource
     * @throws Exception an exception occurred
     */
    public Set getNonSqlCriteriaFields() throws Exception {

        UnionDataSource unionDs = (UnionDataSource)getAttribute("unionDataSource");
        // In union mode against a SQL DataSource, no criteria field is reported as non-SQL.
        if (Boolean.TRUE.equals(getAttribute("unionMode")) && unionDs != null && unionDs.isSQLDataSource(unionDs))
            return null;

        boolean isAdvanced = AdvancedCriteria.isAdvancedCriteria(getCriteria());
        List criteriaFields = new ArrayList(getCriteria().keySet());
        if (isAdvanced) {
            getDataSource();
            criteriaFields = DataSource.extractFieldNamesFromAdvancedCriteria(getCriteria());

        }

        //map from included (subfield) names to thisField names
        mapRawCriteriaFieldNames(criteriaFields);

        Set nonSql = null;

        Iterator i = includeFrom.iterator();
        while (i.hasNext()) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            String fromField = incFrom.getThisFieldName();

            if (criteriaFields.contains(fromField)) {
                while (incFrom != null) {

                    // The local field is reported if any link in the include chain cannot join,
                    // not just the first one.
                    if (!incFrom.getDataSource().canJoinIncludedFields()) {
                        if (nonSql == null) nonSql = new HashSet();
                        nonSql.add(fromField);
                    }

                    // test all of the "targetIncludeFrom" links in the chain
                    incFrom = incFrom.getTargetIncludeFrom();
                }
            }

        }

        // Null rather than an empty set means every criteria field can be handled in the query.
        return nonSql;
    }

    private boolean testCriteriaDivisibilityRecursively(Map criteria, boolean negated) {
        String operator = (String)criteria.get("operator");
        List subCriteria = (List)criteria.get("criteria");

        //if we're in a "not" we switch the meaning of "or" and "and"
        if (operator.equals("not")) negated = !negated;

        if ((operator.equals("or") && !negated) ||
            (operator.equals("and") && negated)) {
            // a disjunction (or a negated conjunction) cannot be divided
            return false;
        } else if (subCriteria == null) {
            // a criterion with no subcriteria does not prevent divisibility
            return true;
        } else {
            // A node is divisible only if every subcriterion is, and the current negation state
            // carries down into each one.
            for (int i = 0; i < subCriteria.size(); i++) {
                Map subCrit = (Map) subCriteria.get(i);
                if (!testCriteriaDivisibilityRecursively(subCrit, negated))
                    return false;
            }
        }

        return true;
    }

    /**
     * Tells whether the criteria on this request is divisible.  Criteria that is
     * not advanced is always divisible; advanced criteria is divisible unless it
     * contains an "or" (or a negated "and") anywhere in its tree.
     *
     * @return true if the criteria is divisible, false otherwise
     * @throws Exception an exception occurred
     */
    public boolean criteriaIsDivisible() throws Exception {
        if (!getDataSource().isAdvancedCriteria(getCriteria()))
            return true;

        return testCriteriaDivisibilityRecursively(getCriteria(), false);
    }

    /**
     * Tells whether the requested sort fields can be sorted in the query.  A sort
     * on an included field is only possible if every DataSource in its include
     * chain can join included fields.
     *
     * @return true if the sort fields can be sorted in the query, false otherwise
     * @throws Exception an exception occurred
     */
    public boolean canSortInQuery() throws Exception {

        //chop - strip out a "-" if it is there to signal "descending sort" for
        // field
        List sortByUndecorated = new ArrayList();
        Iterator i = getSortByFields().iterator();
        while (i.hasNext()) {
            String fieldName = new String((String) i.next());
            // A leading "-" only marks descending order and is not part of the field name.
            if (fieldName.indexOf("-") == 0)
                fieldName = fieldName.substring(1);
            sortByUndecorated.add(fieldName);
        }

        i = includeFrom.iterator();
        while (i.hasNext()) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();

            // A sort field can name the local field or the "dataSource.field" form of the included
            // field, and either form triggers the chain check.
            if (sortByUndecorated.contains(incFrom.getThisFieldName())
                || sortByUndecorated.contains(incFrom.getDataSourceName()+"."+incFrom.getIncludedFieldName()))
            {
                // A single DataSource anywhere in the targetIncludeFrom chain that cannot join
                // makes in-query sorting impossible.
                while (incFrom != null) {

                    if (!incFrom.getDataSource().canJoinIncludedFields()) {
                        return false;
                    }

                    // test all of the "targetIncludeFrom" links in the chain
                    incFrom = incFrom.getTargetIncludeFrom();
                }
            }

        }

        return true;
    }

	//  For manual in-memory processing requests
    //-----------------------------------------------------------------------------------

	private Comparator comparator = new Comparator() {
        public int compare(Object arg0, Object arg1) {
            // Null records sort before non-null ones, and the same rule applies to null field
            // values below.
            if (arg0 == null) {
                if (arg1 == null) return 0;
                return -1;
            }
            if (arg1 == null)                                                           	return 1;
            
            Map map0;
            Map map1;
            
            if (arg0 instanceof Map) {
            	map0 = (Map)arg0;
            	map1 = (Map)arg1;
            } else {
            	try {
					// Records that are not Maps are read through the DataSource's property access
					// so both kinds sort by field name.
					map0 = getDataSource().getProperties(arg0);
					map1 = getDataSource().getProperties(arg1);
				} catch (Exception e) {
					log.warn("Exception during sorting", e);
					// If properties cannot be read, the pair is treated as equal rather than
					// failing the sort.
					return 0;
				}
            }   
            
            Iterator i = getSortByFields().iterator();
            while (i.hasNext()) {
                String fieldName = (String) i.next();

                boolean descending = false;
                if (fieldName.indexOf("-") == 0) {
                    fieldName = fieldName.substring(1);
                    descending = true;
                }

                // An included sort field is read from the local field it is stored under in the
                // record.
                IncludeFromDefinition incFrom = 
                    IncludeFromDefinition.forSortByField(
                        includeFrom, fieldName, true);

                if (incFrom != null) fieldName = incFrom.getThisFieldName();

				Object value0 = map0.get(fieldName);
				Object value1 = map1.get(fieldName);

				if (value0 == null) {
					if (value1 == null) return 0;
					return -1;
				}
				if (value1 == null) {
					return 1;
				}                

	            if (value0 instanceof Comparable) {
	                int result = 0;
	                try {
	                    result = ((Comparable)value0).compareTo(value1);
	                } catch(Exception e) {
	                    
	                	// if comparing different Number types e.g. Integer vs Double,
	                	// compare as BigDecimal rounded to some precision to handle floating point 
	                	// errors.
	                	if (value0 instanceof Number && value1 instanceof Number) {
	
		                	try {
		                		// The Integer-versus-Double case throws from compareTo, so both
		                		// numbers are rounded to the configured scale (default 3, HALF_UP)
		                		// before comparing. For example, Integer 2 and Double 2.0000001
		                		// both become 2.000 and count as equal, so the next sort field
		                		// decides.
		                		int dp = Base.config.getInt("manual.server.sort.rounding.scale", 3);            		                		
		                		BigDecimal bd0,bd1;
		                		bd0 = new BigDecimal(((Number)value0).doubleValue());
		                		bd0 = bd0.setScale(dp, RoundingMode.HALF_UP);		                		
		                		bd1 = new BigDecimal(((Number)value1).doubleValue());
		                		bd1 = bd1.setScale(dp, RoundingMode.HALF_UP);
		    					result = bd0.compareTo(bd1);
		                	} catch (Exception e2) {
		                		log.warn("Error comparing values "+value0 + " and "+value1 + " for field "+fieldName);
		                		// If the BigDecimal fallback also fails, the first
		                		// ClassCastException from compareTo is rethrown rather than the
		                		// rounding error.
		                		throw e; // the *original* exception
		                	}
	                	}
	                }
	
	                // A zero result falls through to the next sort field. So does a comparison
	                // that threw on non-numeric values, and so does a value that is not
	                // Comparable.
	                if (result != 0) {
	                    return result * (descending ? -1 : 1);
	                }
	            }
	        }
	
	        return 0;
        }
    };
    
    public DSRequest setComparator(Comparator comparator) {
    	this.comparator = comparator;    	
    	return this;
    }
    
    public Comparator getComparator() {    	
    	return this.comparator;
    }
    
	protected DSRequest applyManualSort(DSResponse response) throws Exception {
		return applyManualSort(response, false);
	}

	protected DSRequest applyManualSort(DSResponse response, 
			boolean force) throws Exception {

		// In-memory sorting only happens when the query itself cannot sort, unless force is set.
		// It sorts the response's data list in place with the current comparator, which
		// setComparator can replace.
		if (force || !canSortInQuery()) {
			Collections.sort(response.getDataList(), this.comparator);
		}

		return this;
	}

	@SuppressWarnings("unchecked")
	private boolean applyManualGroupByAndAggregation(DSResponse response) throws Exception {
		DataSource ds = getDataSource();

		// Returning false means the response data was not replaced.
		if (!ds.shouldApplyManualAggregation()) return false;

		List<String> groupByFields = null;

		groupByFields = getGroupBy();

		// validate field names and find any incorrect ones in the groupBy list
		// and in the summaryFunctions
		if (groupByFields != null) {
			List<String> fieldNames = ds._getFieldNames();
			for (int i=0; i<groupByFields.size(); i++) {
				if (!fieldNames.contains(groupByFields.get(i))) {
					log.warn("Ignoring request to groupBy unrecognized field '"+
								groupByFields.get(i) +"'");
				}
			}
			// Unknown groupBy names are dropped here after the warning, so grouping only uses real
			// fields.
			groupByFields = DataTools.setIntersection(groupByFields, fieldNames);
		}

		Map<String, SummaryFunctionType> functions = getSummaryFunctions();

		if (functions != null) {
			for (String functionFieldName : functions.keySet()) {
				SummaryFunctionType type = functions.get(functionFieldName);
				String functionName = type.getFunctionName().toLowerCase();

				// An unregistered function is only logged; the entry stays in functions and is
				// still passed to applySummaryFunction below.
				if (SummaryFunctions.getSummaryFunction(functionName) == null) {
					log.warn("Ignoring unregistered summary function '"+functionName+"'");
				}
			}
		}

		List<Map> baseData = response.getRecords();

		// if no groupByFields and no functions to perform then just return data as is
		if ((groupByFields == null || groupByFields.size() == 0) &&
			(functions == null || functions.size() == 0))
		{
			return false;
		}

		// there's a groupby or at least one summary function

		List<Map> groupedData = new ArrayList<Map>();

		if (groupByFields != null && groupByFields.size() > 0) {
			for (int i=0; i<baseData.size(); i++) {
				Map grouped = new HashMap();
				for (int j=0; j<groupByFields.size(); j++) {
					String name = groupByFields.get(j);
					Object value = baseData.get(i).get(name);

					grouped.put(name, value);
				}
				// Groups are the distinct combinations of group-by values, kept in first-seen
				// order by Map equality. Records with a null in a group-by field form their own
				// group.
				if (!groupedData.contains(grouped)) {
					groupedData.add(grouped);
				}
			}

			if (functions == null || functions.size() == 0) {
				response.setData(groupedData);

				// The row window is only adjusted when the request asked for a bounded range; -1
				// means no endRow.
				if (getEndRow() != -1L) {
					// The response row window is shifted by the change in record count. For
					// example, startRow 0, endRow 75 and 4 groups give delta 4 - 75 = -71, so
					// endRow becomes 4 and totalRows drops by 71.
					long delta = groupedData.size() -
							(response.getEndRow() - response.getStartRow());
					response.setEndRow(response.getEndRow() + delta);
					response.setTotalRows(response.getTotalRows() + delta);
				}
				return true;
			}

			// fall through to the summary functions with the groupedData as input
		}

		List<Map> summarizedData = new ArrayList<Map>();

		// without grouping, a single map holds the summary of all records...
		if (groupedData.size() == 0) {
			summarizedData.add(new HashMap());
		} else {
			// ... otherwise each group gets its own copy of its group-by values
			for (Map group : groupedData) {
				summarizedData.add(new HashMap(group));
			}
		}

		for (String fieldName : functions.keySet()) {
			for (int i=0; i<summarizedData.size(); i++) {
				// Each group's records are those in baseData whose group-by values match the group
				// map. summarizedData and groupedData share indexes.
				List<Map> group = groupedData.size() == 0 ?
						baseData : DataTools.findAll(baseData, groupedData.get(i));

				String functionName = functions.get(fieldName).getFunctionName().toLowerCase();

				Object value = SummaryFunctions.applySummaryFunction(group, ds,
								ds.getField(fieldName), functionName);
				summarizedData.get(i).put(fieldName, value);
			}
		}

		response.setData(summarizedData);

		if (getEndRow() != -1L) {
			long delta = summarizedData.size() -
					(response.getEndRow() - response.getStartRow());
			response.setEndRow(response.getEndRow() + delta);
			response.setTotalRows(response.getTotalRows() + delta);
		}
		return true;
	}
    //  For editing the criteria
    //-----------------------------------------------------------------------------------

	private DSRequest mapRawCriteriaFieldNames(List names) {

		for (int i = 0; i < names.size(); i++) {

			String rawField = (String)names.get(i);

			IncludeFromDefinition incFrom =
				IncludeFromDefinition.forCriteriaField(includeFrom, rawField);

			if (incFrom != null) {
				// Entries are replaced in place, so the caller's list ends up holding local field
				// names.
				names.set(i, incFrom.getThisFieldName());
			}
		}
		return this;
	}

	private DSRequest mapRawOutputFieldNames(List names) {

		for (int i = 0; i < names.size(); i++) {

			String rawField = (String)names.get(i);

			// Output names are resolved against the ds field rather than through getDataSource().
			IncludeFromDefinition incFrom =
				IncludeFromDefinition.forRelatedField(includeFrom, rawField, ds);

			if (incFrom != null) {
				names.set(i, incFrom.getThisFieldName());
			}
		}
		return this;
	}

	private DSRequest mapSimpleCriteria(SimpleCriteria sc) {

		Iterator i = sc.keySet().iterator();

		while (i.hasNext()) {
			String key = (String)i.next();
			Object criteriaValue = sc.get(key);

			IncludeFromDefinition incFrom =
				IncludeFromDefinition.forCriteriaField(includeFrom, key);

			if (incFrom != null) {
				// The value moves from the included name to the local field name.
				sc.put(incFrom.getThisFieldName(), criteriaValue);
				sc.remove(key);
			}
		}

		return this;
	}

	private DSRequest mapRawAdvancedCriteria(Map ac) {
		mapRawAdvancedCriteriaRecursively((List)ac.get("criteria"));
		return this;
	}

	/**
	 * Criterion maps are rewritten in place at every nesting level. A null or empty list ends the
	 * recursion, and a node without a fieldName still has its subcriteria visited.
	 */
	private DSRequest mapRawAdvancedCriteriaRecursively(List criteria) {

		if (criteria == null || criteria.size() == 0) return this;

		Iterator i = criteria.iterator();
		while (i.hasNext()) {
			Map criterion = (Map)i.next();

			String fieldName = (String)criterion.get("fieldName");
			if (fieldName != null) {
				IncludeFromDefinition incFrom =
					IncludeFromDefinition.forCriteriaField(includeFrom, fieldName);

				if (incFrom != null) {
					criterion.put("fieldName", incFrom.getThisFieldName());
				}
			}

			List subcriteria = (List)criterion.get("criteria");
			mapRawAdvancedCriteriaRecursively(subcriteria);
		}
		return this;
	}


	/**
	 * Add an "equals" criterion as with calling addToCriteria(field, "equals", value) for
	 * non-text fields, and a more specific text-match operator (equals, iEquals, iContains or
	 * iStartsWith) for text fields, based on the textMatchStyle passed to the DSRequest or
	 * the DataSource's "defaultTextMatchStyle" property.
	 * If the existing criteria is not advanced, the value is simply added to it (or, for an
	 * add operation, to the values).
	 *
	 * @param fieldName Field name to add to criteria
	 * @param value value to match against the field
	 * @return  this
	 * @throws Exception an exception occurred
	 */
	public DSRequest addToCriteria(String fieldName, Object value) throws Exception {
	    
	    // Simple criteria is extended by key, so adding an existing field name replaces its value
	    // instead of ANDing.
	    if (!getIsAdvancedCriteria(getRawCriteria())) {

	    	// if this is an add operation, add to values rather than criteria
	    	if (DataSource.isAdd(getOperationType())) {
	    	    // An add operation reads values, not criteria, so the pair goes there and criteria
	    	    // is left alone.
	    	    getValues().put(fieldName, value);
	    	    return this;
	    	}

	        if (getProcessingCriteriaRaw() == null)
	            setProcessingCriteria(new HashMap());
	        
	        getProcessingCriteriaMap().put(fieldName, value);

	        // includeFrom definitions are only derived from criteria after DMI has run; before
	        // that the fieldName is just recorded.
	        if (beenThroughDMI) {
				createIncludeFromDefinitionFromCriteria(fieldName, 
									includeFrom, true);
	        }
	        addExpressionField(fieldName);
            
            // Keep workingCriteria in step whenever processingCriteria is touched.
            if (workingCriteria != null) setCriteria(workingCriteria);
            
	        return this;	 
	    }

	    // NOTE: if we get here, it means we were passed some sort of Advanced
	    // criteria.

	    DataSource ds = getDataSource();
	    if (ds instanceof BasicDataSource) {
	    	BasicDataSource bds = (BasicDataSource)ds;
	    	DSField field = bds.getField(fieldName);
	    	if (field != null) {
	    		String baseType = bds.getSimpleBaseType(field.getType());
	    		//special case:
		    	// if its a text field, automatically perform a text match 
	    		// as per the textMatchStyle
		    	if (("text".equals(baseType)) ||
		    		(("integer".equals(baseType) || "float".equals(baseType)) 
		    			&& value instanceof String)) 
		    	{
	    			String operatorId=null;
	    			String textMatchStyle = getTextMatchStyle();
	    			if (textMatchStyle == null)
	    				textMatchStyle = bds.getProperty("defaultTextMatchStyle");
	    			if (textMatchStyle == null)
	    				textMatchStyle = "exact";
	    			// Any style other than exactCase, exact or startsWith maps to iContains. A
	    			// missing style falls back first to the DataSource default, then to exact
	    			// (case-insensitive equals).
	    			if (textMatchStyle.equals("exactCase"))
	    				operatorId = "equals";
	    			else if (textMatchStyle.equals("exact"))
	    				operatorId = "iEquals";
	    			else if (textMatchStyle.equals("startsWith"))
	    				operatorId = "iStartsWith";
	    			else
	    				operatorId = "iContains";
	    			
	    			return addToCriteria(fieldName, operatorId, value.toString());
		    	}
	    	}
	    }	    
	    
	    // not a String field; add as an "=" operator.
	    return addToCriteria(fieldName, "equals", value);
	}


   /**
     * Add to this DSRequest criteria a criterion to represent
     * <code>fieldName</code> must have the operator <code>operator</code> with
     * the value <code>value</code>.  If an existing criteria is in place, the
     * two criteria will be matched with 'AND' conjunction (accepted rules for
     * an AdvancedCriteria object still apply).
     *
     * <p><b>Note:</b> If you wish to add non-advanced criteria to this 
     * DSRequest's criteria object, you must include a call to setCriteria()
     * with valid criteria prior to calling addToCriteria(), e.g.:
     * <p>
     * DSRequest dsRequest;
     * Map criteria = new LinkedHashMap();
     * criteria.put("field1", "value1");
     * dsRequest.setCriteria(criteria);
     * dsRequest.addToCriteria("field2", "value2");
     * </p>
     * @param fieldName The field name to which the new criterion applies.
     * @param operator The operator applied to the field.
     * @param value the value that the field must be evaluated to satisfy the criteria
     * @return this
     */
    public DSRequest addToCriteria(String fieldName, String operator, Object value) throws Exception {
        return addToCriteria(fieldName, operator, value, null, null);
    }

    /**
     * Add to this DSRequest criteria a SetCriterion to represent
     * <code>fieldName</code> must have the operator <code>operator</code> with
     * the values <code>value</code>.  If an existing criteria is in place, the
     * two criteria will be matched with 'AND' conjunction (accepted rules for
     * an AdvancedCriteria object still apply).  See addToCriteria(String, String, Object)
     * for important notes.
     *
     * @param fieldName The field name to which the new criterion applies.
     * @param operator The operator applied to the field.
     * @param value the values for the criterion
     * @return this
     */
    public DSRequest addToCriteria(String fieldName, String operator, Object[] value) throws Exception {
        return addToCriteria(new SetCriterion(fieldName, operator, value));
    }

    /**
     * @see #addToCriteria(String, String, Object)
     */
    public DSRequest addToCriteria(String fieldName, OperatorBase operator, Object value) throws Exception {
        return addToCriteria(fieldName, operator.getID(), value, null, null);
    }

    /**
     * @see #addToCriteria(String, String, Object[])
     */
    public DSRequest addToCriteria(String fieldName, OperatorBase operator, Object[] value) throws Exception {
        return addToCriteria(new SetCriterion(fieldName, operator.getID(), value));
    }

    /**
     * @see #addToCriteria(String, String, Object)
     */
    public DSRequest addToCriteria(String fieldName, String operator, Object value, Object start, Object end) throws Exception {
        return addToCriteria(fieldName, operator, value, start, end, null);
    }
    /**
     * If an existing criteria is in place, the
     * two criteria will be matched with 'AND' conjunction (accepted rules for
     * an AdvancedCriteria object still apply).  See the addToCriteria(String, Object)
     * for important notes regarding usage of this method.
     *
     * @param fieldName The field name to which the new criterion applies.
     * @param operator The operator applied to the field.
     * @param value the value that the field must be evaluated to satisfy the criteria
     * @param start the start of a range, if any
     * @param end the end of a range, if any
     * @param subCriteria sub-criteria of a logical criterion, if any
     * @return this
     */

    public DSRequest addToCriteria(String fieldName, String operator, Object value, Object start, Object end, List<Criterion> subCriteria) throws Exception {

        // With neither an operator nor subcriteria, the two-argument form picks the operator from
        // the field type and textMatchStyle.
        if (operator == null && subCriteria == null)
            return addToCriteria(fieldName, value);

        if (operator == null)
            operator = "equals";
        
        // (see note in addToCriteria(String,Object) re workingCriteria.
        if (getProcessingCriteriaMap() == null)
            setProcessingCriteria(new HashMap());
        
        // processingCriteria is always updated. The client-facing criteria is only rebuilt when
        // workingCriteria exists, so the two stay consistent.
        setProcessingCriteria(addCriterionToMap(
        						getProcessingCriteriaMap(), 
        						fieldName, operator, value, start, end, subCriteria));

        if (workingCriteria != null) {
        	if (getRawCriteria() == null) setCriteria(new HashMap());
        	
            setCriteria(addCriterionToMap(
                            getCriteria(false, getRawCriteria()), 
        					fieldName, operator, value, start, end, subCriteria));    
        }

        // A logical criterion has no single fieldName, so includeFrom definitions and expression
        // fields are rebuilt from the whole criteria instead.
        if (beenThroughDMI) {
            if (fieldName != null) {
                createIncludeFromDefinitionFromCriteria(fieldName, includeFrom, true);
                addExpressionField(fieldName);    
            } else {
                createIncludeFromDefinitionFromCriteria(includeFrom, true);
                buildExpressionFieldsFromCriteria();
            }
        }

        return this;
    }

    /**
     * Add the provided criterion to this request's criterion, linking them
     * by an 'and' operator.
     * @param criterion criterion to add to this request.
     * @return this
     */
    public DSRequest addToCriteria(Criterion criterion) throws Exception {

        if (criterion instanceof SimpleCriterion) {
            SimpleCriterion sc = (SimpleCriterion) criterion;
            return addToCriteria(sc.getFieldName(), sc.getOperatorId(),
                                    sc.getValue(), null, null);
        } else if (criterion instanceof CustomCriterion) {
            CustomCriterion cc = (CustomCriterion) criterion;
            return addToCriteria(cc.getFieldName(), cc.getOperatorId(),
                                    cc.getValue(), null, null);
        } else if (criterion instanceof IsNullCriterion) {
            IsNullCriterion ic = (IsNullCriterion) criterion;
            return addToCriteria(ic.getFieldName(), ic.getOperatorId(),
                                    ic.getValue(), null, null);
        } else if (criterion instanceof NotNullCriterion) {
            NotNullCriterion nc = (NotNullCriterion) criterion;
            return addToCriteria(nc.getFieldName(), nc.getOperatorId(),
                                    nc.getValue(), null, null);
        } else if (criterion instanceof LogicalCriterion) {
            LogicalCriterion lc = (LogicalCriterion) criterion;
            return addToCriteria(lc.getFieldName(), lc.getOperatorId(),
                                    lc.getValue(), null, null, lc.getCriteria());
        } else if (criterion instanceof OtherFieldCriterion) {
            OtherFieldCriterion oc = (OtherFieldCriterion) criterion;
            // The other field's name travels as the criterion value.
            return addToCriteria(oc.getFieldName(), oc.getOperatorId(),
                                    oc.getOtherFieldName(), null, null);
        } else if (criterion instanceof SetCriterion) {
            SetCriterion sc = (SetCriterion) criterion;
            // The whole value array goes to the Object overload as a single value.
            return addToCriteria(sc.getFieldName(), sc.getOperatorId(),
                                    sc.getValues(), null, null);
        } else {
            // Every Criterion type not matched above is cast to RangeCriterion; any other subtype
            // fails with ClassCastException.
            RangeCriterion rc = (RangeCriterion) criterion;
            return addToCriteria(rc.getFieldName(), rc.getOperatorId(),
                                    rc.getValue(), rc.getMin(), rc.getMax());
        }

    }

    /**
     * Add to this request's criterion the provided AdvancedCriteria, linking them
     * by an 'and' operator.
     * @param criteria criteria to add to this request.
     * @return this
     */
    public DSRequest addToCriteria(AdvancedCriteria criteria) throws Exception {
        return addToCriteria(criteria.asCriterion());
    }


    public Map getParentNode() {
        return (Map)getParameter("parentNode");
    }

    public String getResultTreeIdField() {
        return (String)getParameter("resultTreeIdField");
    }

    public String getResultTreeParentIdField() {
        return (String)getParameter("resultTreeParentIdField");
    }

    public boolean getKeepParentsOnFilter() {
        return DataTools.getBoolean(requestData, "keepParentsOnFilter", false);
    }


    //  For validation and prep of data before an add or update
    //-----------------------------------------------------------------------------------
	public List getMissingPrimaryKeysForAdd() throws Exception {
        return getMissingPrimaryKeysForAdd(getValues());
	}

	public List getMissingPrimaryKeysForAdd(int valueSetIndex) throws Exception {
        Object valuesObj = getValueSets().get(valueSetIndex);
        
        // Each value set must be a Map of field names to values.
        if (!(valuesObj instanceof Map)) {
            throw new Exception("valueSets["+valueSetIndex+"] is not a Map!");
        }
        Map valueMap = (Map) valuesObj;
        
        return getMissingPrimaryKeysForAdd(valueMap);
	}
	
	/**
	 * For a client "add" request, checks the values provided for any primary keys
	 * that are missing.  Primary keys that are auto-generated or have a
	 * customInsertExpression are not reported as missing.
     *
     * @param values A map of field ids and values for the add operation.
     * @return any missing primary key field ids or an empty list
     *
	 */
	@SuppressWarnings("rawtypes")
	public List getMissingPrimaryKeysForAdd(
			Map values)
			throws Exception {
        // The check only applies to client add requests that are not multi-updates and only while
        // validate.primaryKeys.for.add is on; in every other case an empty list comes back.
        if ("add".equals(getOperationType()) && config.getBoolean("validate.primaryKeys.for.add", true) && isClientRequest() && !getAllowMultiUpdate()) {

	        DataSource ds = getDataSource();

            //Get an intersection from properties provided with primary keys defined for the DataSource.
			@SuppressWarnings("unchecked")
            List passedKeys = new ArrayList((Set)values.keySet());
			List keysPresent = DataTools.setIntersection(ds.getPrimaryKeys(), passedKeys);

			List keysMissing = DataTools.setDisjunction(ds.getPrimaryKeys(), keysPresent);

            Iterator missing = keysMissing.iterator();
	        while (missing.hasNext()) {
	        	// Remove the keys that won't be provided from the list
	        	// of keys missing.
	            DSField field = ds.getField((String)missing.next());
	            if (field != null && (field.isAutoGenerated() || field.containsKey("customInsertExpression")) )
	            	missing.remove();
	        }

			return keysMissing;
        }
        return new ArrayList();
	}

	public static enum TimingLogType {
		START,
		END,
		NORMAL
	}
	
    /**  
     * Will the server track timings for the current DSRequest?
     * <p>  
     * Returns false if "DSRequest.allowReturnTimingData" is false.  Otherwise the
     * result of {@link #shouldTrackTimings()} decides if it is not null; failing that,
     * the session attribute "__isc_trackServerTimings" and finally the
     * "DSRequest.returnTimingData" setting.
     *
     * @return boolean true / false 
     */
    public boolean trackTimings() {

        // This switch overrides every other source, including a value set with
        // setShouldTrackTimings.
        if (!config.getBoolean("DSRequest.allowReturnTimingData", true)) return false;
        
        Boolean shouldTrack = shouldTrackTimings();

        // With an RPCManager present, its answer decides unless it returns null. Without one the
        // result is FALSE. So the session and config checks below only run when the RPCManager
        // reports null.
        if (shouldTrack != null) return Boolean.TRUE.equals(shouldTrack);

        if (context != null && context.request != null) {
            Boolean track = null;
            try {
                // getSession(false) returns null when there is no session. The resulting
                // exception, or a non-Boolean attribute, makes the answer false rather than
                // falling through to the config default.
                track = (Boolean)context.request.getSession(false).getAttribute("__isc_trackServerTimings");
            } catch (Exception e) {
                return false;
            }
            
            if (Boolean.TRUE.equals(track)) return true;
            if (Boolean.FALSE.equals(track)) return false;
        }
        
        if (config.getBoolean("DSRequest.returnTimingData", false)) return true;
        
        return false;
    }
    
    private Boolean _shouldTrackTimings = null;

    /**
     * Should we measure server timings for this request? 
     * <p> 
     * Uses the value set directly on this DSRequest if any, otherwise asks the
     * RPCManager around the DSRequest.
     *
     * @return should we take timings for this request?
     */
    protected Boolean shouldTrackTimings() {
        if (_shouldTrackTimings != null) return _shouldTrackTimings;

        RPCManager rpc = getRPCManager();
        if (rpc != null) return rpc.shouldTrackTimings();

        // without an RPCManager, don't track
        return Boolean.FALSE;
    }

    /**
     * Sets whether timings should be tracked for this request, and passes a non-null
     * value on to the wrapping RPCManager, if any.
     *
     * @param newValue whether this request should track timings
     */
    public void setShouldTrackTimings(Boolean newValue) {
        _shouldTrackTimings = newValue;
        // Passing null only clears this request's own override; the RPCManager keeps whatever it
        // had.
        if (newValue != null) {
            RPCManager rpc = getRPCManager();
            if (rpc != null) rpc.setShouldTrackTimings(newValue);
        }
    }

	/**
	 * Record an item to the request timing data.
	 *
	 * @param description the description of the item or event being timed
	 * @param type is this a 'START', an 'END' or a 'NORMAL' log entry?
	 */
	public void recordTimingData(String description, TimingLogType type) {
		recordTimingData(description, type, Long.MIN_VALUE);
	}
	
}
