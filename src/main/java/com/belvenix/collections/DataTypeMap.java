package com.belvenix.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map with typed getters: values stored as strings (as read from a settings file) or as
 * their own types come back as the type asked for. Keeps the order its entries were put in.
 */
public class DataTypeMap<K, V> extends LinkedHashMap<K, V> {

    public DataTypeMap() {
        super();
    }

    public DataTypeMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    public String getString(Object key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(Object key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public Boolean getBoolean(Object key) {
        Object value = get(key);
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean) value;
        // Only "true" in any case gives true; "yes" or "1" give false.
        return Boolean.valueOf(value.toString().trim());
    }

    public boolean getBoolean(Object key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value == null ? defaultValue : value;
    }

    /** The value as a Boolean, or the default (which may be null) when the key has none. */
    public Boolean getBoolean(Object key, Boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value == null ? defaultValue : value;
    }

    public Integer getInteger(Object key) {
        Object value = get(key);
        // Only an exact empty string counts as missing. Blank text like " " trims to "" and
        // Integer.valueOf throws NumberFormatException.
        if (value == null || "".equals(value)) return null;
        // Decimal numbers are truncated: 3.9 gives 3.
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.valueOf(value.toString().trim());
    }

    public Integer getInteger(Object key, Integer defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(Object key, int defaultValue) {
        // The default is boxed non-null, so unboxing the result never meets null.
        return getInteger(key, defaultValue);
    }

    public long getLong(Object key, long defaultValue) {
        Object value = get(key);
        if (value == null || "".equals(value)) return defaultValue;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString().trim());
    }

    public double getDouble(Object key, double defaultValue) {
        Object value = get(key);
        if (value == null || "".equals(value)) return defaultValue;
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.parseDouble(value.toString().trim());
    }

    /** Stores value under key unless the key already has a value. */
    public void setIfNull(K key, V value) {
        // A key mapped to null counts as empty and is overwritten.
        if (get(key) == null) put(key, value);
    }

    /**
     * The map stored under key, as a DataTypeMap that replaces it, so changes made through it
     * stay in this map; null when there is none.
     */
    public DataTypeMap getMap(Object key) {
        Object value = get(key);
        // A value that is neither null nor a Map throws ClassCastException.
        if (value == null || value instanceof DataTypeMap) return (DataTypeMap) value;
        DataTypeMap map = new DataTypeMap((Map) value);
        // The copy replaces the stored map, so later changes reach this map but no longer the
        // original Map object.
        put((K) key, (V) map);
        return map;
    }

    /** The list stored under key; a single value comes back as a list of one. */
    public List getList(Object key) {
        Object value = get(key);
        // A stored List is returned as it is, so changes reach the map. Other collections are
        // copied, so changes to the copy do not.
        if (value == null || value instanceof List) return (List) value;
        if (value instanceof Collection) return new ArrayList((Collection) value);
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    /**
     * The list stored under key, a comma-separated string (as a settings file holds lists) split
     * into trimmed parts; defaultValue when there is none.
     */
    public List getList(Object key, List defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        // Strings are split on commas: "a, b,,c" gives [a, b, c].
        return value instanceof String ? getCommaSeparatedList(key) : getList(key);
    }

    /** A list stored under key, or a comma-separated string split into trimmed parts. */
    public List getCommaSeparatedList(Object key) {
        Object value = get(key);
        // A missing key gives a new empty list here, where getList(key) gives null.
        if (value == null) return new ArrayList();
        if (!(value instanceof String)) return getList(key);
        List list = new ArrayList();
        for (String part : Arrays.asList(((String) value).split(","))) {
            // Empty and blank parts are dropped.
            if (part.trim().length() > 0) list.add(part.trim());
        }
        return list;
    }
}
