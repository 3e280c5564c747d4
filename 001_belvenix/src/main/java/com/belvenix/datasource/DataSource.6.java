package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.base.VersionSafeChecker;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;
import com.belvenix.util.JXPathBeanPointer;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.jxpath.JXPathContext;

public class DataSource extends Base implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {
    private static Logger log = new Logger(DataSource.class.getName());

    protected DataTypeMap<String, Object> dsConfig;

    protected Map<String, RelationFieldInfo> relationFields;

    static Class dynamicBeanMarker;

    //identifies Maps that are DataSource version of field/value Map
    static class DataSourcePropertiesMap extends LinkedHashMap {}


    /**
     * Converts an incoming value to the type taken by the property's setter, using the field's
     * class overrides and, when the field type names a DataSource, that DataSource for nested
     * values. The value must not be null, because its class is read up front.
     */
    private Object adaptValue(PropertyDescriptor pd, DSField field, Object value, DSRequest dsRequest) throws Exception {

        Class javaClass = null;
        Class javaCollectionClass = null;
        Class javaKeyClass = null;

        // Failing to resolve any override class name only logs a warning. The overrides that were
        // not resolved stay null, and conversion still goes ahead.
        try {
            // attempt to retrieve the classes declared in the definition of
            // the field.
            javaClass = _getPropertyJavaClass(field.getName(), field, value);
            String typeName = field.getProperty("javaCollectionClass");
            if (typeName != null) {
                javaCollectionClass = Reflection.classForName(typeName);
            }
            typeName = field.getProperty("javaKeyClass");
            if (typeName != null) {
                javaKeyClass = Reflection.classForName(typeName);
            }
        } catch (Exception e) {
            log.warn(e.getClass().getName() + " " + e.getMessage() + " encountered whilst trying to derive Java classes from override class names for DataSource '" + getName() + "', field name '" + field.getName() + "'");
        }

        Method method = pd.getWriteMethod();
        Class[] argTypes = method.getParameterTypes();

        // Generic type info of the setter's first parameter: its first node is the
        // parameter type itself, the child node holds the element/key/value types.
        List genericInfo = VersionSafeChecker.getGenericParameterTypes(method);

        VersionSafeChecker.GenericParameterNode targetGenericInfo=null;
        if (genericInfo != null && genericInfo.size() > 0) {
            targetGenericInfo = (VersionSafeChecker.GenericParameterNode) genericInfo.get(0);
        }

        // When the first generic node is the setter's parameter type itself, step down to its
        // child node. That way the element, key and value types reach the conversion rather than
        // the container type.
        if (targetGenericInfo != null && targetGenericInfo.getClassByIndex(0) == argTypes[0]) {
            targetGenericInfo = targetGenericInfo.getChildNode();
        }

        ReflectionArgument reflectionArg = new ReflectionArgument(value.getClass(), value, true, true);

        // A write method with no parameters leaves the value unconverted.
        if (argTypes.length > 0) {
            String fieldType = field.getType();
            // No field type means no sub-DataSource, so nested values are converted from Java type
            // information alone.
            DataSource subDataSource = fieldType==null ? null : DataSourceManager.get(fieldType, dsRequest);

            value = Reflection.adaptValue(argTypes[0], targetGenericInfo, reflectionArg, null, subDataSource,
                    javaClass, javaCollectionClass, javaKeyClass, dsRequest);
        }
        return value;
    }

    public List getListProperties(List list) {
        return getListProperties(list, true, true);
    }

    /**
     * One ValidationContext is shared by every item and freed once after the loop. An empty list
     * yields an empty list.
     */
    public List getListProperties(List list, boolean dropExtraFields, boolean dropIgnoredFields) {
        List rtn = new ArrayList();
        ValidationContext vc = new ValidationContext();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            rtn.add(getProperties(i.next(), dropExtraFields, dropIgnoredFields, vc));
        }
        vc.freeResources();

        return rtn;
    }

    /**
     * Drops both undeclared fields and fields marked "ignore".
     */
    public Map getProperties(Object obj) {
        return getProperties(obj, true, true);
    }

    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields) {
        return getProperties(obj, null, dropExtraFields, dropIgnoredFields);
    }

    //when not using DataSource to input records, slightly more efficient to supply your own ValidationContext,
    //so you can call the freeResources method once at the end
    public Map getProperties(Object obj, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext) {
        return getProperties(obj, null, dropExtraFields, dropIgnoredFields, validationContext);
    }

    /**
     * When only a set of properties is requested, undeclared and ignored fields are not dropped.
     */
    public Map getProperties(Object obj, Collection propsToKeep) {
        return getProperties(obj, propsToKeep, false, false);
    }

    public Map getProperties(Object obj, Collection propsToKeep, ValidationContext validationContext) {
        return getProperties(obj, propsToKeep, false, false, validationContext);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, null);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, null);
    }


    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, recursedList, null);
    }

    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList, Collection propsToDrop) {
        return getProperties(obj, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, recursedList, propsToDrop, true);
    }

    /**
     * Builds an ordered field/value Map for a bean or Map record. Values come from relations
     * first, then valueXPath, then bean properties or Map entries. Returns null for a null record
     * or for a record already being traversed higher up the same path.
     */
    public Map getProperties(Object obj, Collection propsToKeep, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList, Collection propsToDrop, boolean omitNullMapValues) {
        if (obj == null) return null;
        // A Map produced by this method is returned as is, so converting it a second time is a
        // no-op.
        if (obj instanceof DataSourcePropertiesMap) return (DataSourcePropertiesMap) obj;

        // If we're being called recursively, recursedList will be the List for
        // the previous level.  Add ourselves to that list so further recurses
        // can detect that this obj is being traversed again.  Don't add ourselves
        // to the incoming List or that will taint our sibling nodes traversals
        if (recursedList == null) {
            recursedList = new ArrayList();
        } else {
            recursedList = new ArrayList(recursedList);
        }

        // Loops are detected by identity, not equals(). Two equal but distinct objects are still
        // both converted, while A -> B -> A returns null for the inner A.
        if (DataTools.containsByReference(recursedList, obj)) {
            log.warn(obj.getClass().getName() + " contains a (potentially indirect) looping reference to itself.  Returning null for recursed value.");
            return null;
        }

        recursedList.add(obj);

        JXPathContext context = null;
        List tryAsBean = null;
        Map ignoredFields = new HashMap();
        List hadRelation = null;
        List hadXPath = null;
        LinkedHashMap result = new DataSourcePropertiesMap();

        boolean recordIsPlainMap = false;
        // Summary, consolidated-output and summary-function results are plain Maps whose keys need
        // no relation or valueXPath resolution.
        if (validationContext != null && validationContext.dsRequest != null && obj instanceof Map) {
            recordIsPlainMap = validationContext.dsRequest.isSummary();
            if (!recordIsPlainMap) {
                recordIsPlainMap = validationContext.dsRequest.getConsolidatedOutputs() != null &&
                        validationContext.dsRequest.getConsolidatedOutputs().size() > 0;
            }
            if (!recordIsPlainMap) {
                recordIsPlainMap = validationContext.dsRequest.getSummaryFunctionFields() != null &&
                        validationContext.dsRequest.getSummaryFunctionFields().size() > 0;
            }
        }

        List fieldNames = getFieldNames(false);
        Iterator i = fieldNames.iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            if (propsToKeep != null && !propsToKeep.contains(fieldName)) continue;
            if (propsToDrop != null && propsToDrop.contains(fieldName)) continue;
            DSField field = getField(fieldName);

            // Ignored names are remembered so the Map pass and the case-insensitive property pass
            // below exclude them too.
            if (dropIgnoredFields && field.getBoolean("ignore")) {
                ignoredFields.put(fieldName, "ignore");
                continue;
            }
            // An unknownType field is kept only if the configured "fields" Map declares it by
            // name.
            if (dropExtraFields && field.getBoolean("unknownType", false)) {
                // this field may have been declared but not actually exist in the resulting
                // Java object; only keep it if it is declared in the configured fields
                Map fields = (Map)dsConfig.get("fields");
                if (!fields.containsKey(fieldName)) {
                    continue;
                }
            }


            // Relations are resolved only for beans and ISCMapBean records, never for plain Maps.
            if (handlesRelations() && relationFields != null
                    && !recordIsPlainMap
                    && (!(obj instanceof Map) || (obj instanceof ISCMapBean))) {
                RelationFieldInfo relationFieldInfo = relationFields.get(fieldName);
                if (relationFieldInfo != null) {
                    try {
                        result.put(fieldName, getRelationFieldValue(relationFieldInfo, obj, recursedList, validationContext));
                        if (hadRelation == null) hadRelation = new ArrayList();
                        hadRelation.add(fieldName);
                    } catch (Exception e) {
                        log.warn("Couldn't get value for property '" + fieldName + "' for datasource '" + getName() + "' - ignoring. Actual error: " + (log.isDebugEnabled() ? DataTools.getStackTrace(e) : e.toString()));
                    }
                    // A relation field is never retried as a bean property, even when fetching its
                    // value failed.
                    continue;
                }
            }

            String valueXPath = field.getValueXPath();

            // records that are plain Maps (summary or consolidated results) are not
            // resolved through valueXPath

            if(valueXPath != null && !recordIsPlainMap){
                if (hadXPath == null) hadXPath = new ArrayList();
                hadXPath.add(fieldName);

                // One JXPath context is built per record and reused for all of its valueXPath
                // fields.
                if (context == null) context = JXPathContext.newContext(obj);

                context.setLenient(true);

                // Additional validation is switched on only around this lookup. The finally block
                // switches it off again even when the lookup throws.
                JXPathBeanPointer.enableAdditionalValidation();

                try {
                    Object value = null;
                    // A multiple field collects every match. With no match the value is null
                    // rather than an empty list.
                    if (field.isMultiple()) {
                        List valueList = null;
                        Iterator valueIterator = context.iterate(valueXPath);
                        while (valueIterator.hasNext()) {
                            if (valueList == null) valueList = new ArrayList();
                            valueList.add(valueIterator.next());
                        }
                        value = valueList;
                    } else value = context.getValue(valueXPath);


                    DataSource subDS = null;
                    if (validationContext != null) {
                        subDS = validationContext.getType(field.getType());
                    } else {
                        subDS = DataSourceManager.get(field.getType(), null);
                    }

                    // The XPath result goes through the field's sub-DataSource when the field type
                    // names one.
                    if (subDS != null) {
                        value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                    }
                    result.put(fieldName, value);
                } catch (Exception e) {
                    log.warn("Couldn't get value at valueXPath: " + valueXPath + " for datasource: " + getName() + " - ignoring.  Actual error: " + e.toString());
                } finally {
                    JXPathBeanPointer.disableAdditionalValidation();
                }
            } else {
                if (tryAsBean == null) tryAsBean = new ArrayList();
                tryAsBean.add(fieldName);
            }
        }

        // The bean/Map pass is skipped only when extra fields are dropped, every field was
        // resolved by relation or XPath, and no property list was given.
        if (!dropExtraFields || tryAsBean != null || propsToKeep != null) {
            Map beanValues = null;
            // For a plain Map, beanValues starts empty and is filled from the Map's entries
            // further down.
            if (obj instanceof Map && !(obj instanceof ISCMapBean)) {
                beanValues = new HashMap();
            } else {
                System.nanoTime();

                try {
                    // retrieve only the properties that were asked for
                    if (propsToKeep != null) {
                        // Copy before removing, so the caller's propsToKeep is not modified.
                        // Fields already resolved by XPath or relation are not read again.
                        if (hadXPath != null) {
                            propsToKeep = new ArrayList(propsToKeep);
                            propsToKeep.removeAll(hadXPath);
                        }
                        if (hadRelation != null) {
                            propsToKeep = new ArrayList(propsToKeep);
                            propsToKeep.removeAll(hadRelation);
                        }

                        beanValues = DataTools.getProperties(obj, propsToKeep);
                    } else {
                        if (hadXPath != null && tryAsBean != null) tryAsBean.removeAll(hadXPath);
                        if (hadRelation != null && tryAsBean != null) tryAsBean.removeAll(hadRelation);
                        if (dropExtraFields) {
                            beanValues = DataTools.getProperties(obj, tryAsBean);
                        } else {
                            // Bean properties are matched to fields ignoring case, for example
                            // property "firstname" becomes field "firstName". The first matching
                            // field wins. A property with no matching field keeps its own name.
                            Set<String> beanProperties = DataTools.getPropertyDescriptors(obj).keySet();
                            // walk the object's property list and map each property name to the
                            // field name that matches it ignoring case; properties without a
                            // matching field are kept as they are
                            Set<String> normalizedProperties = new LinkedHashSet<String>();
                            List<String> dsFields = _getFieldNames();
                            for (String prop : beanProperties) {
                                if (dsFields.contains(prop)) {
                                    normalizedProperties.add(prop);
                                } else {
                                    boolean foundNormalized = false;
                                    for (int i1 = 0; i1 < dsFields.size(); i1++) {
                                        if (dsFields.get(i1).toLowerCase().equals(prop.toLowerCase())) {
                                            normalizedProperties.add(dsFields.get(i1));
                                            foundNormalized = true;
                                            break;
                                        }
                                    }
                                    if (!foundNormalized) {
                                        normalizedProperties.add(prop);
                                    }
                                }
                            }
                            if(ignoredFields != null) {
                                normalizedProperties.removeAll(ignoredFields.keySet());
                            }
                            if (hadXPath != null) normalizedProperties.removeAll(hadXPath);
                            if (hadRelation != null) normalizedProperties.removeAll(hadRelation);
                            beanValues = DataTools.getProperties(obj, normalizedProperties);
                        }
                    }
                } catch (Exception e) {
                    log.warn("Couldn't get values: " + tryAsBean.toString() + " for datasource: " + getName() + " - ignoring.  Actual error: " + e.toString());
                }
            }

            // for each bean value, convert it through the field's sub-DataSource
            // if there is one
            System.nanoTime();
            Iterator i1 = beanValues.keySet().iterator();
            while (i1.hasNext()) {
                String key = i1.next().toString();

                // Removing through the iterator keeps the key-set iteration valid.
                if (propsToDrop != null && propsToDrop.contains(key)) {
                    i1.remove();
                    continue;
                }

                DSField field = getField(key.toString());

                // Values that already serialize themselves as JSON are not run through a
                // sub-DataSource.
                if (field != null && !(beanValues.get(key) instanceof IToJSON)) {
                    try {
                        DataSource subDS = null;
                        if (validationContext != null) {
                            System.nanoTime();

                            subDS = validationContext.getType(field.getType());
                        } else {
                            subDS = DataSourceManager.get(field.getType(), null);
                        }

                        if (subDS != null) {
                            Object value = getSubValue(subDS, field, beanValues.get(key), dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                            beanValues.put(key, value);
                        }
                    } catch (Exception e) {
                        log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), e);
                    }

                }
            }

            // Map keys considered, in order of choice: the requested properties; otherwise the
            // fields left for bean lookup when extra fields are dropped; otherwise every Map key
            // except ignored fields.
            if (obj instanceof Map) {
                Iterator i2 = null;
                if (propsToKeep != null) i2 = propsToKeep.iterator();
                else if (dropExtraFields) i2 = tryAsBean.iterator();
                else {
                    i2 = DataTools.mapDisjunction((Map) obj, ignoredFields).keySet().iterator();
                }
                Set objKeys = ((Map)obj).keySet();
                while (i2.hasNext()) {
                    Object key = i2.next();
                    if (propsToDrop != null && propsToDrop.contains(key)) continue;
                    if (beanValues.get(key) != null);
                    else {
                        Object value = ((Map) obj).get(key);
                        DSField field = getField(key.toString());
                        if (field != null && !(value instanceof IToJSON)) {
                            try {
                                DataSource subDS = null;
                                if (validationContext != null) {
                                    subDS = validationContext.getType(field.getType());
                                } else {
                                    subDS = DataSourceManager.get(field.getType(), null);
                                }

                                if (subDS != null) {
                                    value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                                }
                            } catch (Exception e) {
                                log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), e);
                            }

                        }
                        // A null is kept only when nulls are not being omitted and the key really
                        // exists in the Map. An explicit null entry is therefore kept, while an
                        // absent key is not added.
                        if (value != null || (!omitNullMapValues && objKeys.contains(key))) beanValues.put(key, value);
                    }
                }
            } else if (config.getBoolean("supportDynamicBeans", false) && tryAsBean != null
                    && dropExtraFields
                    && dynamicBeanMarker != null && dynamicBeanMarker.isAssignableFrom(obj.getClass())) {
                // Dynamic beans are read through their get(String) method only when
                // supportDynamicBeans is set, extra fields are dropped and the record's class is
                // assignable to dynamicBeanMarker. Only fields still without a value are fetched.
                try {
                    Method getter = Reflection.findMethod(obj, "get");
                    if (getter != null) {
                        Iterator i2 = tryAsBean.iterator();
                        while (i2.hasNext()) {
                            String propertyName = (String) i2.next();
                            if (beanValues.get(propertyName) == null) {
                                String[] params = new String[] { propertyName };
                                Object value = getter.invoke(obj, params);
                                DSField field = getField(propertyName.toString());
                                if (field != null && !(value instanceof IToJSON)) {
                                    try {
                                        DataSource subDS = null;
                                        if (validationContext != null) {
                                            subDS = validationContext.getType(field.getType());
                                        } else {
                                            subDS = DataSourceManager.get(field.getType(), null);
                                        }

                                        if (subDS != null) {
                                            value = getSubValue(subDS, field, value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                                        }
                                    } catch (Exception e) {
                                        log.warn("Error looking for sub-DataSource " + field.getType() + " in datasource: " + getName(), e);
                                    }

                                }
                                // Null results from get(String) are not stored.
                                if (value != null) beanValues.put(propertyName, value);
                            }
                        }
                    }
                } catch (Exception e) {
                    // no get() method: nothing to mine from this object
                    if (!(e instanceof NoSuchMethodException))
                        log.warn("Error trying to mine dynamic bean.  Actual error: " + e.toString());
                }
            }
            // XPath fields never take a bean or Map value. A failed XPath lookup therefore leaves
            // the field absent instead of falling back to a property of the same name.
            if (hadXPath != null) {
                Iterator i2 = hadXPath.iterator();
                while (i2.hasNext()) {
                    Object key = i2.next();
                    if (hadXPath.contains(key)) beanValues.remove(key);
                }
            }

            // Values already in the result from relations or XPath take precedence over bean and
            // Map values.
            DataTools.putAllNotPresent(result, beanValues);
        }

        // Post-processing pass over declared fields, run once the result is complete.
        i = fieldNames.iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            Object value = result.get(fieldName);
            // Plain Dates become ISCDate or ISCTime according to the field's simple base type,
            // keeping the same milliseconds. Other base types leave the Date unchanged.
            if (value != null && value instanceof Date &&
                    !(value instanceof ISCDate) && !(value instanceof ISCTime)) {
                DSField field = getField(fieldName);
                String fieldType = null;
                try {
                    BasicDataSource bds_this = (BasicDataSource) this;
                    fieldType = bds_this.getSimpleBaseType(field.getType());
                    if ("date".equals(fieldType)) {
                        value = new ISCDate(((Date) value).getTime());
                        result.put(fieldName, value);
                    } else if ("time".equals(fieldType)) {
                        value = new ISCTime(((Date) value).getTime());
                        result.put(fieldName, value);
                    }
                } catch (Exception e) {
                    log.warn("Unable to look up simpleBaseType for field: " + fieldName, e);
                    // If the base type cannot be looked up, the binary handling below is skipped
                    // for this field as well.
                    continue;
                }
            }

            // retrieve the keys of the result map and check whether we need to handle
            // any binary fields, i.e. turn an InputStream into a Base64 string
            if (validationContext != null && validationContext.getEncodeBinaryFields()) {
                // these are the fields that should be encoded, check the value type against
                // known stream types
                DSField field = getField(fieldName);
                if (field != null && field.shouldEncodeInResponse()) {
                    // A File is opened and then encoded as a stream. A missing file is logged and
                    // not encoded.
                    if (value instanceof File) {
                        try {
                            value = new FileInputStream((File)value);
                        } catch (FileNotFoundException ex) {
                            log.warn("Failed to open file " + ((File)value).getName() + ". Skipping.", ex);
                            value = null;
                        }
                    }
                    if (value instanceof InputStream) {
                        try {
                            String encoded = DataTools.base64Encode((InputStream)value);
                            result.put(fieldName, encoded);
                        } catch (Exception ex) {
                            log.warn("Failed to read from input stream. Skipping.", ex);
                        }
                    }
                    else if (value instanceof byte[]) {
                        String encoded = DataTools.base64Encode((byte[])value);
                        result.put(fieldName, encoded);
                    }
                    else if (value instanceof Byte[]) {
                        // Boxed bytes are unboxed element by element, since base64Encode is given
                        // a primitive byte[].
                        byte[] work = new byte[((Byte[])value).length];
                        for (int j=0; j<work.length; j++) {
                            work[j] = ((Byte[])value)[j];
                        }
                        String encoded = DataTools.base64Encode(work);
                        result.put(fieldName, encoded);
                    }
                }
            }
        }
        return result;

    }

    /**
     * Converts a nested value through subDS. A JSONFilter over a Collection keeps its bean filter
     * on each item. A single non-Collection value for a non-multiple field becomes one record. A
     * Collection becomes a list of records. A Map keeps its keys, converting only values that are
     * not serializable. Any other single value of a multiple field becomes a one-element list.
     * Null stays null.
     */
    private Object getSubValue(final DataSource subDS, final DSField field, Object value, boolean dropExtraFields, boolean dropIgnoredFields, ValidationContext validationContext, List recursedList, boolean omitNullMapValues) {
        System.nanoTime();

        if (value == null) return null;

        //value may be a map, or an xpath wrapper
        if (value instanceof JSONFilter && ((JSONFilter)value).getObj() instanceof Collection) {
            JSONFilter filter = (JSONFilter)value;
            List list = new ArrayList();
            Collection valueCollection = (Collection)filter.getObj();
            Iterator i = valueCollection.iterator();
            while (i.hasNext()) {
                Object item = i.next();
                // Each item is rewrapped with the same bean filter, so the filter still applies
                // inside the sub-DataSource.
                final IBeanFilter beanFilter = filter.getBeanFilter();
                Map record = subDS.getSubProperties(new JSONFilter(item, beanFilter), dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                list.add(record);
            }
            return list;

        } else if (!(value instanceof Collection) && !field.isMultiple()) {
            Object result = subDS.getSubProperties(value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
            return result;
        } else {
            List list = new ArrayList();
            if (value instanceof Collection) {
                Iterator i = ((Collection)value).iterator();
                while (i.hasNext()) {
                    Map record = subDS.getSubProperties(i.next(), dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                    list.add(record);
                }
            } else if (value instanceof Map) {
                // keep the Map: serializable values stay as they are, the others are
                // converted through the sub-DataSource
                Map map = new LinkedHashMap();
                Iterator i = ((Map)value).keySet().iterator();
                while (i.hasNext()) {
                    Object key = i.next();
                    Object mapValue = ((Map)value).get(key);
                    // Serializable Map values are copied unchanged. Only the others are converted
                    // into records.
                    if (isSerializable(mapValue)) {
                        map.put(key, mapValue);
                    } else {
                        Map record = subDS.getSubProperties(mapValue, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues);
                        map.put(key, record);
                    }
                }
                return map;
            } else {
                // single value of a multiple field: convert it and wrap it in a list
                list.add(subDS.getSubProperties(value, dropExtraFields, dropIgnoredFields, validationContext, recursedList, omitNullMapValues));
            }
            return list;
        }
    }

}
