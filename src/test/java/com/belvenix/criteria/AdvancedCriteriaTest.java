/*
 * Tests AdvancedCriteria and its Evaluator against six in-memory order maps. One nested client
 * JSON criterion is decoded, used as a filter, turned into nested collections and back, and its
 * map form is compared before and after filtering. The operator checks build one-field criteria
 * and evaluate them directly through Evaluator, so each rule is tested without a DataSource.
 */
package com.belvenix.criteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** AdvancedCriteria from the client's JSON, filtering records in memory, and its map form. */
class AdvancedCriteriaTest {

    /**
     * Milliseconds in one day, 86,400,000, as a long so that ageDays * DAY stays long: 30 days is
     * 2,592,000,000 ms, past the int range.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static Map order(int id, String customer, String status, int qty, long ageDays) {
        Map m = new LinkedHashMap();
        m.put("id", id);
        m.put("customer", customer);
        m.put("status", status);
        m.put("qty", qty);
        // The order date is ageDays before the moment the record is built, so ages 1 and 2 always
        // fall inside the "-7d" bound and age 30 never does, whenever the test runs.
        m.put("placed", new Date(System.currentTimeMillis() - ageDays * DAY));
        return m;
    }

    private static List<Integer> ids(List<Map> records) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Map r : records) ids.add((Integer) r.get("id"));
        return ids;
    }

    /**
     * The top-level and needs all four clauses; the nested or needs either the quantity range or
     * the case-insensitive prefix, and the not clause inverts its one substring test.
     */
    static final String CLIENT_JSON = "{\"_constructor\":\"AdvancedCriteria\",\"operator\":\"and\",\"criteria\":["
        + "{\"fieldName\":\"status\",\"operator\":\"inSet\",\"value\":[\"open\",\"held\"]},"
        + "{\"operator\":\"or\",\"criteria\":["
        + "  {\"fieldName\":\"qty\",\"operator\":\"between\",\"start\":2,\"end\":10},"
        + "  {\"fieldName\":\"customer\",\"operator\":\"iStartsWith\",\"value\":\"zo\"}]},"
        + "{\"operator\":\"not\",\"criteria\":[{\"fieldName\":\"customer\",\"operator\":\"iContains\",\"value\":\"test\"}]},"
        + "{\"fieldName\":\"placed\",\"operator\":\"greaterOrEqual\","
        + "  \"value\":{\"_constructor\":\"RelativeDate\",\"value\":\"-7d\"}}]}";

    final List<Map> orders = Arrays.asList(
        order(1, "Ann", "open", 5, 1),        // matches
        order(2, "Bob", "shipped", 5, 1),     // status not in the set
        order(3, "Zoe", "held", 40, 2),       // qty out of range, but the name starts with "zo"
        order(4, "Cy", "open", 10, 1),        // between excludes its end
        order(5, "Test user", "open", 5, 1),  // excluded by the not clause
        order(6, "Dee", "open", 3, 30));      // placed before the relative date

    @Test
    void clientJsonFiltersExactlyTheMatchingRecords() throws Exception {
        AdvancedCriteria ac = AdvancedCriteria.decodeClientCriteria(CLIENT_JSON);
        Map<String, Object> before = ac.getCriteriaAsMap();
        // Only ids 1 and 3 pass, and they come back in input order.
        assertEquals(Arrays.asList(1, 3), ids(ac.filter(orders)));
        assertEquals(6, orders.size());
        assertEquals(before, ac.getCriteriaAsMap());        // the relative date stays relative
    }

    @Test
    void mapFormRoundTrips() throws Exception {
        AdvancedCriteria ac = AdvancedCriteria.decodeClientCriteria(CLIENT_JSON);
        // The map built from the decoded criteria must survive fromCollections unchanged and still
        // filter the same records.
        Map<String, Object> map = AdvancedCriteria.toCollections(ac.asCriterion());
        AdvancedCriteria back = AdvancedCriteria.fromCollections(map);
        assertEquals(map, AdvancedCriteria.toCollections(back.asCriterion()));
        assertEquals(Arrays.asList(1, 3), ids(back.filter(orders)));
        assertTrue(AdvancedCriteria.isAdvancedCriteria(ac.getCriteriaAsMap()));

        // simple criteria become an "and" of one criterion per field
        AdvancedCriteria simple = AdvancedCriteria.fromCollections(Map.of("status", "open"));
        // A plain field-value map matches by exact value here: Bob (shipped) and Zoe (held) drop
        // out.
        assertEquals(Arrays.asList(1, 4, 5, 6), ids(simple.filter(orders)));
        // isAdvancedCriteria tells the two map forms apart: true for the decoded criteria's map,
        // false for a plain field map.
        assertFalse(AdvancedCriteria.isAdvancedCriteria(Map.of("status", "open")));
    }

    /**
     * Puts fieldValue in a record under field "f", builds a criterion on "f" with the given
     * operator and value, and evaluates it; parse or evaluation errors propagate to the caller.
     */
    private static boolean matches(String operator, Object fieldValue, Object value) throws Exception {
        Map criterion = new LinkedHashMap();
        criterion.put("fieldName", "f");
        criterion.put("operator", operator);
        criterion.put("value", value);
        Map record = new LinkedHashMap();
        record.put("f", fieldValue);
        return new Evaluator(Evaluator.parseCriterion(criterion), null).valuesMatchCriteria(record);
    }

    @Test
    void operatorRules() throws Exception {
        assertTrue(matches("equals", 5L, "5"));             // numbers compare by value, text as number
        assertFalse(matches("equals", "Ann", "ann"));
        assertTrue(matches("iEquals", "Ann", "ann"));
        assertFalse(matches("greaterThan", null, 1));       // a null field matches no comparison
        assertTrue(matches("notContains", null, "x"));      // ... but every "not" text operator
        assertTrue(matches("lessThan", new Date(0), new Date(1)));
        Map range = new LinkedHashMap();
        range.put("fieldName", "f");
        range.put("operator", "betweenInclusive");
        range.put("start", 2);
        range.put("end", 10);
        // betweenInclusive accepts its end value 10, where between rejects it (order 4 above).
        assertTrue(new Evaluator(Evaluator.parseCriterion(range), null).valuesMatchCriteria(Map.of("f", 10)));
        try {
            matches("noSuchOperator", 1, 1);
            // AssertionError extends Error, not Exception, so it escapes the catch below and fails
            // the test when no exception was thrown.
            throw new AssertionError("an unknown operator must fail");
        } catch (Exception e) {
            // The failure message must name the unknown operator.
            assertTrue(e.getMessage().contains("noSuchOperator"));
        }
    }
}
