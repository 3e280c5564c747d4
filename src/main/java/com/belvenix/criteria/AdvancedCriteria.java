package com.belvenix.criteria;

import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.CustomCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.DefaultValidators;
import com.belvenix.util.date.DateUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ObjectUtils;

public class AdvancedCriteria {

    protected static Logger log = new Logger(AdvancedCriteria.class);


    public static final String CONSTRUCTOR_NAME = "AdvancedCriteria";

    Criterion criteria;
    // This value gets serialized to the client AdvancedCriteria object via the getCriteriaAsMap()
    // method provided that it is not null.
    Boolean strictSQLFiltering = null;

    /**
     * AdvancedCriteria constuctor.  Takes a single Criterion, AndCriterion, or OrCriterion object.
     * @param _criteria
     */
    public AdvancedCriteria(Criterion _criteria) {
        criteria = _criteria;
        // Only a Criterion that is also a Map can carry strictSQLFiltering, and its value must be
        // a Boolean or the cast throws.
        if (criteria instanceof Map) {
            Map criteriaMap = (Map) criteria;
            if (criteriaMap.get("strictSQLFiltering") != null) {
                strictSQLFiltering = (Boolean) criteriaMap.get("strictSQLFiltering");
            }
        }
    }

    /**
     * AdvancedCriteria constructor.  Builds AdvancedCriteria with the given operator from list of criterion
     */
    public AdvancedCriteria(Operator operator, Criterion... criteria) {
        this(operator.getID(), criteria);
    }

    /**
     * AdvancedCriteria constructor.  Builds AdvancedCriteria with the given operator from list of criterion
     */
    public AdvancedCriteria(String operator, Criterion... criteria) {
        // A single criterion is used as is, except under Not, so And or Or over one criterion adds
        // no wrapper node.
        if (criteria.length == 1) {
            //for a single argument
            if (operator.equals(DefaultOperators.Not.getID())) {
                this.criteria = new NotCriterion(criteria);
            } else {
                this.criteria = criteria[0];
            }
        } else {
            if (operator.equals(DefaultOperators.And.getID())) {
                this.criteria = new AndCriterion(criteria);
            } else if (operator.equals(DefaultOperators.Or.getID())) {
                this.criteria = new OrCriterion(criteria);
            } else if (operator.equals(DefaultOperators.Not.getID())) {
                this.criteria = new NotCriterion(criteria);
            } else {
                //use the general LogicalCriterion
                this.criteria = new LogicalCriterion(operator, criteria);
            }
        }
    }

    /** Return the value the Criterion assigned to this fieldName.  Returns null if no Criterion is assigned
     *  the given fieldName.  For SetCriterion returns List of values.  For other types a single value.
     * @param fieldName
     * @return Object
    */
    public Object getFieldValue(String fieldName) {
        Criterion criterion = getFieldCriterion(fieldName);

        // If we found one, get it's value
        if (criterion != null) {
            try {
                if (criterion instanceof SetCriterion) {
                    return ((SetCriterion)criterion).getValues();
                } else {
                    return criterion.getValue();
                }
            } catch (Exception e) {
                // value could not be read - treat as not found
            }
        }
        //we failed to find the fieldName in our criteria
        return null;
    }

    public Criterion getFieldCriterion(String fieldName) {
        return getFieldCriterion(fieldName, criteria);
    }

    /** Searches the AdvancedCriteria configuration for a Criterion assigned to this fieldName.  Returns
     *  reference to Criterion on success, and null if no Criterion assigned.  Traverses down AND/OR/Not
     *  clauses recursively.  Uses only depth-first search, so if there are mutliple Criteria on the same
     *  field you only get the first one.  This method is intended only for simple AdvancedCriteria.
     * @param fieldName
     * @return Criterion
    */
    public Criterion getFieldCriterion(String fieldName, Criterion criteria) {

        // if we have a logical criterion...
        if (criteria instanceof LogicalCriterion) {

            LogicalCriterion lc = (LogicalCriterion) criteria;

            // there's nothing else to search
            if (lc.getCriteria() == null) {
                return null;
            }

            // travese down sub-criteria until we find one
            for (Criterion c : lc.getCriteria()) {
                Criterion res = getFieldCriterion(fieldName, c);
                if (res != null) {
                    // return the first match found in depth-first order
                    return res;
                }
            }

        } else {

            // Found one!
            if (criteria != null && criteria.getFieldName() != null &&
                criteria.getFieldName().equals(fieldName)) {
                return criteria;
            }
        }

        return null;
    }

    /** Searches the AdvancedCriteria configuration for a Criterion assigned to this fieldName.  Removes
     *  a matching Criterion or Criteria from the AdvancedCriteria configuration if one is found.  This
     *  method is indended only for simple AdvancedCriteria.  If there are multiple Criterion on the same
     *  field, only the one that is found via depth-first search is purged.
     * @param fieldName
    */
    public boolean removeFieldCriterion(String fieldName) {
        return removeFieldCriterion(fieldName, criteria);
    }

    public boolean removeFieldCriterion(String fieldName, Criterion criteria) {

        // if we have a logical criterion...
        if (criteria instanceof LogicalCriterion) {

            LogicalCriterion lc = (LogicalCriterion) criteria;

            // there's nothing else to search
            if (lc.getCriteria() == null) {
                return false;
            }

            // travese down sub-criteria until we find one
            Iterator<Criterion> ic = lc.getCriteria().iterator();
            while (ic.hasNext()) {
                Criterion c = ic.next();
                // Only a matching leaf is removed here. A nested logical node whose child was removed
                // returns true after removing it itself, so ancestors do not remove the nested node.
                boolean shouldRemove = removeFieldCriterion(fieldName, c);
                if (shouldRemove) {
                    if (!(c instanceof LogicalCriterion)) ic.remove();    // remove this one!
                    return true;
                }
            }

        } else {

            // Found one!
            if (criteria != null && criteria.getFieldName() != null &&
                criteria.getFieldName().equals(fieldName)) {
                return true;
            }
        }

        return false;
    }

    /** Convert Relative dates.*/
    public void convertRelativeDates() {
        convertRelativeDates((Date)null);
    }

    /** Convert Relative dates.*/
    public void convertRelativeDates(DataSource ds) {
        convertRelativeDates(null, ds);
    }

    /** Convert date criterion values that use relative syntax as defined in DateUtil.convertRelativeDate().
       If the baseDate parameter is not specified, relative dates are resolved relative to a date
       of today, <code>new Date()</code>.  You can also specify a particular base date.<p>
       @param baseDate Date passed to DateUtil.convertRelativeDates.
    */
    public void convertRelativeDates(Date baseDate) {
        this.criteria = DataSource.convertRelativeDates(criteria, baseDate, null);
    }

    /** Convert date criterion values that use relative syntax as defined in DateUtil.convertRelativeDate().
       If the baseDate parameter is not specified, relative dates are resolved relative to a date
       of today, <code>new Date()</code>.  You can also specify a particular base date.<p>
       @param baseDate Date passed to DateUtil.convertRelativeDates.
       @param ds DataSource that you are using the criteria to process data for.  This is the DataSource
       object that the search will be performed against.
    */
    public void convertRelativeDates(Date baseDate, DataSource ds) {
        this.criteria = DataSource.convertRelativeDates(criteria, baseDate, ds);
    }

    /**
     * Identical to {@link #convertRelativeDates(java.util.Date, com.belvenix.datasource.DataSource)}, except that
     * the "useEmbeddedTZ" argument is passed on to the conversion.
     *
     * @param baseDate
     * @param ds
     * @param useEmbeddedTZ
     */
    public void convertRelativeDates(Date baseDate, DataSource ds, boolean useEmbeddedTZ) {
        this.criteria = DataSource.convertRelativeDates(criteria, baseDate, ds, useEmbeddedTZ);
    }

    /**
     * This method takes an Object (List, or Map) and determines whether the criteria object contains any relative dates.
     * @param criteriaObject
     * @return returns true if the criteria object pass contains relative dates
     */
    public static boolean hasRelativeDates(Object criteriaObject) {
        if (criteriaObject == null) {
            return false;
        }

        if (criteriaObject instanceof List) {
            for (Iterator i = ((List) criteriaObject).iterator(); i.hasNext();) {
                Object l = i.next();
                if (hasRelativeDates(l)) {
                    return true;
                }
            }

        } else if (criteriaObject instanceof Map) {
            Map criteriaMap = (Map) criteriaObject;

            // standard criteria object case ->  check sub-criteria
            if (criteriaMap.containsKey("criteria")) {
                for (Iterator i = ((List) DataTools.makeListIfSingle(criteriaMap.get("criteria"))).iterator(); i.hasNext();) {
                    if (hasRelativeDates(i.next())) {
                        return true;
                    }
                }

            // values check case
            } else {
                if (DateUtil.isRelativeDate(criteriaMap.get("value"))) {
                    return true;
                }

                if (DateUtil.isRelativeDate(criteriaMap.get("start"))) {
                    return true;
                }

                if (DateUtil.isRelativeDate(criteriaMap.get("end"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setStrictSQLFiltering(Boolean strictSQLFiltering) {
        this.strictSQLFiltering = strictSQLFiltering;
    }

    public Boolean getStrictSQLFiltering() {
        return strictSQLFiltering;
    }

    public static AdvancedCriteria decodeClientCriteria(String clientCriteria) throws Exception {
        return AdvancedCriteria.fromCollections(JSTranslater.get().fromJS(clientCriteria));
    }

    /** Returns a Set of Criterion that are assigned to this field. */
     public Set<Criterion> getFieldCriterions(String fieldName) {
         return getFieldCriterions(fieldName, criteria, new HashSet<Criterion>());
     }

    /** Collects Criterion assigned to this field and puts them in resultAccumulator. Traverses down AND/OR/Not
     *  recursively.  Returns resultAccumulator as result.
     * @param fieldName
     * @param resultAccumulator
     * @return Set<Criterion>
    */
    public Set<Criterion> getFieldCriterions(String fieldName, Criterion criteria, Set<Criterion> resultAccumulator) {

        // if we have a logical criterion...
        if (criteria instanceof LogicalCriterion) {

            LogicalCriterion lc = (LogicalCriterion) criteria;

            // there's nothing else to search
            if (lc.getCriteria() == null) {
                return resultAccumulator;
            }

            // traverse down sub-criteria until we find one
            for (Criterion c : lc.getCriteria()) {
                getFieldCriterions(fieldName, c, resultAccumulator);
            }

        } else {
             // Unlike getFieldCriterion, there is no null check on the criterion here, so a null
             // leaf throws NullPointerException.
             if (criteria.getFieldName() != null && fieldName.equals(criteria.getFieldName())) {
                 resultAccumulator.add(criteria);
            }
        }
        return resultAccumulator;
    }

    /** Returns self as Map Collections.
     * @return Map<String, Object>
     */
    public Map<String, Object> getCriteriaAsMap(){
        if (this.criteria == null) return null;

        // Only operators found in the default operator map, or CustomCriterion maps, can be
        // converted. Anything else yields null instead of a partial map.
        Operator o = (Operator) DefaultOperators.getDefaultOperatorMap().get(criteria.getOperatorId());
        Map<String, Object> result;
        if (o instanceof OperatorBase)
            result = ((OperatorBase) o).convertToMap(criteria);
        else if (criteria instanceof CustomCriterion) {
            result = new LinkedHashMap<String, Object>((Map) criteria);
        }
        else
            return null;

        // The marker lets isAdvancedCriteria recognise the map immediately when it is read back.
        result.put("_constructor", "AdvancedCriteria");
        if (getStrictSQLFiltering() != null) {
            result.put("strictSQLFiltering", getStrictSQLFiltering());
        }
        return result;
    }

    /** Determines if a given Map is a representation of an AdvancedCriteria object.
     * @param criteriaMap Map representing the AdvancedCriteria. Required.
     * @return boolean
     */
    public static boolean isAdvancedCriteria(Map<String, Object> criteriaMap) {
        return isAdvancedCriteria(criteriaMap, null);
    }

    /** Determines if a given Map is a representation of an AdvancedCriteria object taking into account a given data source.
     * @param criteriaMap Map representing the AdvancedCriteria. Required.
     * @param dataSource Used to check for criteriaMap attributes being definitions of Datasource attributes. Optional.
     * @return boolean
     */
    public static boolean isAdvancedCriteria(Map<String, Object> criteriaMap, DataSource dataSource) {
        // A null or empty map is never advanced. An explicit _constructor of "AdvancedCriteria" is
        // accepted before any other check.
        if (criteriaMap == null || criteriaMap.isEmpty()) {
            return false;
        }

        String constructor = (String) criteriaMap.get("_constructor");

        // An explicit _constructor of "AdvancedCriteria" settles it
        if ("AdvancedCriteria".equals(constructor)) {
            return true;
        }

        // else, let's give it a deeper look...
        // Is there an operator?
        String operator = (String) criteriaMap.get("operator");

        // if there is an operator, see if it's valid for this datasource (or global default ops)
        Operator searchOp = null;
        if (operator != null) {
            if (dataSource != null) {
                searchOp = dataSource.getEvaluator().getSearchOperator(operator);
            } else {
                searchOp = (Operator) DefaultOperators.getDefaultOperatorMap().get(operator);
            }
        }

        boolean returnVal = false;

        // Are there a list of criteria specified?
        List subCriteria = DataTools.makeListIfSingle(criteriaMap.get("criteria"));
        // Only the first sub-criterion is inspected: a Map with a non-empty String fieldName marks
        // the whole map as advanced.
        if (subCriteria.size() > 0) {

            // then check the object inside the list, (first object),
            // if it's a Map with a non-empty fieldName, we'll assume advanced criteria
            Object criterion = subCriteria.get(0);
            if (criterion instanceof Map) {
                Object subFieldName = ((Map) criterion).get("fieldName");
                if (subFieldName instanceof String && !"".equals(subFieldName)) {
                    returnVal = true;
                }
            }
        }

        // check fieldName only in case where criteria object isn't already an Advanced Criteria
        String fieldName = (String) criteriaMap.get("fieldName");
        if (!returnVal) {
            // A DataSource that declares fields named "fieldName" or "operator" makes those keys
            // ordinary simple-criteria values, unless the preceding branch already matched.
            if (dataSource != null && dataSource.getField(fieldName) != null && searchOp != null) {
                returnVal = true;
            } else if (dataSource != null && (dataSource.getField("fieldName") != null || dataSource.getField("operator") != null)) {
                returnVal = false;    // the ds has fields named "fieldName" or "operator", so treat these keys as simple criteria
            } else if (fieldName != null && operator != null && searchOp != null) {
                // Make a value check for the operator if the operator requires it
                boolean operatorRequiresValue = true;
                if (searchOp instanceof OperatorBase) {
                    operatorRequiresValue = ((OperatorBase) searchOp).isRequiresValue();
                }
                // Operators that need no value, such as null checks, qualify without a "value"
                // key. Other operators need the key to be present, though its value may be null.
                if (!operatorRequiresValue) {
                    returnVal = true;
                } else if (criteriaMap.containsKey("value")) {
                    returnVal = true;
                }
            } else if (dataSource != null && dataSource.getField(fieldName) != null && (operator == null && criteriaMap.get("value") == null)) {
                returnVal = true;
            } else if (operator != null && ("and".equals(operator.trim()) || "or".equals(operator.trim()))) {
                returnVal = true;
            }
        }

        // Last check: a valid operator together with a fieldQuery or valueQuery also marks AdvancedCriteria
        if (!returnVal) {
            if (operator != null && searchOp != null && criteriaMap.get("fieldQuery") != null) {
                returnVal = true;
            } else if (operator != null && searchOp != null && criteriaMap.get("valueQuery") != null ) {
                returnVal = true;
            }
        }

        if (returnVal) {
            log.info("Criteria object:" + DataTools.prettyPrint(criteriaMap) + " not explicitly marked as AdvancedCriteria but treating as Advanced based on format.");
        }

        return returnVal;
    }

    /** Flattens an Advanced Criteria into a Map
     *  There's the possibility that an Adv Criteria might specify the same fieldName multiple
     *  times.  This will only return one of the values but it guarantees to be one that actually
     *  exists on this criteria (possibly the first one specified?)
     * @param criteriaPart Advanced Criterion to flatten into a Map. Required.
     * @return Map<String, Object>
     */
    public static Map<String, Object> getFlattenedFieldValueMap(Map<String, Object> criteriaPart) {
        Map<String, Object> fieldValueMap = new HashMap<String, Object>();

        if (!AdvancedCriteria.isAdvancedCriteria(criteriaPart)) {
            return fieldValueMap;
        }

        Object object = criteriaPart.get("criteria");
        if (object == null) {
            // A single-criterion map with no "criteria" key is flattened as a one-element list
            // holding itself.
            object = new ArrayList<Object>(){{add(criteriaPart);}};
        }

        if (object instanceof List<?>) {

            List<?> objects = (List<?>) object;

            for( Object listObject : objects) {

                if ( listObject instanceof Map ) {
                    Map<String, Object> objectMap = (Map<String, Object>)listObject;

                    String fieldName = objectMap.get("fieldName") != null ? String.valueOf(objectMap.get("fieldName")) : null;
                    if (fieldName != null) {
                        // The first value seen for a field wins, including values from nested
                        // criteria visited earlier. Nested maps are flattened only when marked
                        // with _constructor.
                        if (!fieldValueMap.containsKey(fieldName)) {
                            fieldValueMap.put(ObjectUtils.toString(fieldName), objectMap.get("value"));
                        }
                    } else if ("AdvancedCriteria".equalsIgnoreCase(String.valueOf(objectMap.get("_constructor")))) {
                        //maybe we are looking at nesting criteria-in-criteria
                        for (Map.Entry<String,Object> entry : getFlattenedFieldValueMap(objectMap).entrySet()) {
                            if (!fieldValueMap.containsKey(entry.getKey())) {
                                fieldValueMap.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
        }
        return fieldValueMap;
    }


    public static Map<String, Object> getCriteriaAsMap(Criterion criterion){
        Operator o = (Operator) DefaultOperators.getDefaultOperatorMap().get(criterion.getOperatorId());
        if (o instanceof OperatorBase)
            return ((OperatorBase) o).convertToMap(criterion);
        else if (criterion instanceof CustomCriterion) {
            return new LinkedHashMap<String, Object>((Map) criterion);
        }
        return null;
    }

    /** Checks if the given operator is a field-vs-field comparison operator.
     * @param operator The operator name to check.
     * @return Boolean
     */
    public static Boolean isFieldComparisonOperator(String operator) {
        return operator != null && (
            operator.equals("equalsField") || operator.equals("notEqualField") ||
            operator.equals("greaterThanField") || operator.equals("greaterOrEqualField") ||
            operator.equals("lessThanField") || operator.equals("lessOrEqualField") ||
            operator.equals("containsField") || operator.equals("iContainsField") ||
            operator.equals("startsWithField") || operator.equals("iStartsWithField") ||
            operator.equals("endsWithField") || operator.equals("iEndsWithField") ||
            operator.equals("iEqualsField") || operator.equals("notContainsField") ||
            operator.equals("iNotContainsField") || operator.equals("notStartsWithField") ||
            operator.equals("iNotStartsWithField") || operator.equals("notEndsWithField") ||
            operator.equals("iNotEndsWithField") || operator.equals("iNotEqualField"));
    }

    /** Create AdvancedCriteria from Map or List by translating criteria into Advanced criteria using default "equals" operator.
     * @param criteria Criteria to use. Required.
     * @return AdvancedCriteria
     */
    public static AdvancedCriteria fromCollections(Object criteria) {
        return fromCollections(criteria, DefaultOperators.Equals.getID());
    }

    /** Create AdvancedCriteria from Map or List by translating criteria into Advanced criteria using specified operator.
     * @param criteria Criteria to use. Required.
     * @param operator Operator to use. Required.
     * @return AdvancedCriteria
     */
    public static AdvancedCriteria fromCollections(Object criteria, String operator) {
        return fromCollections(criteria, operator, null);
    }

    /** Create AdvancedCriteria from Map or List by translating criteria into Advanced criteria using specified operator.
     * @param criteria Criteria to use. Required.
     * @param operator Operator to use. Required.
     * @return AdvancedCriteria
     */
    public static AdvancedCriteria fromCollections(Object criteria, OperatorBase operator) {
        return fromCollections(criteria, operator.getID(), null);
    }

    /** Create AdvancedCriteria from Map or List by translating criteria into Advanced criteria using specified operator and DS request.
     * @param criteria Criteria to use. Required.
     * @param operator Operator to use. Required.
     * @param req DSRequest to use. Optional.
     * @return AdvancedCriteria
     */
    public static AdvancedCriteria fromCollections(Object criteria, OperatorBase operator, DSRequest req) {
        return fromCollections(criteria, operator.getID(), req);
    }

    /** Create AdvancedCriteria from Map or List by translating criteria into Advanced criteria using specified operator and DS request.
     * This operator may be or/and, in which case the method will apply the operator between all top level criteria.
     * @param criteria Criteria to use. Required.
     * @param operator Operator to use. Required.
     * @param req DSRequest to use. Optional.
     * @return AdvancedCriteria
     */
    public static AdvancedCriteria fromCollections(Object criteria, String operator, DSRequest req){
        List l = null;
        if (criteria instanceof List)
            l = (List) criteria;
        else if (criteria instanceof Collection)
            l = new ArrayList((Collection) criteria);

        if (l != null){
        	// An empty list gives null, not an empty criteria object. A single element is parsed
        	// directly and must be a Map.
        	if(l.size() == 0) return null;

        	// else there are more criteria
        	if(l.size() == 1) {
        		// return AdvancedCriteria with the single element
        		return DataSource.parseAdvancedCriteria((Map) l.get(0));
        	}

        	// else there are two or more criteria, so create new
        	// AdvancedCriteria with merged operator on all top-level critieria
            Map advCritMap = new HashMap();
            advCritMap.put("_constructor", CONSTRUCTOR_NAME);

            // Only And or Or can join top-level criteria. Any other operator falls back to And
            // here, while still being applied to each field in the Map case.
            if(operator != null  && (DefaultOperators.Or.getID().equals(operator) || DefaultOperators.And.getID().equals(operator))){
            	advCritMap.put("operator", operator);
            } else {
            	advCritMap.put("operator", DefaultOperators.And.getID());
            }
            advCritMap.put("criteria", l);
        	return DataSource.parseAdvancedCriteria(advCritMap);
        }

        if (criteria instanceof Map){

            BasicDataSource ds = null;

            if (req != null){
                try{
                    // A request whose DataSource is not a BasicDataSource only logs a warning, and
                    // conversion goes on without field types.
                    ds = (BasicDataSource) req.getDataSource();
                }

                catch (Exception e){
                	log.warn("Exception converting criteria", e);
                }
            }

            Map criteriaMap = (Map) criteria;
            if (isAdvancedCriteria(criteriaMap, ds)){
                return DataSource.parseAdvancedCriteria(criteriaMap);
            }

            List c = new ArrayList();

            // Each key becomes one criterion. A list value with more than one element becomes an
            // Or of one criterion per element, a one-element list uses that element, and an empty
            // list is skipped.
            for (Object key : criteriaMap.keySet()){

                Map critMap = new HashMap();
                Map innerCritMap = null;  //used for List values

                String overriddenOperator = null;
                Object value = criteriaMap.get(key);
                List valueList = null;

                if (value instanceof List){

                    valueList = (List) value;
                    if (valueList.size() > 1) {
                        //If key is mapped to a list, then the values are ORd together
                        innerCritMap = new HashMap();
                        innerCritMap.put("operator", DefaultOperators.Or.getID());
                        List innerCritList = new ArrayList();
                        innerCritMap.put("criteria", innerCritList);

                        // One criterion per list value, each with the operator chosen for that value
                        // from the field's type.
                        for (Object listValue : valueList) {
                            overriddenOperator = getOperator(key, ds, listValue, operator);
                            Map innerCriterion = new HashMap();
                            innerCriterion.put("operator", overriddenOperator);
                            innerCriterion.put("fieldName", key);
                            innerCriterion.put("value", listValue);
                            innerCritList.add(innerCriterion);
                        }
                        c.add(innerCritMap);
                        continue;
                    } else if (valueList.size() > 0) {
                        value = valueList.get(0);  // grab the first value in the list
                        // change the criteria to use the value instead of the list
                    } else {
                        log.warn("Encountered empty list as the value for key '" + key + "' in simple criteria.  Ignoring this criterion.");
                        // don't add an empty list to the advanced criteria
                        continue;
                    }
                }

                overriddenOperator = getOperator(key, ds, value, operator);

                critMap.put("operator", overriddenOperator);
                critMap.put("fieldName", key);
                critMap.put("value", value);
                c.add(critMap);
            }

            Map advCritMap = new HashMap();
            advCritMap.put("_constructor", CONSTRUCTOR_NAME);

            if(operator != null  && (DefaultOperators.Or.getID().equals(operator) || DefaultOperators.And.getID().equals(operator))){
            	advCritMap.put("operator", operator);
            } else {
            	advCritMap.put("operator", DefaultOperators.And.getID());
            }
            advCritMap.put("criteria", c);
            return DataSource.parseAdvancedCriteria(advCritMap);
        }

        return null;
    }

    /** Create Map from Criterion using getCriteriaAsMap method.
     * @param criterion Criterion to use. Required.
     * @return Map<String, Object>
     */
    public static Map<String, Object> toCollections(Criterion criterion) {
        return getCriteriaAsMap(criterion);
    }

    private static String getOperator(Object fieldName, BasicDataSource ds, Object value, String baseOperator){
    	if(ds != null){
    		DSField field = ds.getField( (String) fieldName);
    		if(field != null){
    			try{
	    			String type = ds.getSimpleBaseType(field.getType());
	    			String overriddenOperator = null;

	    			// By operator precedence this reads: text fields, or numeric fields given a
	    			// String value, keep the requested operator. Every other type uses equals.
	    			if ("text".equals(type) || ("integer".equals(type) || "float".equals(type)) && value instanceof String) {
	    				overriddenOperator = baseOperator;
	    			} else {
	    				overriddenOperator = DefaultOperators.Equals.getID();
	    			}
	    			return overriddenOperator;
    			}catch(Exception e){log.warn("Exception converting criteria", e); return baseOperator;}
    		}else
    			return baseOperator;
    	}
    	// Without a DataSource every value uses equals. A field unknown to a given DataSource
    	// keeps the requested operator.
    	return DefaultOperators.Equals.getID();
    }

    /** Add a Criterion to the AdvancedCriteria with a default "and" criteria.
     * @param criterion Criterion to add. Required.
     */
    public void addCriteria(Criterion criterion){
        if (criteria == null)
            criteria = new AndCriterion(criterion);
        else if (criteria instanceof AndCriterion){
            // The AndCriterion's own list is changed in place.
            List<Criterion> listCriteria = ((AndCriterion) criteria).getCriteria();
            listCriteria.add(criterion);
        } else {
            Criterion c = new AndCriterion(criterion);
            // The existing criterion is appended after the new one, so a non-And root ends up
            // second inside the new And.
            List<Criterion> listCriteria = ((AndCriterion) c).getCriteria();
            listCriteria.add(criteria);
            criteria = c;
        }
    }

    /** Add a start and end Criterion to the AdvancedCriteria with the specified range operator.
     * Passed operator may only be of the type that takes a start and end value such as "between" etc.
     * @param field Field name to add criterion to. Required.
     * @param operator Operator criteria uses. Required.
     * @param start Start value of criteria range. Required.
     * @param end End value of criteria range. Required.
     */
	public void addCriteria(String field, OperatorBase operator, Object start, Object end){
        // Only the four between-style operators take a start and end. The casts require both
        // values to be Comparable.
        if (operator.getID().equals(DefaultOperators.Between.getID()) || operator.getID().equals(DefaultOperators.BetweenInclusive.getID()) || operator.getID().equals(DefaultOperators.IBetween.getID()) || operator.getID().equals(DefaultOperators.IBetweenInclusive.getID()))
            addCriteria(new RangeCriterion(field, operator.getID(), (Comparable) start, (Comparable) end));
        else
            throw new IllegalArgumentException("The passed operator may only be of the type that takes a start and end value such as \"between\" etc.");
	}

    /** Add a simple criteria to AdvancedCriteria with specified field name, operator and value.
     * Passed operator may only be of the type that takes a singular value such as "and" etc.
     * @param field Field name to add criterion to. Required.
     * @param operator Operator criteria uses. Required.
     * @param value Criteria value. Required.
     */
    public void addCriteria(String field, OperatorBase operator, Object value){
        if (operator.getID().equals(DefaultOperators.Between.getID()) || operator.getID().equals(DefaultOperators.BetweenInclusive.getID()) || operator.getID().equals(DefaultOperators.IBetween.getID()) || operator.getID().equals(DefaultOperators.IBetweenInclusive.getID()))
            throw new IllegalArgumentException("The passed operator may only be of the type that takes a singular value such as \"and\" etc. ");
        else
            addCriteria(new SimpleCriterion(field, operator, value));
    }

    /** Return Criterion.
     * @return Criterion
     */
    public Criterion asCriterion(){
        return criteria;
    }

    /** Filter list of Maps using this AdvancedCriteria.
     * @param unfiltered List of Map records. Required.
     * @return List<Map>
     */
    public List<Map> filter(List<Map> unfiltered) throws Exception{
                Evaluator eval = new Evaluator(this, null);
                List<Map> filtered = new ArrayList<Map>();
                Iterator<Map> i = unfiltered.iterator();
                while (i.hasNext()) {
                    Map record = i.next();
                    // Matching records are returned in input order and the input list is left
                    // unchanged.
                    if (eval.valuesMatchCriteria(record)) {
                        filtered.add(record);
                    }
                }
                return filtered;
    }

    @Override
    public String toString(){
        return "AdvancedCriteria:[" + criteria + "]";
    }

    /** Checks if AdvancedCriteria contains a field query.
     * @param ac AdvancedCriteria to use. Required.
     * @return boolean
     */
    public static boolean hasFieldQueryCriterion(AdvancedCriteria ac) {
        return hasACSCriterion(ac.asCriterion(), true);
    }

    /** Checks if AdvancedCriteria contains a value query.
     * @param ac AdvancedCriteria to use. Required.
     * @return boolean
     */
    public static boolean hasValueQueryCriterion(AdvancedCriteria ac) {
        return hasACSCriterion(ac.asCriterion(), false);
    }

    public static boolean hasACSCriterion(Criterion criterion, Boolean fieldQuery) {
        if (criterion == null) return false;

        if (criterion instanceof LogicalCriterion) {
            List<Criterion> criterions = ((LogicalCriterion)criterion).getCriteria();
            // A LogicalCriterion with a null criteria list throws NullPointerException here.
            for (int i = 0; i < criterions.size(); i++) {
                if (hasACSCriterion(criterions.get(i), fieldQuery)) return true;
            }
            return false;
        }
        boolean hasFieldQuery = criterion.getFieldQuery() != null;
        boolean hasValueQuery = criterion.getValueQuery() != null;

        // A null flag matches either kind of subquery. True matches only fieldQuery and false only
        // valueQuery.
        return fieldQuery == null ? (hasFieldQuery || hasValueQuery) : (fieldQuery ? hasFieldQuery : hasValueQuery);
    }

    /** Replace any dotted shortcut syntax in a criterion's fieldName or valuePath with the
     *  corresponding fieldQuery / valueQuery sub-object.  Recurses into sub-criteria.
     * @param criteria Map of criteria to apply subquery shortcuts to. Required.
     * @throws Exception
     */
    public static void applySubqueryShortcuts(Map criteria) throws Exception {
        if(!isAdvancedCriteria(criteria))
            return;

        if(criteria.containsKey("criteria")) {
            Object subCritObj = criteria.get("criteria");
            List subCrit;
           
            // A single Map under "criteria" is wrapped in a list. Any other type throws rather
            // than being skipped.
            if(subCritObj instanceof List)
                subCrit = (List)subCritObj;
            else if(subCritObj instanceof Map) {
                subCrit = new ArrayList();
                subCrit.add(subCritObj);
            } else
                throw new Exception("While trying to preprocess subquery shortcuts, encountered a "
                                      + "property named 'criteria' that is neither a List nor a Map.  "
                                      + "Unable to proceed");

            for(int i = 0; i < subCrit.size(); i++) {
                applySubqueryShortcuts((Map)subCrit.get(i));
            }

            // that's all we need to do for non-leaf subcriteria
            return;
        }

        String fieldName = (String)criteria.get("fieldName");
        // Only a dotted fieldName is rewritten. An SDC-prefixed name returns before aggregation
        // shorthand is tried, and an expanded shorthand also returns early, so neither reaches
        // valuePath handling.
        if(fieldName != null && fieldName.indexOf('.') != -1) {
            // Aggregation shorthand: "orders.total.#sum" → { fieldQuery: { dataSource: "orders",
            // queryOutput: "total", summaryFunctions: { "total": "sum" } } }
            if (DefaultValidators.isSDCPrefix(fieldName)) return;
            if (expandAggregationShorthand(criteria)) return;

            // Text before a "!" is dropped. Example: "x!a.orders.total" keeps "a.orders.total".
            // With several "!", only the second segment is kept.
            String[] elements = fieldName.split("\\!");
            if (elements.length > 1) fieldName = elements[1];

            // fieldName is of the format path.DataSourceName.queryField; 'queryField' becomes
            // the fieldQuery.queryOutput

            int lastDot = fieldName.lastIndexOf('.');
            // Example: "emp:dept.orders.total" gives queryOutput "total", pathPart
            // "emp:dept.orders", data source "orders" and candidate "emp:dept". The ':' in the
            // candidate makes it a queryFK.
            String queryOutput = fieldName.substring(lastDot + 1);
            String pathPart = fieldName.substring(0, lastDot);

            // the query DS is the segment after the last ':' or '.'
            int lastSep = Math.max(pathPart.lastIndexOf(':'), pathPart.lastIndexOf('.'));
            // With no separator the whole pathPart is the data source. Example: "orders.total"
            // gives dataSource "orders" and no queryFK.
            String dataSource = lastSep >= 0 ? pathPart.substring(lastSep + 1) : pathPart;

            Map fieldQuery = new HashMap();
            fieldQuery.put("dataSource", dataSource);
            fieldQuery.put("queryOutput", queryOutput);

            // whatever precedes the query DS may be an FK path
            if (lastSep >= 0) {
                String candidate = pathPart.substring(0, lastSep);
                // If the candidate contains ':', it's an FK path (not a DS name) - always inject.
                // If dot-separated, check whether the first segment is a known DataSource name.
                // If so, it's just a full DS name prefix and should NOT be injected as queryFK.
                // Otherwise, it's an FK path segment string that needs resolution.
                if (candidate.contains(":")) {
                    fieldQuery.put("queryFK", candidate);
                } else {
                    boolean isDSName = false;
                    try {
                        // Example: candidate "shop.orders" is treated as a DataSource-name prefix,
                        // and no queryFK is added, when a DataSource named "shop" loads. A failed
                        // lookup counts as not a DataSource name.
                        String first = candidate.contains(".") ? candidate.split("\\.")[0] : candidate;
                        isDSName = DataSourceManager.get(first, null) != null;
                    } catch (Exception ignored) {}
                    if (!isDSName) {
                        fieldQuery.put("queryFK", candidate);
                    }
                }
            }
            criteria.put("fieldQuery", fieldQuery);

            // fieldName is replaced by fieldQuery. Keeping both would trigger the mutual-exclusion
            // handling in resolveSubqueries, where fieldName wins and the fieldQuery is dropped.
            criteria.remove("fieldName");

            log.debug("Replaced shortcut reference '" + fieldName + "' with the corresponding fieldQuery");
        }

        // handle a valuePath shortcut on this criterion
        Object vpObj = criteria.get("valuePath");
        if(vpObj instanceof String) {
            String vp = (String) vpObj;
            // The valuePath path mirrors the fieldName one but has no "!" splitting.
            // expandAggregationShorthandForValue runs as part of this test, and a true result both
            // expands it and skips the plain rewrite.
            if (!DefaultValidators.isSDCPrefix(vp) && vp.indexOf('.') != -1
                && !expandAggregationShorthandForValue(criteria, vp)) {

                int vpLastDot = vp.lastIndexOf('.');
                String vpOutput = vp.substring(vpLastDot + 1);
                String vpPath = vp.substring(0, vpLastDot);

                int vpLastSep = Math.max(vpPath.lastIndexOf(':'), vpPath.lastIndexOf('.'));
                String vpDS = vpLastSep >= 0 ? vpPath.substring(vpLastSep + 1) : vpPath;

                Map valueQuery = new HashMap();
                valueQuery.put("dataSource", vpDS);
                valueQuery.put("queryOutput", vpOutput);

                if (vpLastSep >= 0) {
                    String vpCandidate = vpPath.substring(0, vpLastSep);
                    if (vpCandidate.contains(":")) {
                        valueQuery.put("queryFK", vpCandidate);
                    } else {
                        boolean vpIsDSName = false;
                        try {
                            String vpFirst = vpCandidate.contains(".") ? vpCandidate.split("\\.")[0] : vpCandidate;
                            vpIsDSName = DataSourceManager.get(vpFirst, null) != null;
                        } catch (Exception ignored) {}
                        if (!vpIsDSName) {
                            valueQuery.put("queryFK", vpCandidate);
                        }
                    }
                }
                criteria.put("valueQuery", valueQuery);
                criteria.remove("valuePath");
                log.debug("Replaced valuePath '" + vp + "' with valueQuery");
            }
        }
    }
    
    /** Resolves any subqueries that appear in this AdvancedCriteria<p>
     * 
     * Separated subquery results are collapsed into the criterion; a fieldQuery is converted
     * into an inSet / notInSet criterion.
     * 
     * @param criteria The Map representation of AdvancedCriteria.  May be a top-level AdvancedCriteria,
     * a user-specified nested AdvancedCriteria, or a simple criterion.  Required.
     * @param resolver SubqueryResolver. Required.
     * @throws Exception
     */
    public static void resolveSubqueries(Map criteria, SubqueryResolver resolver) throws Exception {
        resolveSubqueries(criteria, resolver, null, false);
    }

    /**
     * Variant of {@link #resolveSubqueries(java.util.Map, com.belvenix.criteria.SubqueryResolver)}
     * that allows setting the skipEmbedded flag.
     *
     * @param criteria
     * @throws Exception
     */
    public static void resolveSubqueries(Map criteria, SubqueryResolver resolver, boolean skipEmbedded) throws Exception {
        resolveSubqueries(criteria, resolver, null, skipEmbedded);
    }

    public static void resolveSubqueries(Map criteria, SubqueryResolver resolver,
            Map separationTracking) throws Exception {
        resolveSubqueries(criteria, resolver, separationTracking, false);
    }

    private static void resolveSubqueries(Map criteria, SubqueryResolver resolver,
                                          Map separationTracking, boolean skipEmbedded) throws Exception {

        // Only maps recognised by isAdvancedCriteria without a DataSource are processed. Any other
        // map is returned untouched.
        if(!isAdvancedCriteria(criteria))
            return;
        
        if(criteria.containsKey("criteria")) {
            Object subCritObj = criteria.get("criteria");
            List subCrit;

            if(subCritObj instanceof List)
                subCrit = (List)subCritObj;
            else if(subCritObj instanceof Map) {
                subCrit = new ArrayList();
                subCrit.add(subCritObj);
            } else
                throw new Exception("While trying to resolve criteria subqueries, encountered a "
                                      + "property named 'criteria' that is neither a List nor a Map.  "
                                      + "Unable to proceed");

            // The tracking structure mirrors the criteria tree: each sub-criterion gets its own
            // map in a list under the "criteria" key, in the same order.
            List trackingList = null;
            if (separationTracking != null) {
                trackingList = new ArrayList();
                separationTracking.put("criteria", trackingList);
            }

            for(int i = 0; i < subCrit.size(); i++) {
                Map subTracking = (trackingList != null) ? new HashMap() : null;
                resolveSubqueries((Map)subCrit.get(i), resolver, subTracking, skipEmbedded);
                if (trackingList != null) {
                    trackingList.add(subTracking);
                }
            }

            // Parent compound criteria don't have a value, they're just a set of other criteria,
            // so we're done now
            return;
        }

        // 'fieldName', 'fieldQuery' and 'fieldStaticValue' are mutually exclusive; 'fieldName'
        // wins over the others, and 'fieldQuery' over 'fieldStaticValue'.

        Map fieldQueryResults = null;
        Map valueQueryResults = null;
        boolean isSubQuery = false;

        // The precedence fieldName over fieldQuery over fieldStaticValue is enforced by removing
        // the losing keys from the caller's map, so the input is mutated.
        if(criteria.containsKey("fieldName")) {
            if(criteria.containsKey("fieldQuery")) {
                log.warn("Criterion specifies both 'fieldName' and 'fieldQuery'.  These properties are "
                       + "mutually exclusive: dropping 'fieldQuery'");
                criteria.remove("fieldQuery");
            }
            if(criteria.containsKey("fieldStaticValue")) {
                log.warn("Criterion specifies both 'fieldName' and 'fieldStaticValue'.  These properties "
                       + "are mutually exclusive: dropping 'fieldStaticValue'");
                criteria.remove("fieldStaticValue");
            }
        } else if(criteria.containsKey("fieldQuery")) {
            if(criteria.containsKey("fieldStaticValue")) {
                log.warn("Criterion specifies both 'fieldQuery' and 'fieldStaticValue'.  These properties "
                       + "are mutually exclusive: dropping 'fieldStaticValue'");
                criteria.remove("fieldStaticValue");
            }

            Map subquery = (Map)criteria.get("fieldQuery");
            if (subquery != null) {
                // With skipEmbedded, a subquery explicitly flagged _shouldSeparate false is left
                // unresolved. Such a subquery stays in the criterion for the caller to embed.
                boolean shouldSkip = skipEmbedded && Boolean.FALSE.equals(subquery.get("_shouldSeparate"));
                if (!shouldSkip) {
                    fieldQueryResults = resolver.resolveSubquery(subquery, true);
                    // A null resolver result means the subquery stays embedded, so isSubQuery
                    // stays false.
                    isSubQuery = fieldQueryResults != null;
                }
            }
        } else if(criteria.containsKey("fieldStaticValue")) {
            // fieldStaticValue is accepted only with inSet or notInSet. For those operators the
            // valueQuery is still resolved when present.
            if ("inSet".equals(criteria.get("operator")) || "notInSet".equals(criteria.get("operator"))) {

                // Without a valueQuery there is nothing left to resolve
                if (!criteria.containsKey("valueQuery")) {
                    return;
                }
            } else {
                log.warn("Criterion specifies a 'fieldStaticValue' but the criterion operator is "
                       + criteria.get("operator") + ".  fieldStaticValue only makes sense for the "
                       + "inSet and notInSet operators");
                return;
            }
        } else if (!criteria.containsKey("valueQuery")) {
            log.warn("Criterion does not specify 'fieldName', 'fieldQuery' or 'fieldStaticValue' - one "
                   +"(and only one) of those properties is required");
            return;
        }

        // A literal value wins over a valueQuery, and the valueQuery is removed.
        if(criteria.containsKey("value")) {
            if(criteria.containsKey("valueQuery")) {
                log.warn("Criterion specifies both 'value' and 'valueQuery'.  These properties are "
                       + "mutually exclusive: dropping 'valueQuery'");
                criteria.remove("valueQuery");
            }
        } else {
            Map subquery = (Map)criteria.get("valueQuery");
            if (subquery != null) {
                boolean shouldSkip = skipEmbedded && Boolean.FALSE.equals(subquery.get("_shouldSeparate"));
                if (!shouldSkip) {
                    valueQueryResults = resolver.resolveSubquery(subquery, false);
                    // A result from the fieldQuery already set isSubQuery, and a null valueQuery
                    // result must not clear it.
                    if (!isSubQuery) isSubQuery = valueQueryResults != null;
                }
            }
        }

        // With neither subquery separated, both must share one separation state. When only one is
        // flagged _shouldSeparate, the other is flagged to match, unless it is explicitly
        // canEmbedSQL:true, in which case this throws.
        if (!isSubQuery) {
            // Nothing was separated here; keep the _shouldSeparate flags of fieldQuery and
            // valueQuery in sync and record them for the caller.
            Map fq = criteria.containsKey("fieldQuery") ? (Map) criteria.get("fieldQuery") : null;
            Map vq = criteria.containsKey("valueQuery") ? (Map) criteria.get("valueQuery") : null;
            boolean fqSep = fq != null && Boolean.TRUE.equals(fq.get("_shouldSeparate"));
            boolean vqSep = vq != null && Boolean.TRUE.equals(vq.get("_shouldSeparate"));

            if (fq != null && vq != null && fqSep != vqSep) {
                // One was separated, the other wasn't - propagate the separation to keep them in sync
                if (fqSep && !vqSep) {
                    if (Boolean.TRUE.equals(vq.get("canEmbedSQL"))) {
                        String msg = "Criterion has fieldQuery marked for separation but valueQuery is explicitly marked canEmbedSQL:true. " +
                                     "Cannot combine a separated subquery with an explicitly embedded one.";
                        log.warn(msg);
                        throw new Exception(msg);
                    }
                    vq.put("_shouldSeparate", true);
                    vqSep = true;
                } else if (vqSep && !fqSep) {
                    if (Boolean.TRUE.equals(fq.get("canEmbedSQL"))) {
                        String msg = "Criterion has valueQuery marked for separation but fieldQuery is explicitly marked canEmbedSQL:true. " +
                                     "Cannot combine a separated subquery with an explicitly embedded one.";
                        log.warn(msg);
                        throw new Exception(msg);
                    }
                    fq.put("_shouldSeparate", true);
                    fqSep = true;
                }
            }

            // The tracking map records the final, possibly propagated, flags. These are the values
            // the caller sees, not the flags as they arrived.
            if (separationTracking != null) {
                if (fq != null) separationTracking.put("fieldQuery", fqSep);
                if (vq != null) separationTracking.put("valueQuery", vqSep);
            }
            return;
        }

        // One of fieldQuery / valueQuery was separated and the other was not - try to separate
        // the other one as well.
        if((fieldQueryResults != null && valueQueryResults == null && criteria.get("valueQuery") != null)
            ||  (valueQueryResults != null && fieldQueryResults == null && criteria.get("fieldQuery") != null)){

            String msg = "We encountered an AdvancedCriteria with both a 'fieldQuery' and a 'valueQuery'.  "
                       + "The " + ((valueQueryResults == null) ? "field" : "value")
                       + "Query was separated from the outer query (scan the client docs for 'fieldQuery' "
                       + "for the rules around this) but the "
                       + ((valueQueryResults == null) ? "value" : "field")
                       + "Query was not.  We can only process both subqueries in SQL, or both as separated "
                       + "subqueries - combining the two in a single criterion is not supported.  ";

            Map subquery = (fieldQueryResults == null) ? (Map)criteria.get("fieldQuery") : (Map)criteria.get("valueQuery");
            // An explicit canEmbedSQL:true on the unseparated subquery forbids forcing its
            // separation, so processing stops with an exception.
            if (Boolean.TRUE.equals(subquery.get("canEmbedSQL"))) {
                msg = msg + "The " + ((valueQueryResults == null) ? "value" : "field") + "Query is explicitly "
                          + "marked 'canEmbedSQL:true' so we are not going to try separating it.  "
                          + "Cannot continue with subquery processing";
                log.warn(msg);
                throw new Exception(msg);
            }
            else {
                msg = msg + "So we are going to mark the " + ((valueQueryResults == null) ? "value" : "field")
                          + "Query for separation and try again";
                log.warn(msg);
                // Forbid embedding and resolve the subquery again
                subquery.put("canEmbedSQL", false);
                // The retry passes true only when the fieldQuery is the one being re-resolved,
                // matching the flag used for the first resolution of each side.
                boolean retryIsFieldQuery = (fieldQueryResults == null);
                Map results = resolver.resolveSubquery(subquery, retryIsFieldQuery);
                if (results == null) {
                    msg = "Attempt to manually separate a '"
                            + ((valueQueryResults == null) ? "value" : "field")
                            + "Query' so it is in line with a previously separated '"
                            + ((valueQueryResults == null) ? "field" : "value")
                            + "Query' did not succeed - the "
                            + ((valueQueryResults == null) ? "value" : "field")
                            + "Query is still embedded, or returned a null response.  Cannot continue with "
                            + "subquery processing";
                    log.warn(msg);
                    throw new Exception(msg);
                }
                if (valueQueryResults == null)
                    valueQueryResults = results;
                else
                    fieldQueryResults = results;
            }
        }

        // Record which subqueries were actually separated (not embedded)
        if (separationTracking != null) {
            if (criteria.containsKey("fieldQuery")) {
                separationTracking.put("fieldQuery", fieldQueryResults != null);
            }
            if (criteria.containsKey("valueQuery")) {
                separationTracking.put("valueQuery", valueQueryResults != null);
            }
        }

        collapseSubqueryResults(criteria, fieldQueryResults, valueQueryResults);
    }

    /**
     * Collapses fieldQuery and valueQuery results into the parent criterion.
     * fieldQuery records are filtered in memory and the criterion becomes an inSet / notInSet
     * criterion on the matching ids.
     *
     * @param criteria The criterion being built
     * @param fieldQueryResults The results of the fieldQuery
     * @param valueQueryResults The results of the valueQuery
     * @throws Exception
     */
    private static void collapseSubqueryResults(Map criteria, Map fieldQueryResults, Map valueQueryResults) throws Exception {
        
        boolean isMultiRVal = false;    // is more than one result set returned for the value
        boolean isSetRVal   = false;    // is the value supposed to be a set (e.g. inSet / notInSet)

        List<Map> rvals         = null;
        Object    rval          = null;
        String    rvalOutputField = null;
        
        if(valueQueryResults != null) {
            rvals        = (List)valueQueryResults.get("records");
            rvalOutputField = (String)valueQueryResults.get("subqueryOutputField");

            if (rvalOutputField == null) {
                rval = getRVal(rvals, null, null, null);
            } else {
                // We may need to convert the getSubquery() records value into a Set, suitable
                // for an inSet or notInSet comparison
                Operator operator = (Operator)DefaultOperators.getDefaultOperatorMap().get(criteria.get("operator"));
                String operatorId = operator == null ? null : operator.getID();
                // For inSet and notInSet every returned row contributes its output value, giving a
                // list that may contain nulls or duplicates.
                if ("inSet".equals(operatorId) || "notInSet".equals(operatorId)) {
                    isSetRVal = true;
                    List set = new ArrayList();
                    for (int i = 0; i < rvals.size(); i++) {
                        set.add(rvals.get(i).get(rvalOutputField));
                    }
                    rval = set;
                }
                else {
                    // For other operators more than one row means the value varies per id. rval
                    // stays null here and is resolved per record later.
                    isMultiRVal = rvals.size() > 1;
                    if (!isMultiRVal) {
                        rval = getRVal(rvals, null, rvalOutputField, rvalOutputField);
                    }
                }
            }
        } else {
            // With no valueQuery results, the criterion's own literal value is used when filtering
            // fieldQuery records.
            rval = criteria.get("value");
        }

        if (fieldQueryResults != null) {
            Set   set              = new HashSet();
            List<Map> records          = (List)fieldQueryResults.get("records");
            String subqueryOutputField = (String)fieldQueryResults.get("subqueryOutputField");
            String comparisonField     = (String)fieldQueryResults.get("fromFieldName");
            String rvalIdField         = (valueQueryResults == null) ? null : (String)valueQueryResults.get("fromFieldName");

            // Add a record with an empty value for every valueQuery id that is missing from the
            // fieldQuery records, so that each id gets evaluated
            if (isMultiRVal && records != null && records.size() != 0 && records.size() != rvals.size()) {
                // Only the first fieldQuery record's comparison value is sampled to choose the
                // type of the filler value: a Number gives 0, a Date gives the epoch, anything
                // else gives an empty string. Mixed types across records are not considered.
                Object comparisonValue = records.get(0).get(comparisonField);
                Object emptyValue;
                if(comparisonValue instanceof Number) {
                    emptyValue = new Integer(0);
                } else if(comparisonValue instanceof Date) {
                    emptyValue = new Date(0);
                } else {
                    emptyValue = "";
                }

                for (int i = 0; i < rvals.size(); i++) {
                    // Records are matched by the fieldQuery's fromFieldName against the
                    // valueQuery's fromFieldName. The filler record is added to the same list the
                    // filter loop then walks.
                    Map record = DataTools.find(records, comparisonField, rvals.get(i).get(rvalIdField));
                    if (record == null) {
                        Map newRec = new HashMap();
                        newRec.put(comparisonField, rvals.get(i).get(rvalIdField));
                        newRec.put(subqueryOutputField, emptyValue);
                        records.add(newRec);
                    }
                }
            }

            if (subqueryOutputField == null) {
                log.warn("No 'subqueryOutputField' was returned by separated subquery processing, cannot continue");
            } else {
                
                // A copy is filtered so that the caller's criterion keeps its operator and keys
                // until it is rewritten below.
                Map dynamicCrit = new HashMap(criteria);
                dynamicCrit.put("fieldName", subqueryOutputField);
                dynamicCrit.put("value", rval);
                dynamicCrit.remove("fieldQuery");
                dynamicCrit.remove("valueQuery");
                
                log.debug("fieldQuery retrieved " + records.size() + " records.  "
                        + "We will now filter them with the criterion: " + dynamicCrit
                        + (isMultiRVal ? " (there are multiple values in this criterion; they will be set each time through the filtering loop)" : ""));

                Criterion c = Evaluator.parseCriterion(dynamicCrit);
                Evaluator e = new Evaluator(c, null);

                for (int i = 0; i < records.size(); i++) {
                    Map record = records.get(i);

                    // With several valueQuery rows, each fieldQuery record is compared against the
                    // value whose id equals its own comparison field. The criterion and its
                    // Evaluator are rebuilt per record for that reason.
                    if (isMultiRVal) {
                        // rebuild the criterion with the value belonging to this record's id
                        rval = getRVal(rvals, record.get(comparisonField), rvalIdField, rvalOutputField);
                        dynamicCrit.put("value", rval);
                        c = Evaluator.parseCriterion(dynamicCrit);

                        // A null criterion for one record's value skips only that record. The loop
                        // goes on with the rest.
                        if (c == null) {
                            // criterion could not be built for this value; skip this record
                            continue;
                        }

                        e = new Evaluator(c, null);
                    }

                    if(e.valuesMatchCriteria(record)) {
                        set.add(record.get(comparisonField));
                        log.debug("Row with id " + record.get(comparisonField) + " matches the criteria "
                                + "because its value for " + subqueryOutputField + " was "
                                + record.get(subqueryOutputField));
                    } else {
                        log.debug("Excluded row with id " + record.get(comparisonField) + " because its "
                                + "value for " + subqueryOutputField + " was "
                                + record.get(subqueryOutputField) + ", which fails to match the criteria");
                    }
                }
                log.debug("Post-filter, there are " + set.size() + " records in the fieldQuery results");
                // The criterion is rewritten to test the outer field, toFieldName, against the set
                // of ids that passed the filter. An empty set is still stored when no record
                // matched.
                criteria.put("fieldName", fieldQueryResults.get("toFieldName"));

                // notExists becomes notInSet. Every other operator, including the one used to
                // filter the records above, becomes inSet.
                if ("notExists".equals(criteria.get("operator")))
                    criteria.put("operator", "notInSet");
                else
                    criteria.put("operator", "inSet");
                criteria.put("value", set);
            }
        }
        else {
            if (isMultiRVal) {
                // Without a fieldQuery, multiple valueQuery rows collapse into a set of their
                // output values. Duplicates merge, and the operator is kept as it was.
                criteria.put("value", getMultiRValSet(rvals, rvalOutputField));
            }
            else {
                criteria.put("value", rval);
            }
        }

        // The subqueries have been resolved - remove them from the criterion
        criteria.remove("fieldQuery");
        criteria.remove("valueQuery");
    }

    /**
     * Finds the appropriate value from valueQuery result records,
     * falling back to a zero value of the same type if not found.
     */
    static Object getRVal(List<Map> rvals, Object idValue, String rvalIdField, String rvalSummaryFunctionField) throws Exception {
        if (rvals == null || rvals.size() == 0) {
            log.warn("Null or empty rvals collection, returning null");
            return null;
        }

        Object rtnValue = null;
        int end = rvals.size();
        // Without an id only the first record is read. With an id every record is scanned, and the
        // last one whose id field matches wins.
        if (idValue == null) end = 1;
        for (int i = 0; i < end; i++) {
            // A record whose id field does not equal idValue is skipped. If none match, the
            // zero-value fallback below applies.
            if (idValue != null && !idValue.equals(rvals.get(i).get(rvalIdField))) continue;
            if (rvalSummaryFunctionField != null) {
                rtnValue = rvals.get(i).get(rvalSummaryFunctionField);
            } else {
                Map record = rvals.get(i); 
                // no output field given - take the first value of the record
                if (record != null && !record.isEmpty()) {   
                    // With no output field named, the first value the record's map yields is used,
                    // so the result depends on that map's iteration order.
                    rtnValue = record.values().iterator().next();
                }
            }
        }
        // no value found (or all aggregate values are null e.g. sum of all null
        // return a zero of the same type from the first result
        if (rtnValue == null && rvals != null && rvals.size() > 0) {
            Object candidateValue = rvals.get(0).get(rvalSummaryFunctionField);
            if (candidateValue != null && candidateValue instanceof Number) {
                if (candidateValue instanceof AtomicInteger) {
                    rtnValue = new AtomicInteger(0);
                } else if (candidateValue instanceof AtomicLong) {
                    rtnValue = new AtomicLong(0);
                } else {
                    try {
                        // Numeric types with a String constructor, such as Integer, Long, Double
                        // and BigDecimal, get a zero built from "0". The Atomic types are handled
                        // separately above.
                        Constructor cons = candidateValue.getClass().getConstructor(String.class);
                        if (cons != null) rtnValue = cons.newInstance("0");
                    } catch (Exception ex) {
                        log.warn("Caught Exception trying to create an instance of " + candidateValue.getClass(), ex);
                    }
                }
            }
        }

        log.info("Returning " + rtnValue + " for field " + rvalIdField + " with id " + idValue);

        return rtnValue;
    }
    
    static Set getMultiRValSet(List<Map> rvals, String rvalIdField) {
    
        Set rtnValue = new HashSet();
        for (int i = 0; i < rvals.size(); i++) {
            rtnValue.add(rvals.get(i).get(rvalIdField));
        }
        return rtnValue;
    }

    /**
     * Expands aggregation shorthand syntax in fieldName (e.g. "orders.total.#sum") to the full
     * fieldQuery object (e.g. { dataSource: "orders", queryOutput: "total",
     * summaryFunctions: { "total": "sum" } }) when server-side subquery shortcuts are resolved.
     * <p>
     * The pattern is: {@code DSName[.fieldName].#functionName}
     * <ul>
     * <li>{@code orders.total.#sum} - sum of {@code total} → queryOutput: "total"</li>
     * <li>{@code orders.total.#avg} - average of {@code total} → queryOutput: "total"</li>
     * <li>{@code orders.#count} - count of rows → uses the PK, or first field if no PK</li>
     * <li>{@code orders.total.#max} - max of {@code total} → queryOutput: "total"</li>
     * <li>{@code orders.total.#countDistinct} - countDistinct of {@code total} → queryOutput: "total"</li>
     * </ul>
     * The function name after {@code #} is used as the summary function name.
     *
     * @param criteria the criterion map, must have fieldName set
     * @return true if aggregation shorthand was detected (and expanded, where possible); false otherwise
     */
    public static boolean expandAggregationShorthand(Map criteria) {
        if (criteria == null) return false;

        // Compound criteria: expand their sub-criteria instead
        Object subCritObj = criteria.get("criteria");
        if (subCritObj instanceof List) {
            List subCrit = (List) subCritObj;
            for (int i = 0; i < subCrit.size(); i++) {
                Object item = subCrit.get(i);
                if (item instanceof Map) expandAggregationShorthand((Map) item);
            }
            // Compound criteria always return false even when children were expanded.
            return false;
        }

        String fieldName = (String) criteria.get("fieldName");
        return _expandAggShorthand(criteria, fieldName, "fieldName", "fieldQuery");
    }

    static boolean _expandAggShorthand(Map criteria, String path, String sourceKey, String targetKey) {
        // Example: "orders.total.#sum" gives dsName "orders", aggField "total" and function "sum".
        // The field is always the segment just before the last one, so with four or more segments
        // the middle ones are ignored.
        if (path == null || path.indexOf('.') == -1) return false;

        String[] parts = path.split("\\.");
        String lastPart = parts[parts.length - 1];
        if (!lastPart.startsWith("#")) return false;

        String aggFunc = lastPart.substring(1);

        // Determine: DSName[.fieldName]
        // parts = ["orders", "total", "#sum"]  → dsName=orders, aggField=total
        // parts = ["orders", "#count"]         → dsName=orders, aggField=${pk or first field}
        // parts = ["orders", "#sum"]           → rejected, a field name is required
        String dsName = parts[0];
        String aggField;
        // Any two-part path other than "#count" is rejected with a warning, yet it still returns
        // true, so callers treat it as handled and do not apply the plain shortcut rewrite.
        if (parts.length >= 3) {
            aggField = parts[parts.length - 2];
        } else if ("count".equals(aggFunc)) {
            // #count: resolve a concrete field name from the DataSource
            aggField = null;
            try {
                DataSource ds = DataSource.forName(dsName, null);
                if (ds != null) {
                    // #count uses the primary key, falling back to the first field name. An
                    // unknown DataSource leaves the criterion unchanged but still returns true.
                    String pkName = ds.getPrimaryKey();
                    if (pkName != null) {
                        aggField = pkName;
                    } else {
                        List fields = ds.getFieldNames();
                        if (fields != null && !fields.isEmpty()) aggField = (String) fields.get(0);
                    }
                }
            } catch (Exception e) {
                // DataSource lookup failed, will fall through to null check below
            }
            if (aggField == null) {
                log.warn("Cannot resolve #count for unknown DS '" + dsName + "'");
                return true;
            }
        } else {
            log.warn("Aggregation shorthand '" + path + "' requires a field name before #" +
                    aggFunc + " (e.g. '" + dsName + ".fieldName.#" + aggFunc + "')");
            return true;
        }

        Map query = new HashMap();
        query.put("dataSource", dsName);
        query.put("queryOutput", aggField);

        Map summaryFunctions = new HashMap();
        summaryFunctions.put(aggField, aggFunc);
        query.put("summaryFunctions", summaryFunctions);

        criteria.put(targetKey, query);
        // The source key is removed so the same path is not expanded twice.
        criteria.remove(sourceKey);

        log.debug("Expanded aggregation shorthand '" + path + "' to " + targetKey + " with " + aggFunc + " on " + aggField);
        return true;
    }


    /**
     * Variant of {@link #expandAggregationShorthand} for valueQuery. Looks in
     * valuePath at the criterion level and when aggregation shorthand is detected,
     * sets valueQuery with the summaryFunctions expansion.
     */
    static boolean expandAggregationShorthandForValue(Map criteria, String vp) {
        return _expandAggShorthand(criteria, vp, "valuePath", "valueQuery");
    }
}
