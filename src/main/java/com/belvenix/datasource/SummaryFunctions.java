package com.belvenix.datasource;

import com.belvenix.criteria.OperatorBase;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Summary functions computed in memory over a group of records, for DataSources that do not
 * aggregate in their store: sum, avg, max, min, count, countDistinct, concat, first.
 */
public class SummaryFunctions {

    /** One summary function over the values of a field. */
    public interface SummaryFunction {
        Object apply(List<Map> records, DataSource ds, DSField field);
    }

    /** The function by lower-case name, or null for an unknown one. */
    public static SummaryFunction getSummaryFunction(String name) {
        if (name == null) return null;
        // Names are lower-cased first, so "countDistinct" and "SUM" both match. The case labels
        // must stay lower case.
        switch (name.toLowerCase()) {
            case "sum": return (records, ds, field) -> sum(records, field.getName());
            case "avg": return (records, ds, field) -> {
                long n = count(records, field.getName());
                // The sum takes only Number values, but the divisor counts every non-null one:
                // values 2, 4 and "x" give 6 / 3 = 2.0. With no non-null values the result is null
                // rather than a division by zero.
                return n == 0 ? null : sum(records, field.getName()).doubleValue() / n;
            };
            case "max": return (records, ds, field) -> extreme(records, field.getName(), true);
            case "min": return (records, ds, field) -> extreme(records, field.getName(), false);
            case "count": return (records, ds, field) -> count(records, field.getName());
            case "countdistinct": return (records, ds, field) -> {
                // Distinctness follows equals, so Integer 1 and Long 1 count as two values.
                Set values = new LinkedHashSet();
                for (Map r : records) if (r.get(field.getName()) != null) values.add(r.get(field.getName()));
                return (long) values.size();
            };
            case "concat": return (records, ds, field) -> {
                StringBuilder sb = new StringBuilder();
                // There is no separator: "a", null, "b" gives "ab". No values gives an empty
                // string.
                for (Map r : records) if (r.get(field.getName()) != null) sb.append(r.get(field.getName()));
                return sb.toString();
            };
            // This is the first record's value even when that value is null.
            case "first": return (records, ds, field) -> records.isEmpty() ? null : records.get(0).get(field.getName());
            default: return null;
        }
    }

    /** Applies the named function to the field over the records; null for an unknown function. */
    public static Object applySummaryFunction(List<Map> records, DataSource ds, DSField field, String functionName) {
        SummaryFunction function = getSummaryFunction(functionName);
        if (function == null || field == null) return null;
        return function.apply(records, ds, field);
    }

    private static BigDecimal sum(List<Map> records, String f) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map r : records) {
            Object v = r.get(f);
            // Each number is summed through its string form in BigDecimal, so 0.1 + 0.2 gives
            // exactly 0.3. Non-numbers are skipped, and no numbers gives zero, not null.
            if (v instanceof Number) sum = sum.add(new BigDecimal(v.toString()));
        }
        return sum;
    }

    private static long count(List<Map> records, String f) {
        long n = 0;
        for (Map r : records) if (r.get(f) != null) n++;
        return n;
    }

    private static Object extreme(List<Map> records, String f, boolean max) {
        Object best = null;
        for (Map r : records) {
            Object v = r.get(f);
            if (v == null) continue;
            // A value the comparison cannot order against the current best (a null result) is
            // passed over. On a tie the earliest value stays.
            Integer c = best == null ? null : OperatorBase.compareValues(v, best);
            if (best == null || (c != null && (max ? c > 0 : c < 0))) best = v;
        }
        return best;
    }
}
