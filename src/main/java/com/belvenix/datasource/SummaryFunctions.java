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
        Object apply(List<Map> records, String fieldName);
    }

    /** The function by lower-case name, or null for an unknown one. */
    public static SummaryFunction getSummaryFunction(String name) {
        if (name == null) return null;
        switch (name.toLowerCase()) {
            case "sum": return (records, f) -> sum(records, f);
            case "avg": return (records, f) -> {
                BigDecimal sum = sum(records, f);
                long n = count(records, f);
                return n == 0 ? null : sum.doubleValue() / n;
            };
            case "max": return (records, f) -> extreme(records, f, true);
            case "min": return (records, f) -> extreme(records, f, false);
            case "count": return (records, f) -> count(records, f);
            case "countdistinct": return (records, f) -> {
                Set values = new LinkedHashSet();
                for (Map r : records) if (r.get(f) != null) values.add(r.get(f));
                return (long) values.size();
            };
            case "concat": return (records, f) -> {
                StringBuilder sb = new StringBuilder();
                for (Map r : records) if (r.get(f) != null) sb.append(r.get(f));
                return sb.toString();
            };
            case "first": return (records, f) -> records.isEmpty() ? null : records.get(0).get(f);
            default: return null;
        }
    }

    /** Applies the named function to the field over the records; null for an unknown function. */
    public static Object applySummaryFunction(List<Map> records, DataSource ds, DSField field, String functionName) {
        SummaryFunction function = getSummaryFunction(functionName);
        if (function == null || field == null) return null;
        return function.apply(records, field.getName());
    }

    private static BigDecimal sum(List<Map> records, String f) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map r : records) {
            Object v = r.get(f);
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
            Integer c = best == null ? null : OperatorBase.compareValues(v, best);
            if (best == null || (c != null && (max ? c > 0 : c < 0))) best = v;
        }
        return best;
    }
}
