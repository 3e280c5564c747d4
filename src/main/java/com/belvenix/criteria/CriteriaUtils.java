/*
 * Renames fields inside an AdvancedCriteria tree: the criteria become their map form, a recursive
 * walk rewrites each nested map in place, and the result is parsed back into criteria.
 */
package com.belvenix.criteria;

import java.util.Collection;
import java.util.Map;

/** Helpers over AdvancedCriteria. */
public class CriteriaUtils {

    /**
     * A copy of the criteria with field names renamed by the map (names not in it are kept);
     * null for null criteria.
     */
    public static AdvancedCriteria remapFields(AdvancedCriteria criteria, Map<String, String> fieldMap) {
        if (criteria == null) return null;
        Map<String, Object> map = criteria.getCriteriaAsMap();
        if (map == null) return null;
        if (fieldMap != null) remap(map, fieldMap);
        return Evaluator.parseAdvancedCriteria(map);
    }

    private static void remap(Map map, Map<String, String> fieldMap) {
        Object fieldName = map.get("fieldName");
        if (fieldName != null && fieldMap.containsKey(fieldName)) {
            map.put("fieldName", fieldMap.get(fieldName));
        }
        Object operator = map.get("operator");
        Object value = map.get("value");
        // An operator whose ID ends in "Field" names the other field to compare with in its value,
        // so that value is renamed as well; values of other operators stay unchanged.
        if (operator != null && operator.toString().endsWith("Field")
                && value != null && fieldMap.containsKey(value)) {
            map.put("value", fieldMap.get(value));
        }
        Object sub = map.get("criteria");
        if (sub instanceof Collection) {
            for (Object s : (Collection) sub) {
                if (s instanceof Map) remap((Map) s, fieldMap);
            }
        }
    }
}
