package com.belvenix.criteria;

import com.belvenix.criteria.criterion.CustomCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.RelativeDateRangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the default search operators: the operator ID, whether it needs a value, the
 * conversion of a Criterion that uses it back into the client's map form, and the value
 * comparison rules shared by the operators in {@link DefaultOperators}.
 */
public abstract class OperatorBase implements Operator {

    protected final String id;
    protected final boolean requiresValue;

    protected OperatorBase(String id, boolean requiresValue) {
        this.id = id;
        this.requiresValue = requiresValue;
    }

    public String getID() {
        return id;
    }

    /** False for operators such as isNull that take no value. */
    public boolean isRequiresValue() {
        return requiresValue;
    }

    /**
     * The client's map form of a criterion: {fieldName, operator, value} for a field test,
     * {fieldName, operator, start, end} for a range and {operator, criteria: [...]} for a
     * logical node; fieldQuery / valueQuery are kept.
     */
    public Map<String, Object> convertToMap(Criterion criterion) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (criterion instanceof LogicalCriterion) {
            result.put("operator", criterion.getOperatorId());
            List<Map<String, Object>> subs = new ArrayList<Map<String, Object>>();
            List<Criterion> criteria = ((LogicalCriterion) criterion).getCriteria();
            if (criteria != null) {
                for (Criterion sub : criteria) {
                    // Null sub-criteria are left out of the list.
                    if (sub == null) continue;
                    Object op = DefaultOperators.getDefaultOperatorMap().get(sub.getOperatorId());
                    if (sub instanceof CustomCriterion) {
                        // A custom criterion already holds its raw map, which is copied as it
                        // stands.
                        subs.add(new LinkedHashMap<String, Object>((CustomCriterion) sub));
                    } else {
                        // Each sub-criterion is written by its own default operator. Only
                        // non-default operators fall back to this one.
                        subs.add((op instanceof OperatorBase ? (OperatorBase) op : this).convertToMap(sub));
                    }
                }
            }
            result.put("criteria", subs);
            return result;
        }
        if (criterion.getFieldName() != null) result.put("fieldName", criterion.getFieldName());
        result.put("operator", criterion.getOperatorId());
        if (criterion instanceof RelativeDateRangeCriterion) {
            RelativeDateRangeCriterion rc = (RelativeDateRangeCriterion) criterion;
            // The unresolved values are written, so parsing the map again rebuilds a
            // RelativeDateRangeCriterion.
            if (rc.getRawStart() != null) result.put("start", rc.getRawStart());
            if (rc.getRawEnd() != null) result.put("end", rc.getRawEnd());
        } else if (criterion instanceof RangeCriterion) {
            RangeCriterion rc = (RangeCriterion) criterion;
            if (rc.getMin() != null) result.put("start", rc.getMin());
            if (rc.getMax() != null) result.put("end", rc.getMax());
        } else if (criterion instanceof SetCriterion) {
            // Written as a new List built from the criterion's values.
            result.put("value", new ArrayList<Object>(Arrays.asList(((SetCriterion) criterion).getValues())));
        } else if (!(criterion instanceof IsNullCriterion || criterion instanceof NotNullCriterion)) {
            result.put("value", criterion.getValue());
        }
        if (criterion.getFieldQuery() != null) result.put("fieldQuery", criterion.getFieldQuery());
        if (criterion.getValueQuery() != null) result.put("valueQuery", criterion.getValueQuery());
        return result;
    }

    @Override
    public String toString() {
        return id;
    }

    // ---------------------------------------------------------------- comparison rules

    /**
     * Compares two values: numbers by value (a numeric String counts as a number), dates by
     * instant, anything else by its String form. Returns null when either side is null.
     */
    public static Integer compareValues(Object a, Object b) {
        if (a == null || b == null) return null;
        // Dates come first. A Number beside a Date is read as epoch milliseconds, so a Date at
        // 1000 ms equals 1000L. A Date beside a String falls through to the String comparison.
        if (a instanceof Date || b instanceof Date) {
            Long ta = toTime(a), tb = toTime(b);
            if (ta != null && tb != null) return Long.compare(ta, tb);
        }
        if (a instanceof java.util.Calendar) a = ((java.util.Calendar) a).getTime();
        if (b instanceof java.util.Calendar) b = ((java.util.Calendar) b).getTime();
        // One numeric side is enough. For example, 10 against "9.5" gives 1, while 5 against "abc"
        // falls back to Strings.
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = toNumber(a), nb = toNumber(b);
            if (na != null && nb != null) return na.compareTo(nb);
        }
        if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        // Same-class values only; mixed number types were already handled above.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        // Two numeric Strings never reach the numeric rule, so "10" against "9" compares as text
        // and gives -1.
        return a.toString().compareTo(b.toString());
    }

    /** Equality under the rules of {@link #compareValues}; two nulls are equal. */
    public static boolean valuesEqual(Object a, Object b) {
        // Null against a non-null value is never equal, even though compareValues returns null
        // there.
        if (a == null || b == null) return a == b;
        Integer c = compareValues(a, b);
        return c != null && c == 0;
    }

    private static Long toTime(Object o) {
        if (o instanceof Date) return ((Date) o).getTime();
        if (o instanceof java.util.Calendar) return ((java.util.Calendar) o).getTimeInMillis();
        // Fractional milliseconds are truncated.
        if (o instanceof Number) return ((Number) o).longValue();
        return null;
    }

    private static BigDecimal toNumber(Object o) {
        if (o instanceof BigDecimal) return (BigDecimal) o;
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // NaN and infinity have no BigDecimal, so they fall through to the later rules.
            if (Double.isNaN(d) || Double.isInfinite(d)) return null;
            // valueOf takes the double's short decimal form (0.1 rather than its binary
            // expansion), and toString keeps other types exact. compareTo ignores scale, so 1
            // equals 1.0.
            return o instanceof Double || o instanceof Float ? BigDecimal.valueOf(d) : new BigDecimal(o.toString());
        }
        if (o instanceof String) {
            try {
                // Trimmed, so " 42 " counts as 42.
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
