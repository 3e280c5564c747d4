package com.belvenix.util;

import com.belvenix.datasource.DataSource;

import com.belvenix.collections.DataTypeMap;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Static helpers for the maps and lists that records, criteria and settings are made of: building,
 * merging, cloning and comparing them, reading booleans and numbers out of them, turning values
 * into other types, bean properties, and text (pretty printing, HTML escaping, Base64, hashes).
 */
public class DataTools {

    // ---------------------------------------------------------------- building maps and lists

    /** A DataTypeMap of alternating keys and values: buildMap("a", 1, "b", 2). */
    public static DataTypeMap buildMap(Object... keysAndValues) {
        DataTypeMap map = new DataTypeMap();
        // A trailing key with no value is dropped: buildMap("a", 1, "b") gives {a=1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A new modifiable list of the given items. */
    public static List buildList(Object... items) {
        // This is copied because Arrays.asList is fixed-size, and callers add to the result.
        return new ArrayList(Arrays.asList(items));
    }

    /** A new modifiable list holding item as its one element. */
    public static List makeList(Object item) {
        List list = new ArrayList();
        list.add(item);
        return list;
    }

    /**
     * obj as a List: a List as it is, another collection or an array copied into a list, null as
     * a new empty list (callers take its size or iterate it straight away), and any other value
     * as a new list of one.
     */
    public static List makeListIfSingle(Object obj) {
        if (obj == null) return new ArrayList();
        // The caller's own List comes back, not a copy, so changing the result changes it.
        if (obj instanceof List) return (List) obj;
        if (obj instanceof Collection) return new ArrayList((Collection) obj);
        // Only object arrays are spread out. An int[] becomes a one-element list holding the
        // array.
        if (obj instanceof Object[]) return arrayToList(obj);
        return makeList(obj);
    }

    /** A new modifiable list of the array's elements (an array of objects or of primitives). */
    public static List arrayToList(Object array) {
        List list = new ArrayList();
        for (int i = 0; i < Array.getLength(array); i++) list.add(Array.get(array, i));
        return list;
    }

    /** The map's keys as a new list. */
    public static List keysAsList(Map map) {
        return new ArrayList(map.keySet());
    }

    /** Adds every element of source to target; a null source adds nothing. Returns target. */
    public static List addAll(List target, Collection source) {
        if (source != null) target.addAll(source);
        return target;
    }

    /** The trimmed, non-empty parts of a comma-separated string; an empty list for null. */
    public static List<String> commaSeparatedStringToList(String value) {
        List<String> list = new ArrayList<String>();
        if (value == null) return list;
        // "a, ,b," gives [a, b].
        for (String part : value.split(",")) {
            if (part.trim().length() > 0) list.add(part.trim());
        }
        return list;
    }

    /** value split at every occurrence of the literal delimiter, empty parts kept. */
    public static List<String> simpleSplit(String value, String delimiter) {
        // The limit of -1 keeps trailing empty parts, and quoting makes the delimiter literal:
        // "a||b|" split at "|" gives [a, "", b, ""].
        return new ArrayList<String>(Arrays.asList(value.split(Pattern.quote(delimiter), -1)));
    }

    // ---------------------------------------------------------------- sets

    /** The elements of a that are not in b, in a's order. */
    public static List setDisjunction(Collection a, Collection b) {
        List result = new ArrayList();
        for (Object o : a) {
            // A null b removes nothing, so the result is a copy of a.
            if (b == null || !b.contains(o)) result.add(o);
        }
        return result;
    }

    /** The elements of a that are also in b, in a's order. */
    public static List setIntersection(Collection a, Collection b) {
        List result = new ArrayList();
        if (a == null || b == null) return result;
        for (Object o : a) {
            if (b.contains(o)) result.add(o);
        }
        return result;
    }

    /** Adds to target, treated as a set, each element of added that it does not hold yet. */
    public static List addDisjunctionToSet(List target, Collection added) {
        // contains is linear, so this is quadratic in the list sizes.
        for (Object o : added) {
            if (!target.contains(o)) target.add(o);
        }
        return target;
    }

    /** True when list holds obj itself (compared by identity, not equals()). */
    public static boolean containsByReference(Collection list, Object obj) {
        if (list == null) return false;
        for (Object o : list) {
            if (o == obj) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- maps

    /** Puts every entry of source into dest, replacing dest's values. Returns dest. */
    public static Map mapMerge(Map source, Map dest) {
        if (source != null) dest.putAll(source);
        return dest;
    }

    /** Puts the entries of source whose value is not null into dest. Returns dest. */
    public static Map mapMergeNonNull(Map source, Map dest) {
        if (source == null) return dest;
        for (Object o : source.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (entry.getValue() != null) dest.put(entry.getKey(), entry.getValue());
        }
        return dest;
    }

    /** Puts the entries of source whose key dest does not have yet; dest's values are kept. */
    public static Map putAllNotPresent(Map dest, Map source) {
        if (source == null) return dest;
        for (Object o : source.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            if (!dest.containsKey(entry.getKey())) dest.put(entry.getKey(), entry.getValue());
        }
        return dest;
    }

    /**
     * Layers the maps into the last one, in order, so a later map's value wins over an earlier
     * one's; nulls are skipped. Returns the last map: cascadeMaps(defaults, overrides, new Map()).
     */
    public static Map cascadeMaps(Map... maps) {
        // At least one map is required, and the last one must not be null: it receives all the
        // others.
        Map target = maps[maps.length - 1];
        for (int i = 0; i < maps.length - 1; i++) {
            if (maps[i] != null) target.putAll(maps[i]);
        }
        return target;
    }

    /** A new map of all the entries of both; where both have a key, first's value is kept. */
    public static Map mapUnion(Map first, Map second) {
        Map result = new HashMap();
        // second goes in first so first's values overwrite it.
        if (second != null) result.putAll(second);
        if (first != null) result.putAll(first);
        return result;
    }

    /** A new map of the entries of map whose key is in keys (keys map lacks are left out). */
    public static Map subsetMap(Map map, Collection keys) {
        Map result = new LinkedHashMap();
        if (map == null || keys == null) return result;
        for (Object key : keys) {
            // containsKey keeps keys whose value is null.
            if (map.containsKey(key)) result.put(key, map.get(key));
        }
        return result;
    }

    /** A new map of the entries of map whose key is not a key of other. */
    public static Map mapDisjunction(Map map, Map other) {
        // A copy is made so map stays unchanged. Key order is kept.
        Map result = new LinkedHashMap(map);
        if (other != null) result.keySet().removeAll(other.keySet());
        return result;
    }

    public static void removeNullValuedKeys(Map map) {
        // Removing through the values view removes the whole entries.
        map.values().removeIf(Objects::isNull);
    }

    public static void removeEmptyStringValuedKeys(Map map) {
        map.values().removeIf(""::equals);
    }

    /** Adds one to the Integer count under key (a missing count counts as 0). */
    public static void incrementIntInMap(Map map, Object key) {
        Object count = map.get(key);
        // A non-numeric value restarts the count: 2 becomes 3, and "x" becomes 1.
        map.put(key, count instanceof Number ? ((Number) count).intValue() + 1 : 1);
    }

    /** The first key of map (the only one for a one-column row); null when it is empty. */
    public static Object getSingle(Map map) {
        Iterator i = map.keySet().iterator();
        // Which key is first depends on the map's own ordering.
        return i.hasNext() ? i.next() : null;
    }

    /**
     * A new map with row's keys renamed through keyMap. A key that keyMap maps to null is
     * dropped; a key keyMap lacks is kept as it is, or dropped when dropUnmapped.
     */
    public static Map remapRow(Map row, Map keyMap, boolean dropUnmapped) {
        Map result = new LinkedHashMap();
        for (Object o : row.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object key = entry.getKey();
            // containsKey tells a key mapped to null, which is dropped, from an unmapped key. With
            // row {a=1, b=2} and keyMap {a=x, b=null} the result is {x=1}.
            if (keyMap.containsKey(key)) {
                if (keyMap.get(key) != null) result.put(keyMap.get(key), entry.getValue());
            } else if (!dropUnmapped) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    /** keys renamed through keyMap, by the rules of {@link #remapRow}, as a new list. */
    public static List remapKeys(Collection keys, Map keyMap, boolean dropUnmapped) {
        List result = new ArrayList();
        for (Object key : keys) {
            if (keyMap.containsKey(key)) {
                if (keyMap.get(key) != null) result.add(keyMap.get(key));
            } else if (!dropUnmapped) {
                result.add(key);
            }
        }
        return result;
    }

    /** A record (Map) or a list of records with their keys renamed through keyMap, unmapped keys kept. */
    public static Object remapObject(Object data, Map keyMap) {
        if (data instanceof Map) return remapRow((Map) data, keyMap, false);
        // Values nested inside a record are not renamed; only the record's own keys are.
        if (!(data instanceof Collection)) return data;
        List result = new ArrayList();
        for (Object o : (Collection) data) result.add(remapObject(o, keyMap));
        return result;
    }

    /**
     * Merges source into dest at every depth: where both hold a Map under a key the maps are
     * merged, otherwise source's value replaces dest's when overwrite is true, and only fills a
     * key dest lacks when it is false. Returns dest, which is changed in place.
     */
    public static Object deepMerge(Object source, Object dest, boolean overwrite) {
        if (!(source instanceof Map) || !(dest instanceof Map)) return dest;
        Map destMap = (Map) dest;
        for (Object o : ((Map) source).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object key = entry.getKey();
            Object destValue = destMap.get(key);
            // Nested dest maps are changed in place. A source map put under a key dest lacks is
            // shared, not copied.
            if (entry.getValue() instanceof Map && destValue instanceof Map) {
                deepMerge(entry.getValue(), destValue, overwrite);
            } else if (overwrite || !destMap.containsKey(key)) {
                destMap.put(key, entry.getValue());
            }
        }
        return dest;
    }

    /**
     * A copy of obj in which every Map, Collection, array and Date is copied too, so changing the
     * copy at any depth leaves obj alone. Maps and collections keep their class where it can be
     * made anew (a DataTypeMap stays a DataTypeMap); other values are shared.
     */
    public static <T> T deepClone(T obj) {
        return (T) deepClone(obj, new IdentityHashMap<Object, Object>());
    }

    private static Object deepClone(Object obj, Map<Object, Object> copies) {
        if (obj == null) return null;
        // Copies are tracked by identity, so an object shared in several places is copied once and
        // cycles end. Each copy is registered before its children are copied.
        Object copy = copies.get(obj);
        if (copy != null) return copy;
        if (obj instanceof Map) {
            Map result = (Map) newInstanceOr(obj, LinkedHashMap.class);
            copies.put(obj, result);
            for (Object o : ((Map) obj).entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // Keys are shared; only values are cloned.
                result.put(entry.getKey(), deepClone(entry.getValue(), copies));
            }
            return result;
        }
        if (obj instanceof Collection) {
            Collection result = (Collection) newInstanceOr(obj, obj instanceof Set ? LinkedHashSet.class : ArrayList.class);
            copies.put(obj, result);
            for (Object o : (Collection) obj) result.add(deepClone(o, copies));
            return result;
        }
        if (obj.getClass().isArray()) {
            int length = Array.getLength(obj);
            // For a primitive array Array.get boxes each element and Array.set unboxes it, so
            // int[] stays int[].
            Object result = Array.newInstance(obj.getClass().getComponentType(), length);
            copies.put(obj, result);
            for (int i = 0; i < length; i++) Array.set(result, i, deepClone(Array.get(obj, i), copies));
            return result;
        }
        if (obj instanceof Date) return ((Date) obj).clone();
        return obj;
    }

    // a new empty instance of obj's class, or of fallback when that class can't be made
    private static Object newInstanceOr(Object obj, Class fallback) {
        try {
            // Classes that are not public, such as unmodifiable wrappers or Arrays.asList lists,
            // fall back to the given class, so their copy can be modified.
            if (Modifier.isPublic(obj.getClass().getModifiers())) {
                return obj.getClass().getConstructor().newInstance();
            }
        } catch (Exception e) {
            // no public no-argument constructor: use the fallback
        }
        try {
            return fallback.getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets value at an XPath in a map tree (JXPath syntax: "tableName", "fields[2]/title"),
     * creating a missing map key on the way.
     */
    public static void xpathSet(Map map, String xpath, Object value) {
        JXPathContext context = JXPathContext.newContext(map);
        context.setLenient(true);
        context.createPathAndSetValue(xpath, value);
    }

    // ---------------------------------------------------------------- finding records

    /** The first record whose field equals value; null when none does. */
    public static Map find(List<? extends Map> records, String field, Object value) {
        for (Map record : records) {
            // Null entries in records are skipped, not matched.
            if (record != null && equals(record.get(field), value)) return record;
        }
        return null;
    }

    /** The records whose field equals value. */
    public static List findAll(List<? extends Map> records, String field, Object value) {
        return findAll(records, buildMap(field, value));
    }

    /** The records that equal criteria's value for every key of criteria. */
    public static List findAll(List<? extends Map> records, Map criteria) {
        List result = new ArrayList();
        for (Map record : records) {
            // Empty criteria match every non-null record.
            boolean matches = record != null;
            for (Iterator i = criteria.entrySet().iterator(); matches && i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                matches = equals(record.get(entry.getKey()), entry.getValue());
            }
            if (matches) result.add(record);
        }
        return result;
    }

    // ---------------------------------------------------------------- values and types

    /** Null-safe equals: two nulls are equal. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** value as a boolean: a Boolean, "true" in any case, or a non-zero Number; false otherwise. */
    public static boolean asBoolean(Object value) {
        return asBoolean(value, false);
    }

    /** As {@link #asBoolean(Object)}, with defaultValue for null. */
    public static boolean asBoolean(Object value, boolean defaultValue) {
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        // 0.5 and NaN count as true; 0 and -0.0 count as false.
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        // " TRUE " is true; "yes" and "1" are false.
        return "true".equalsIgnoreCase(value.toString().trim());
    }

    /** value as a Boolean by the rules of {@link #asBoolean(Object)}; null for null. */
    public static Boolean asBooleanObject(Object value) {
        return value == null ? null : asBoolean(value);
    }

    /** The boolean under key in map (false when missing or map is null). */
    public static boolean getBoolean(Map map, String key) {
        return getBoolean(map, key, false);
    }

    /** The boolean under key in map; defaultValue when missing or map is null. */
    public static boolean getBoolean(Map map, String key, boolean defaultValue) {
        return map == null ? defaultValue : asBoolean(map.get(key), defaultValue);
    }

    public static Long getLong(Number value) {
        return value == null ? null : value.longValue();
    }

    /** The number under key in map as a Long (a numeric string is parsed); null when missing. */
    public static Long getLong(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        // An empty string counts as missing. A Number is truncated (1.9 gives 1). "1.5" and other
        // non-integer strings throw NumberFormatException.
        if (value == null || "".equals(value)) return null;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.valueOf(value.toString().trim());
    }

    /**
     * value converted to targetClass: numbers and numeric strings to any number type, dates and
     * epoch milliseconds to the java.util and java.sql date types (a java.sql.Date keeps the day
     * only), "yyyy-MM-dd"-style strings to the java.sql types, anything to String, to Boolean by
     * {@link #asBoolean(Object)}, and strings to enum constants. A value already of the class is
     * returned as it is; one that can't be converted throws IllegalArgumentException.
     */
    public static Object castValue(Object value, Class targetClass) {
        if (value == null) return null;
        Class target = wrapperOf(targetClass);
        // A java.sql.Date is always rebuilt so its time of day is cleared. A Timestamp asked for
        // as java.util.Date is returned unchanged.
        if (target.isInstance(value) && target != java.sql.Date.class) return value;
        if (target == String.class) return value.toString();
        if (target == Boolean.class) return asBoolean(value);
        if (Number.class.isAssignableFrom(target)) return toNumber(value, target);
        if (Date.class.isAssignableFrom(target)) {
            long time;
            // A string for a java.util.Date target is parsed as a Timestamp, which needs
            // "yyyy-mm-dd hh:mm:ss[.fffffffff]". The result stays a Timestamp.
            if (value instanceof Date) time = ((Date) value).getTime();
            else if (value instanceof Number) time = ((Number) value).longValue();
            else if (target == java.sql.Date.class) return java.sql.Date.valueOf(value.toString().trim());
            else if (target == java.sql.Time.class) return java.sql.Time.valueOf(value.toString().trim());
            else return java.sql.Timestamp.valueOf(value.toString().trim());
            if (target == java.sql.Date.class) {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(time);
                // Midnight is taken in the JVM's default time zone.
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                return new java.sql.Date(day.getTimeInMillis());
            }
            if (target == java.sql.Time.class) return new java.sql.Time(time);
            if (target == java.sql.Timestamp.class) return new java.sql.Timestamp(time);
            return new Date(time);
        }
        if (target == java.time.LocalDate.class) {
            return value instanceof Date ? new java.sql.Date(((Date) value).getTime()).toLocalDate()
                                         : java.time.LocalDate.parse(value.toString().trim().substring(0, 10));
        }
        if (target == java.time.LocalDateTime.class) {
            return value instanceof Date ? java.time.LocalDateTime.ofInstant(((Date) value).toInstant(), java.time.ZoneId.systemDefault())
                                         : java.time.LocalDateTime.parse(value.toString().trim());
        }
        // This needs the exact constant name; case matters.
        if (target.isEnum()) return Enum.valueOf(target, value.toString());
        throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + targetClass.getName());
    }

    private static Object toNumber(Object value, Class target) {
        BigDecimal number;
        // Going through toString keeps the decimal text: 0.1 becomes exactly 0.1, not the binary
        // double. NaN and Infinity throw NumberFormatException.
        if (value instanceof Number) number = new BigDecimal(value.toString());
        else if (value instanceof Boolean) number = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        else number = new BigDecimal(value.toString().trim());
        // Narrowing drops the fraction and the high bits without warning: 1.9 gives 1, and
        // 4294967301 gives 5.
        if (target == Integer.class) return number.intValue();
        if (target == Long.class) return number.longValue();
        if (target == Double.class) return number.doubleValue();
        if (target == Float.class) return number.floatValue();
        if (target == Short.class) return number.shortValue();
        if (target == Byte.class) return number.byteValue();
        if (target == BigInteger.class) return number.toBigInteger();
        return number;
    }

    private static Class wrapperOf(Class c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return c;
    }

    // ---------------------------------------------------------------- beans

    /** The bean's properties by name ("class" left out). */
    public static Map<String, PropertyDescriptor> getPropertyDescriptors(Object bean) throws Exception {
        // Stopping at Object leaves out getClass's "class" property.
        BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
        Map<String, PropertyDescriptor> result = new LinkedHashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) result.put(pd.getName(), pd);
        return result;
    }

    /** The values of all the bean's readable properties, by name. */
    public static Map getProperties(Object bean) throws Exception {
        return getProperties(bean, null);
    }

    /** The values of the named readable properties of bean (all of them when names is null). */
    public static Map getProperties(Object bean, Collection names) throws Exception {
        Map result = new LinkedHashMap();
        for (PropertyDescriptor pd : getPropertyDescriptors(bean).values()) {
            // Write-only properties are skipped.
            if (pd.getReadMethod() == null || (names != null && !names.contains(pd.getName()))) continue;
            result.put(pd.getName(), pd.getReadMethod().invoke(bean));
        }
        return result;
    }

    /** Sets each entry of properties on bean through its setter; see the three-argument form. */
    public static void setProperties(Map properties, Object bean) throws Exception {
        setProperties(properties, bean, (Map) null);
    }

    /**
     * Sets each entry of properties on bean through its setter, converting the value to the
     * setter's type with {@link #castValue}. With the option "invokeNonConformingSetters" true,
     * setters that return a value (chaining setters) are used too. The properties that could not
     * be set are named together in the Exception thrown after all others are set. A Map takes
     * the properties as its entries.
     */
    public static void setProperties(Map properties, Object bean, Map options) throws Exception {
        if (bean instanceof Map) {
            ((Map) bean).putAll(properties);
            return;
        }
        boolean nonConforming = options != null && asBoolean(options.get("invokeNonConformingSetters"));
        List<String> failed = new ArrayList<String>();
        for (Object o : properties.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String name = String.valueOf(entry.getKey());
            Method setter = findSetter(bean.getClass(), name, nonConforming);
            try {
                // A failure does not stop the loop, so every other property is still set before
                // the exception is thrown.
                if (setter == null) throw new NoSuchMethodException("no setter");
                setter.invoke(bean, castValue(entry.getValue(), setter.getParameterTypes()[0]));
            } catch (Exception e) {
                failed.add(name + " (" + e + ")");
            }
        }
        if (!failed.isEmpty()) {
            throw new Exception("Could not set properties on " + bean.getClass().getName() + ": " + failed);
        }
    }

    /** Sets the properties on bean for a DataSource's record; see the three-argument form. */
    public static void setProperties(Map properties, Object bean, DataSource dataSource) throws Exception {
        setProperties(properties, bean, (Map) null);
    }

    /**
     * Sets the properties on bean for a DataSource's record, with the options of the
     * three-argument form. clearContext is the caller's flag for its own conversion context;
     * setting the properties needs no context.
     */
    public static void setProperties(Map properties, Object bean, DataSource dataSource, Map options,
                                     boolean clearContext) throws Exception {
        setProperties(properties, bean, options);
    }

    private static Method findSetter(Class c, String property, boolean nonConforming) {
        if (property.length() == 0) return null;
        // "name" maps to "setName". getMethods has no fixed order, so with overloaded setters any
        // one may be chosen.
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1
                    && (nonConforming || m.getReturnType() == void.class)) {
                return m;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- text and bytes

    /** The text of obj with nested maps and lists laid out one entry a line, indented by depth. */
    public static String prettyPrint(Object obj) {
        StringBuilder out = new StringBuilder();
        prettyPrint(obj, out, "", new IdentityHashMap<Object, Object>());
        return out.toString();
    }

    private static void prettyPrint(Object obj, StringBuilder out, String indent, Map<Object, Object> seen) {
        // Only ancestors are in seen (each one is removed after it prints), so the same map
        // appearing twice side by side prints both times. Only a real cycle prints [loop].
        if ((obj instanceof Map || obj instanceof Collection) && seen.containsKey(obj)) {
            out.append("[loop]");
            return;
        }
        String inner = indent + "    ";
        if (obj instanceof Map) {
            seen.put(obj, obj);
            Map map = (Map) obj;
            if (map.isEmpty()) {
                out.append("{}");
            } else {
                out.append("{\n");
                for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    out.append(inner).append(entry.getKey()).append(":");
                    prettyPrint(entry.getValue(), out, inner, seen);
                    out.append(i.hasNext() ? ",\n" : "\n");
                }
                out.append(indent).append("}");
            }
            seen.remove(obj);
        } else if (obj instanceof Collection || obj instanceof Object[]) {
            // Primitive arrays are not Object[], so they fall through and print as the array's
            // toString.
            Collection c = obj instanceof Collection ? (Collection) obj : Arrays.asList((Object[]) obj);
            seen.put(obj, obj);
            if (c.isEmpty()) {
                out.append("[]");
            } else {
                out.append("[\n");
                for (Iterator i = c.iterator(); i.hasNext();) {
                    out.append(inner);
                    prettyPrint(i.next(), out, inner, seen);
                    out.append(i.hasNext() ? ",\n" : "\n");
                }
                out.append(indent).append("]");
            }
            seen.remove(obj);
        } else if (obj instanceof String) {
            out.append('"').append(obj).append('"');
        } else {
            out.append(obj);
        }
    }

    /** text with &amp;, &lt;, &gt;, &quot; and ' replaced by HTML entities; null as null. */
    public static String escapeHTML(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // The apostrophe uses the numeric entity.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** True for a name of letters, digits, '_' and '$' that does not start with a digit. */
    public static boolean isIdentifier(String name) {
        // The Java identifier rules also accept non-ASCII letters and currency signs.
        if (name == null || name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) return false;
        for (char c : name.toCharArray()) {
            if (!Character.isJavaIdentifierPart(c)) return false;
        }
        return true;
    }

    /** True unless path starts at a root ("/", "\", or a drive letter such as "C:"). */
    public static boolean pathIsRelative(String path) {
        // "C:foo" counts as rooted, and "./a" as relative. A null path throws.
        return !(path.startsWith("/") || path.startsWith("\\") || path.matches("^[A-Za-z]:.*"));
    }

    /** A byte count for people: "512 bytes", "1.5 KB", "20.0 MB", "1.2 GB". */
    public static String formatFileSize(long bytes) {
        // 1023 gives "1023 bytes" and 1536 gives "1.5 KB". Sizes past TB stay in TB. The decimal
        // separator follows the default locale.
        if (bytes < 1024) return bytes + " bytes";
        String[] units = { "KB", "MB", "GB", "TB" };
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format("%.1f %s", size, units[unit]);
    }

    /** The stack trace of t as printed by printStackTrace(). */
    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    public static byte[] streamToByteArray(InputStream in) throws IOException {
        // This reads to the end but does not close the stream.
        return in.readAllBytes();
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The Base64 text of everything left in in. */
    public static String base64Encode(InputStream in) throws IOException {
        return base64Encode(in.readAllBytes());
    }

    /** A stream of the bytes Base64 text stands for; null when text is not valid Base64. */
    public static InputStream base64Decode(String text) {
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
            // A null text throws rather than returning null.
            return new ByteArrayInputStream(Base64.getMimeDecoder().decode(text));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The lowercase hex MD5 hash of value's UTF-8 bytes. */
    public static String hashValue(String value) throws Exception {
        return hashValue(value, "MD5");
    }

    /** The lowercase hex hash of value's UTF-8 bytes by the named algorithm ("MD5", "SHA-256", ...). */
    public static String hashValue(String value, String algorithm) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // %02x prints a negative byte unsigned: -1 gives "ff".
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
