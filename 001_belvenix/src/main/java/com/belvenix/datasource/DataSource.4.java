package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.w3c.dom.Element;

/**
 * This is a helper class representing a DataSource.
 */
 public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable
{

    /**
     * Actual DS config.
     */
    protected DataTypeMap<String, Object> dsConfig;

    /**
     * Unmodified DS config.
     */
    protected DataTypeMap<String, Object> originalConfig;

    /**
     * A clone of originalConfig that security annotations are applied to.
     */
    protected DataTypeMap<String, Object> dsConfigAnnotated;

    public List<String> getPrimaryKeys() {
        return new ArrayList<String>();
    }

    public String getPrimaryKey() {
        List pks = getPrimaryKeys();
        String pk = null;
        // This returns null when there are no keys or the first key is null. Otherwise only the
        // first key is returned, converted with toString.
        if (pks != null && pks.size() != 0 && pks.get(0) != null)
            pk = pks.get(0).toString();
        return pk;
    }

    /**
     * Returns our configuration object.
     *
     * @return the DataSource config map
     */
    public DataTypeMap<String, Object> getConfig() {
        return dsConfig;
    }

    /** 
     * Get the version of this DataSource from the config attribute "dataSourceVersion".
     * The version must be set to an integer.
     *
     * @return the version
     */
    public int getVersion() {
        // An absent attribute throws NullPointerException, and a value that is not an integer
        // throws NumberFormatException.
        return Integer.valueOf(dsConfig.get("dataSourceVersion").toString()).intValue();
    }

    /**
     * Get the sourceDataSourceID, if the attribute is set.
     *
     * @return sourceDataSourceID
     */
    public String getSourceDataSourceID() {
        return dsConfig.getString("sourceDataSourceID");
    }

    /**
     * Returns the raw type of the passed DataSource, without any defaulting
     * (eg "hibernate").
     *
     * @param dsConfig DataSource config to get the type of
     * @return the type
     */
    public static String getType(Map<String, Object> dsConfig) {
        // Keys are tried in a fixed order and the first one set wins. For example, {constructor:
        // "DataSource", recordXPath: "/a"} yields "xml". A value that is not a String throws
        // ClassCastException.
        Object type;
        type = dsConfig.get("serverType");
        if (type == null)
            type = dsConfig.get("type");
        if (type == null)
            type = dsConfig.get("dataSourceType");
        // An explicit constructor counts as a type unless it is the plain "DataSource".
        if (type == null && dsConfig.get("constructor") != null && !"DataSource".equals(dsConfig.get("constructor")))
            type = dsConfig.get("constructor");
        if (type == null && dsConfig.get("__autoConstruct") != null && 
            "MockDataSource".equals(dsConfig.get("__autoConstruct")))
            type = "mock";
        if (type == null && dsConfig.get("serviceNamespace") != null)
            type = "webService";
        if (type == null) 
            type = dsConfig.get("dataFormat");
        if (type == null && dsConfig.get("recordXPath") != null)
            type = "xml";
        return (String)type;
    }

    /**
     * Returns the type of the DataSource, defaulting to "generic" if none is set.
     *
     * @return the type
     */
    public String getType() {
        String type = getType(dsConfig);
        if (type == null)
            type = "generic";
        return type;
    }

    public boolean getUseStrictJSON () {
        Object useStrictJSON = dsConfig.get("useStrictJSON");
        // An absent value means false. A value that is not a Boolean throws ClassCastException.
        return useStrictJSON == null ? false : (Boolean)useStrictJSON;
    }

    /**
     * Tests whether this DataSource inherits from the named DataSource.  This implementation
     * always returns false.
     *
     * @param dsName DS to compare with
     * @return true if we inherit it.
     */
    public boolean inheritsFrom(String dsName) {
        return false;
    }

    /**
     * Retrieves the map of fields for the DataSource, just as specified in the config.
     */
    public Map getRawFields() {
        return (Map)dsConfig.get("fields");
    }


    /**
     * Creates dsConfigAnnotated as a copy of originalConfig, copying nested Maps and Lists
     * one level deep so that security annotations can be applied without changing the
     * original config.
     */
    public void _cloneConfigForSecurityAnnotations() throws Exception {
        dsConfigAnnotated = new DataTypeMap();

        for(Iterator keys=originalConfig.keySet().iterator(); keys.hasNext();){
           String key = (String)keys.next();
           Object value = originalConfig.get(key);
           if (value instanceof Map) {
               // Each nested Map or List is rebuilt through its own class, which therefore needs
               // an accessible no-argument constructor. Only one level is copied: objects below
               // that level are still shared with originalConfig, so changes to them show in both.
               Map work = (Map)  value.getClass().newInstance();
               work.putAll((Map)value);
               value = work;
           } else if (value instanceof List) {
               List work = (List)  value.getClass().newInstance();
               work.addAll((List)value);
               value = work;
           }
           dsConfigAnnotated.put(key, value);
        }
    }

    /**
     * Provides access to an annotated clone of the config map.  This will return null
     * until _cloneConfigForSecurityAnnotations is called to create it.
     */
    public Map<String, Object> getAnnotatedConfig() {
        return dsConfigAnnotated;
    }

    public void clearAnnotatedConfig () { dsConfigAnnotated = null; }


    /**  
     * Given a field name, return the field object, if any.  This implementation
     * always returns null.
     */
    public DSField getField(String fieldName){ return null; }

    /**
     * Get the title for the given field name.
     *
     * @param fieldName name of the field to get the title for
     * @return field title, or null if there is no such field
     */
    public String getFieldTitle(String fieldName) {
        DSField field = getField(fieldName);
        if (field == null) return null;
        return field.getTitle();
    }

    /** 
     * Returns all field's value maps.
     *
     * @return merge of value maps from all fields
     */
    public Map getValueMaps () {
        return getValueMaps(_getFieldNames());
    }

    /**
     * Get all field's value map from the DataSoure.
     * @param fieldNames list of field names
     * @return merge of value maps from given fields
     */
    public Map getValueMaps(List fieldNames) {
        Map valueMaps = new HashMap();
        if (fieldNames == null || fieldNames.size() == 0) return valueMaps;

        String fieldName;
        Map field;
        for (Iterator names = fieldNames.iterator(); names.hasNext();) {
            fieldName = (String)names.next();
            field = getField(fieldName);
            if (field == null) continue;
            Object valueMap = field.get("valueMap");
            // Only valueMaps given as a Map are collected. Fields that getField cannot resolve are
            // skipped.
            if (valueMap != null && valueMap instanceof Map)
                valueMaps.put(fieldName, valueMap);
        }
        return valueMaps;
    }


    /**
     * Returns the DataSource's recordXPath setting, if any.
     *
     * @return the recordXPath
     */
    public String getRecordXPath() {
        return (String)dsConfig.get("recordXPath");
    }

    /**
     * Tests whether the given struct is an AdvancedCriteria
     * as opposed to a simple map of field names to values.
     * 
     * @param criteria Criteria to check
     * @return true if it is an AdvancedCriteria
     */
    public boolean isAdvancedCriteria(Map criteria) {
        return AdvancedCriteria.isAdvancedCriteria(criteria, this);
    }
    
    /**
     * Normalizes an incoming AdvancedCriteria object.  Converts any operators that take
     * multiple values to individual sub-criteria which each take a single value, or to
     * an "inSet" criterion where that is possible.
     * 
     * @param criteria The criteria object to normalize
     */
    public Map normalizeAdvancedCriteria(Map criteria) throws Exception {
        return normalizeAdvancedCriteria(criteria, false);
    }

    /**
     * Normalizes an incoming AdvancedCriteria object.  Converts any operators that take
     * multiple values to individual sub-criteria which each take a single value, or to
     * an "inSet" criterion where that is possible.
     * 
     * @param criteria The criteria object to normalize
     * @param force        if true, normalize even if the criteria has been normalized already
     */
    public Map normalizeAdvancedCriteria(Map criteria, boolean force) throws Exception {
        return normalizeAdvancedCriteria(criteria, force, false);
    }

    /**
     * Normalizes an incoming AdvancedCriteria object.  Converts any operators that take
     * multiple values to individual sub-criteria which each take a single value, or to
     * an "inSet" criterion where that is possible.
     * 
     * @param criteria      The criteria object to normalize
     * @param force         if true, normalize even if the criteria has been normalized already
     * @param subLevel       is this sublevel (within criteria array)?
     */
    public Map normalizeAdvancedCriteria(Map criteria, boolean force, boolean subLevel) 
        throws Exception {
        if (criteria == null) return criteria;
        // The normalized flag lets criteria that are already normalized pass through unchanged.
        // Nested criteria are always rebuilt, because the recursion below passes force as true.
        if (Boolean.TRUE.equals(criteria.get(DSRequest.getNormalizedFlagKey())) && !force) 
            return criteria;
        // At the top level, simple criteria are returned unchanged. At a sublevel every map is
        // treated as an AdvancedCriteria criterion.
        if (!subLevel && !isAdvancedCriteria(criteria)) return criteria;
        String[] canNormalizeArray = { "equals", "iEquals",
                                       "notEqual", "iNotEqual",
                                       "startsWith", "iStartsWith",
                                       "notStartsWith", "iNotStartsWith",
                                       "endsWith", "iEndsWith",
                                       "notEndsWith", "iNotEndsWith",
                                       "contains", "iContains",
                                       "notContains", "iNotContains",
                                       "equalsField", "notEqualField", "containsField",
                                       "startsWithField", "endsWithField" };
    
        List canNormalize = Arrays.asList(canNormalizeArray);
        
        String[] negatedArray = { "notEqual", "iNotEqual",
                                  "notStartsWith", "iNotStartsWith",
                                  "notEndsWith", "iNotEndsWith",
                                  "notContains", "iNotContains",
                                  "notEqualField" };
        List negated = Arrays.asList(negatedArray);
        
        Map norm = new HashMap();
        // Every map built by this method carries the normalized flag. Maps returned early are the
        // caller's own objects, returned unchanged.
        norm.put(DSRequest.getNormalizedFlagKey(), true);

        // Only the top-level result gets _constructor and strictSQLFiltering.
        if (!subLevel) {
            norm.put("_constructor", "AdvancedCriteria");
            // carry over the strictSQLFiltering flag from the top level
            if (criteria.get("strictSQLFiltering") != null) {
                norm.put("strictSQLFiltering", criteria.get("strictSQLFiltering"));
            }
        }
        if (criteria.containsKey("criteria")) {
            String operator = (String)criteria.get("operator");
            if (operator == null) operator = "and";
            norm.put("operator", operator);
            List normSubCrit = new ArrayList();
            // makeListIfSingle lets a lone Map under "criteria" be treated as a one-element list.
            // Any entry that is not a Map throws.
            for(Iterator i=DataTools.makeListIfSingle(criteria.get("criteria")).iterator(); i.hasNext();) {
                Object subObj = i.next();
                if (!(subObj instanceof Map))
                    throw new Exception("Invalid AdvancedCriteria structure - expected a Map");
                normSubCrit.add(normalizeAdvancedCriteria((Map)subObj, true, true));
            }
            norm.put("criteria", normSubCrit);
            return norm;
        }

        String operator = (String)criteria.get("operator");
        // A criterion with no operator becomes "equals" with value true when value is also absent.
        // This writes into the caller's map, not just into the result.
        if (operator==null) {
            operator = "equals";
            criteria.put("operator", operator);
            if (criteria.get("value")==null)
                criteria.put("value", true);
        }

        if (canNormalize.contains(operator)) {
            if (criteria.get("value") instanceof List) {
                boolean resolved = false;
                // a list of values for equals / iEquals on a text or number field becomes "inSet",
                // unless simplifyCriteriaListsToOrClause is set
                if (operator.equals("equals") || operator.equals("iEquals")) {
                    DSField field = getField((String)criteria.get("fieldName"));
                    if (field != null) {
                        String baseType = getSimpleBaseType(field.getType());
                        boolean isValidType = "text".equals(baseType) || "integer".equals(baseType) || "float".equals(baseType);
                        // A setting on this DataSource wins over the global
                        // sql.simplifyCriteriaListsToOrClause, which defaults to false.
                        Boolean useOr = getConfig().getBoolean("simplifyCriteriaListsToOrClause");
                        if (useOr == null) {
                            useOr = Config.getGlobal().getBoolean("sql.simplifyCriteriaListsToOrClause", false);
                        }
                        // Only text, integer and float base types become "inSet". For example,
                        // equals on an integer field with [1, 2, 3] becomes inSet [1, 2, 3]. Any
                        // other type, or an unknown field, falls through to the split below.
                        if (isValidType && !useOr) {
                            norm.put("operator", "inSet");
                            norm.put("fieldName", criteria.get("fieldName"));
                            norm.put("value", criteria.get("value"));
                            resolved = true;
                        }
                    }
                }
                // In both rebuilt forms only fieldName, operator and value are carried over; any
                // other keys of the original criterion are dropped.
                if (!resolved) {
                    Iterator values = ((List) criteria.get("value")).iterator();
                    if (values.hasNext()) {
                        List normSubCrit = new ArrayList();
                        // Negated operators are joined with "and" and the others with "or". For
                        // example, notEqual on x with [1, 2] becomes x != 1 and x != 2, while
                        // contains on x with ["a", "b"] becomes contains "a" or contains "b".
                        norm.put("operator", negated.contains(operator)?"and":"or");
                        while (values.hasNext()) {
                            Map normSubCriterion = new HashMap();
                            normSubCriterion.put("fieldName", criteria.get("fieldName"));
                            normSubCriterion.put("operator", operator);
                            normSubCriterion.put("value", values.next());
                            normSubCrit.add(normSubCriterion);
                        }
                        norm.put("criteria", normSubCrit);
                    } else {
                        // An empty value list becomes a single criterion with a null value.
                        norm.put("operator", operator);
                        norm.put("fieldName", criteria.get("fieldName"));
                        norm.put("value", null);
                    }
                }
            } else {
                // A value that is not a List is copied as given, along with every other key of the
                // criterion.
                norm.putAll(criteria); // no value to duplicate
            }
        } else {
            norm.putAll(criteria);    // e.g. "isNull" operator
        }
        return norm;
    }
    
    /** 
     * Should we allow advanced criteria in this DataSource (ie, AdvancedCriteria and OR combinations in
     * criteria).
     *
     * @return true if we allow
     */
    public boolean allowAdvancedCriteria() {
        Object obj = dsConfig.get("allowAdvancedCriteria");
        // A value in the config wins; when none is set, the default comes from
        // getDefaultAllowAdvancedCriteria, which subclasses may override.
        return DataTools.asBoolean(obj, getDefaultAllowAdvancedCriteria());
    }
    protected boolean getDefaultAllowAdvancedCriteria() {
        return true;
    }

    /** 
     * Should we allow aggregation in this DataSource.
     *
     * @return true if we allow
     */
    public boolean allowAggregation() {
        Object obj = dsConfig.get("allowAggregation");
        return DataTools.asBoolean(obj, getDefaultAllowAggregation());
    }
    protected boolean getDefaultAllowAggregation() {
        return true;
    }

    /**
     * Extracts the field names from an incoming AdvancedCriteria object.
     * 
     * @param advancedCriteria The criteria object to get field names from
     */
    public static List extractFieldNamesFromAdvancedCriteria(Map advancedCriteria) {
        return extractFieldNamesFromAdvancedCriteria(advancedCriteria, false);
    }

    /**
     * Extracts the field names from an incoming AdvancedCriteria object.
     * <p>
     * If includeOtherFields is set, the values of criteria using field comparison
     * operators (like 'equalsField') are also included, as they name other fields.
     * </p>
     *
     * @param advancedCriteria The criteria object to get field names from
     */
    public static List extractFieldNamesFromAdvancedCriteria(Map advancedCriteria, 
                                                    boolean includeOtherFields) {
        // Broadly speaking, we iterate over the advancedCriteria object, looking for 
        // 'fieldName' key-value pairs, recursing into key-value pairs with 'criteria'
        // keys until we find leaf key-value pairs
        List fieldNames = new ArrayList();
        List criteria = (List) advancedCriteria.get("criteria");

        // A criterion without a 'criteria' list is treated as a single criterion
        if (criteria == null) {
            criteria = new ArrayList();
            criteria.add(advancedCriteria);
        }
        return extractFieldNamesRecursively(criteria, fieldNames, includeOtherFields);
    }

    // Recurses down the advancedCriteria structure, extracting a list of the field names
    public static List extractFieldNamesRecursively(List criteria, List fieldNames, boolean includeOtherFields) {

        for (Iterator i = criteria.iterator(); i.hasNext();) {
            Map criterion = (Map) i.next();

            if (criterion.containsKey("criteria")) {
                extractFieldNamesRecursively((List) criterion.get("criteria"), fieldNames, includeOtherFields);
            } else if (criterion.containsKey("fieldName")) {
                String fieldName = (String) criterion.get("fieldName");
                // Names keep the order of first appearance and are never repeated, even across
                // nested levels.
                if (!fieldNames.contains(fieldName)) {
                    fieldNames.add(fieldName);
                }

                if (includeOtherFields) {
                    String operator = (String) criterion.get("operator");
                    // for field comparison operators the value is the name of another field
                    if (AdvancedCriteria.isFieldComparisonOperator(operator)) {
                        // For field comparison operators the value names the other field. A null
                        // value adds nothing.
                        fieldName = (String) criterion.get("value");
                        if (fieldName != null && !fieldNames.contains(fieldName)) {
                            fieldNames.add(fieldName);
                        }
                    }
                }
            }
        }

        return fieldNames;
    }

    /**
     * Extract the values for each field from an AdvancedCriteria to a Map.
     * 
     * @param advancedCriteria The incoming AdvancedCriteria
     * @return A Map of field names to values for each field in the criteria
     */
    public Map extractValuesFromAdvancedCriteria(Map advancedCriteria) {
        Map values = new HashMap();
        List criteria = (List)advancedCriteria.get("criteria");
        if (criteria == null) {
            criteria = new ArrayList();
            criteria.add(advancedCriteria);
        }
        return extractValuesRecursively(criteria, values);
    }

    public Map extractValuesRecursively(List criteria, Map values) {
        for (Iterator i = criteria.iterator(); i.hasNext();) {
            Map criterion = (Map)i.next();
            if (criterion.containsKey("criteria")) {
                extractValuesRecursively((List)criterion.get("criteria"), values);
            } else if (criterion.containsKey("fieldName")) {
                String fieldName = (String)criterion.get("fieldName");
                Object value = criterion.get("value");
                // The first value seen for a field wins. For example, criteria x=1 and x=2 give
                // {x: 1}.
                if (!values.containsKey(fieldName)) {
                    values.put(fieldName, value);
                }
            }
        }
        return values;
    }


    /**
     * Returns the DataSource for the given Element, looked up in the given context.
     * <p>
     * If the element has a constructor= attribute, the type it names is used in preference;
     * otherwise the type named by the tag name is used.
     *
     * @param element     Element to derive type from
     * @param context        the ValidationContext to use
     */
    public static DataSource getElementType(Element element, ValidationContext context) throws Exception {
        if (element == null)
            return null;
        String tagName = element.getTagName();
        String constructor = element.getAttribute("constructor");
        // A type named by the constructor attribute takes precedence over the tag name.
        DataSource ds = context.getType(constructor);
        if (ds != null) 
            return ds;
        ds = context.getType(tagName);
        return ds;
    }

    /**
     * Converts the given XML element, or List of elements, to records, using a new
     * ValidationContext.
     *
     * @param data single tag, or List of tags
     * @return the records
     */
    public static Object recordsFromXML(Object data) throws Exception {
        // The temporary context is freed even when conversion throws. The other single-argument
        // overloads follow the same pattern.
        ValidationContext vc = new ValidationContext();
        try {
            return recordsFromXML(data, vc);
        } finally {
            vc.freeResources();
        }
    }

    /**
     * Converts the given XML element, or List of elements, to records, using the given
     * ValidationContext.  Values that are not Elements are returned unchanged.
     *
     * @param data single tag, or List of tags
     * @param        context the ValidationContext to use
     * @return the records
     */
    public static Object recordsFromXML(Object data, ValidationContext context) throws Exception {
        if (data instanceof List)
            return recordsFromXML((List)data, context);

        if (!(data instanceof Element)) return data;

        Element element = (Element)data;

        DataSource ds = getElementType(element, context);
        if (ds == null) {
            // xsi:nil is honoured only for elements whose tag and constructor resolve to no
            // registered type.
            if ("true".equals(element.getAttribute("xsi:nil")))
                return null;
            // an element with no attributes and no child elements is a simple value;
            // otherwise, fall back to Object.
            if (!element.hasAttributes() && XML.getElementChildren(element).isEmpty())
                return XML.toSimpleValue(element);
            ds = context.getType("Object");
        }
        Object result = ds.toRecords(element, context);

        // a DataSource(s) record may have a "loadID" attribute - a comma-separated list
        // of DataSource IDs to load
        if ("DataSource".equals(ds.getName()) || "DataSources".equals(ds.getName())) {
            String loadID = (String)((Map)result).get("loadID");
            if (loadID != null) {
                Boolean loadParents = (Boolean)((Map)result).get("loadParents");
                if (loadParents == null) loadParents = Boolean.FALSE;
                // An explicit loadParents of true is kept. A "DataSources" record always loads
                // parents, while a "DataSource" record does so only when loadParents is true. A
                // loadParents value that is not a Boolean throws ClassCastException.
                if (!loadParents) loadParents = "DataSources".equals(ds.getName());
                result = _recordsFromLoadID(loadID, result, loadParents, context);
            }
        }

        if (context.hasErrors())
            Logger.validation.warning("Validation errors validating a '"+ds.getName()+"':\n"+
                                              DataTools.prettyPrint(context.getErrors()));

        return result;
    }

    private static Object _recordsFromLoadID(String loadID, Object result, Boolean loadParents, 
                                        ValidationContext context) throws Exception {
        String[] ids = loadID.split(",");
        List<Map> dsList = new ArrayList<Map>();
        Set<String> excludedDS = context.getExcludedDS();
        String projectName = context.getRetrieverProject();
        Map<String, DataSource> processed = new HashMap<String, DataSource>();
        DSRequest contextReq = context.getDSRequest();

        // This early exit returns an empty List, whereas the end of the method returns null when
        // nothing remains.
        if (context.excludeAllDS()) return dsList;

        for (String id : ids) {
            DataSource refDS = (DataSource)context.typeCache.get(id);
            // The index is taken before this ID's own config is added, so each parent found below
            // is inserted at that same index and pushes the later entries right. For loadID "C",
            // where C inherits from B and B from A, the list goes from [C] to [B, C] to [A, B, C]:
            // the farthest ancestor comes first.
            int dsListAddIndex = dsList.size();
            if (refDS == null) {
                refDS = DataSourceManager.getDataSource(id, contextReq, null, false);
                if (refDS == null) {
                    // A missing DataSource is fatal unless the context sets missingDSIsNotFatal to
                    // Boolean.TRUE. In that case a stub config carrying the ID and unableToLoad is
                    // emitted in its place, and no parents are looked up from it.
                    if (!Boolean.TRUE.equals(context.get("missingDSIsNotFatal"))) {
                        throw new Exception("Unable to load DataSource referenced by loadID: '" + DataTools.escapeHTML(id) + "'");
                    }
                    DataTypeMap<String, Object> stub = new DataTypeMap<String, Object>();
                    stub.put("ID", (Object)id);
                    stub.put("unableToLoad", true);
                    stub.put("__autoConstruct", (Object)"DataSource");
                    dsList.add(stub);
                } else {
                    // Only a DataSource handed to the type cache is kept. Any other DataSource
                    // obtained from DataSourceManager is freed in the finally block before the
                    // exception propagates.
                    boolean adopted = false;
                    try {
                        if (refDS instanceof BasicDataSource) {
                            context.addToTypeCache(id, (BasicDataSource)refDS);
                            adopted = true;
                        } else {
                            throw new Exception("The DataSource reference by loadID '" + DataTools.escapeHTML(id) + "' was not a BasicDataSource.");
                        }
                   } finally {
                        if (!adopted) {
                            DataSourceManager.free(refDS);
                        }
                   }
                }
            }
            // This check means an ID repeated in loadID, such as "A,A", contributes only one
            // config.
            if (refDS != null && !processed.containsKey(id)) {
                processed.put(id, refDS);
                dsList.add(refDS.getClientSafeConfig());
            }
            if (loadParents) {
                // The parent chain starts from the inheritsFrom value of the record being
                // converted. Each later step reads inheritsFrom from the parent just loaded.
                String inheritsFrom = (String) ((Map) result).get("inheritsFrom");
                while (inheritsFrom != null) {
                    refDS = context.typeCache.get(inheritsFrom);
                    if (refDS == null) {
                        refDS = DataSourceManager.getDataSource(inheritsFrom, contextReq, null, false);
                        if (refDS != null) {
                            // The same ownership rule applies to parents: a parent that is not a
                            // BasicDataSource is freed before the exception leaves this method.
                            boolean adopted = false;
                            try {
                                if (refDS instanceof BasicDataSource) {
                                    context.addToTypeCache(inheritsFrom, (BasicDataSource)refDS);
                                    adopted = true;
                                } else {
                                    throw new Exception("The DataSource for ID '" + DataTools.escapeHTML(inheritsFrom) + "', when " +
                                                        "loading parent DataSources for DataSource '" + DataTools.escapeHTML(id) +
                                                                "', was not a BasicDataSource.");
                                }
                            } finally {
                                if (!adopted) {
                                    DataSourceManager.free(refDS);
                                }
                            }
                        } else {
                            throw new Exception("Unable to load DataSource for ID '" + DataTools.escapeHTML(inheritsFrom) + "', " +
                                                "when loading parent DataSources for DataSource '" + DataTools.escapeHTML(id) + "'");
                        }
                    }
                    if (refDS == null) break;
                    // An ID already in processed ends the chain. This stops a cycle of
                    // inheritsFrom values and stops an ancestor shared by two IDs in loadID from
                    // being added twice.
                    if (processed.containsKey(inheritsFrom)) break;
                    processed.put(inheritsFrom, refDS);
                    // parents go before the DataSource that inherits from them
                    dsList.add(dsListAddIndex, refDS.getClientSafeConfig());
                    inheritsFrom = refDS.getConfig().getString("inheritsFrom");
                }
            }
        }

        // Exclusion is applied after all configs, stubs and parents are collected, and it matches
        // on each config's "ID" entry.
        if (excludedDS != null) {
            CollectionUtils.filter(dsList, (entry) -> {
                Map dsConfig = (Map) entry;
                return !excludedDS.contains((String) dsConfig.get("ID"));
            });
        }

        // When a retriever project is set, the result is a DataSourceRetriever map that lists the
        // collected IDs instead of the configs themselves.
        if (projectName != null && dsList.size() > 0) {
            context.addProjectDataSources(processed);
            List dsNameList = new ArrayList();
            dsList.forEach((dsConfig) -> {
                dsNameList.add(dsConfig.get("ID"));
            });
            return DataTools.buildMap(
                    "__autoConstruct", "DataSourceRetriever",
                    "projectName", projectName,
                    "dataSources", dsNameList);
        }

        if (dsList.isEmpty()) return null;
        // A single config is returned unwrapped; two or more are returned as a List.
        return dsList.size() == 1 ? dsList.get(0) : dsList;
    }

    /**
     * Converts each of the given XML elements to records, using a new ValidationContext.
     *
     * @param elements A list of elements
     * @return a List with the converted value of each element
     */
    public static Object recordsFromXML(List elements) throws Exception {
        ValidationContext vc = new ValidationContext();
        try {
            return recordsFromXML(elements, vc);
        } finally {
            vc.freeResources();
        }
    }


    /**
     * Converts each of the given XML elements to records, using the given ValidationContext.
     *
     * @param elements A list of elements
     * @param        context the ValidationContext to use
     * @return a List with the converted value of each element
     */
    public static Object recordsFromXML(List elements, ValidationContext context) throws Exception {
        List values = new ArrayList();
        for (Iterator elementIt = elements.iterator(); elementIt.hasNext();) {
            Object tag = elementIt.next();
            values.add(recordsFromXML(tag, context));
        }
        return values;        
    }

    /**
     * From the IType interface - try to create a bean from the given XML tree.
     *
     * @param data XML data
     * @param context ValidationContext to use
     * @return bean
     */
    @Override
    public Object create(Object data, ValidationContext context) throws Exception {
        return toRecords(data, context);
    }


    /**
     * Try to create some value from an XML template.
     *
     * @param data XML data
     * @return Object from XML data
     */
    public Object toRecords(Object data) throws Exception {
        ValidationContext vc = new ValidationContext();
        try {
            return toRecords(data, vc);
        } finally {
            vc.freeResources();
        }
    }

    /**
     * Create some value from an XML template, using the given ValidationContext.
     *
     * @param data XML data
     * @param context ValidationContext to use
     * @return Object created from XML data
     */
    public Object toRecords(Object data, ValidationContext context) throws Exception {
        throw new Exception("This DataSource does not support validation");
    }

    /** 
     * Turn one item of converted XML data into a record.
     *
     * @param data XML data
     */
    public Object toRecord(Object data) throws Exception {
        ValidationContext vc = new ValidationContext();
        try {
            return toRecord(data, vc);
        } finally {
            vc.freeResources();
        }
    }

    /**
     * Like <code>toRecord(data)</code>, but using the given ValidationContext.
     *
     * @param data XML data
     * @param context the ValidationContext to use
     * @return object constructed from XML and context
     */
     public Object toRecord(Object data, ValidationContext context) throws Exception {
        throw new Exception("This DataSource does not support validation");
     }

     /**
     * Generate an XML Schema for the given DataSource, writing it to the given Writer.
     * @param ds the DataSource to describe
     * @param out where to write the schema 
    */
    public void ds2Schema(DataSource ds, Writer out) throws Exception {

        out.write("<?xml version='1.0' encoding='UTF-8'?>\n");
        out.write("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n");
        out.write("<xs:element name='" + ds.getName() + "'>");
            out.write("<xs:complexType>");        
                out.write("<xs:any processContents='lax'>");
                List fields = ds._getFieldNames();
                for (Iterator fieldIt = fields.iterator(); fieldIt.hasNext();) {
                    String fieldName = (String) fieldIt.next();
                    // Every name from _getFieldNames must resolve through getField, or this line
                    // throws NullPointerException.
                    String xmlType = (String) ds.getField(fieldName).getType();
                    out.write("<xs:attribute name='" + fieldName + "' type='" + xmlType + "'>");
                }           
                out.write("<xs:anyAttribute processContents='lax'>");
            out.write("</xs:complexType>");
        out.write("</xs:element>");
        out.write("</xs:schema>");

    }

    /** 
     * Is this operationType a modification operationType (add, update, remove or replace).
     *
     * @param operationType operationType to check
     * @return true if this is a modification operation
     */
    public static boolean isModificationOperation(String operationType) 
    {
        // "replace" counts as a modification here, although it has no helper of its own. A null
        // operationType is never a modification.
        return isAdd(operationType) || 
               isRemove(operationType) ||
               isUpdate(operationType) ||
               "replace".equals(operationType);
    }

    /**
     * Is this operationType a modification operation? Also true when the operation
     * binding has sqlType "update".
     *
     * @param opType the operationType
     * @param opId the operationId
     * @return true if this is a modification operation
     */
    public boolean isModificationOperation (String opType, String opId) {
        if (isModificationOperation(opType)) return true;
        Map opBinding = getOperationBinding(opType, opId);
        if (opBinding != null && "update".equals(opBinding.get("sqlType"))) return true;
        return false;
    }

    /**
     * Is this a modification request? Also true when the operation binding has
     * sqlType "update".
     *
     * @param req DSRequest
     * @return true if this is a modification request
     */
    public boolean isModificationRequest(DSRequest req) {
        return isModificationOperation(req.getOperationType(), req.getOperationId());
    }

    public static boolean isFetch(String opType) {
        return "fetch".equals(opType) || "select".equals(opType) || "filter".equals(opType);
    }

    public static boolean isAdd(String opType) {
        return "add".equals(opType) || "insert".equals(opType);
    }

    public static boolean isRemove(String opType) {
        return "remove".equals(opType) || "delete".equals(opType);
    }

    public static boolean isUpdate(String opType) {
        return "update".equals(opType);
    }

    public static boolean isDownload(String opType) {
        return "downloadFile".equals(opType)
            || "viewFile".equals(opType);
    }

    public static boolean isCustom(String opType) {
        return "custom".equals(opType);
    }

    public static boolean isCrud(String opType) {
        return isAdd(opType) || isFetch(opType) || isUpdate(opType) || isRemove(opType);
    }

    public static boolean isAddOrUpdate(String opType) {
        return isAdd(opType) || isUpdate(opType);
    }

    public static boolean isValidate(String opType) {
        return "validate".equals(opType);
    }

    public static final Set<String> OP_FILE_SOURCE = new HashSet<String>(Arrays.asList(
        "getFile",
        "hasFile",
        "listFiles",
        "saveFile",
        "renameFile",
        "removeFile",
        "listFileVersions",
        "getFileVersion",
        "hasFileVersion",
        "removeFileVersion",
        "uniqueName"));

    public static boolean isFileSource(String opType) {
        return OP_FILE_SOURCE.contains(opType);
    }

    /**
     * Is this opID a file source operation carried out by a request of the supplied opType?
     *
     * @param opType the operationType
     * @param opID the operationId
     * @return true if it is a file source subrequest
     */
    public static boolean isFileSourceSubrequest(String opType, String opID) {
        if (DataSource.isFetch(opType)) {
            return "getFile".equals(opID)
                || "hasFile".equals(opID)
                || "listFiles".equals(opID)
                || "listFileVersions".equals(opID)
                || "getFileVersion".equals(opID)
                || "hasFileVersion".equals(opID)
                || "uniqueName".equals(opID);
        } else if (DataSource.isAddOrUpdate(opType)) {
            return "saveFile".equals(opID)
                || "renameFile".equals(opID);
        } else if (DataSource.isRemove(opType)) {
            // "renameFile" is accepted both under add/update and under remove.
            return "removeFile".equals(opID)
                || "renameFile".equals(opID)
                || "removeFileVersion".equals(opID);
        } else {
            return false;
        }
    }

    /**
     * Transform multiple fields of a response.  This implementation does nothing.
     * @param res response from a data provider request
     * @param req original request which generated the response
     */
    public void transformMultipleFields(DSResponse res, DSRequest req) {
    }

    /**
     * Transform multiple fields of a request.  This implementation does nothing.
     * @param req original request
     */
    public void transformMultipleFields(DSRequest req) {
    }
}
