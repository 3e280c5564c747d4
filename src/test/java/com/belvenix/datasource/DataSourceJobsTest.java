/*
 * Tests DataSource loading and the request cycle of the "orders" DataSource, whose server object
 * is OrderStore. A class-level setup points the global "project.datasources" setting at the test
 * definition folder before any DataSourceManager lookup. The CRUD test drives add, fetch, update,
 * a named operation and remove through DSRequest.execute and reads each effect back with further
 * fetches. The validation test checks DataSource.validate directly and then through a failing add.
 * Records live in OrderStore's static list, so the tests share it and clear or measure it first.
 */
package com.belvenix.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data core's DataSource jobs, on the test definitions in src/test/resources/datasource/ds. */
class DataSourceJobsTest {

    @BeforeAll
    static void settings() {
        // Resolved once against the working directory, which must be the project root for this
        // relative folder to be found.
        Config.getGlobal().put("project.datasources",
                Paths.get("src/test/resources/datasource/ds").toAbsolutePath().toString());
    }

    @Test
    void loadsDefinitionFromProjectFolder() throws Exception {
        DataSource ds = DataSourceManager.getDataSource("orders", null);
        assertEquals("orders", ds.getID());
        assertEquals(Arrays.asList("orderId", "customer", "quantity", "status"), ds.getFieldNames());
        assertEquals("orderId", ds.getPrimaryKey());
        assertEquals("sequence", ds.getField("orderId").getType());
        assertEquals("integer", ds.getField("quantity").getType());
        assertEquals("Order Number", ds.getField("orderId").getTitle());
        assertTrue(ds.getField("customer").isRequired());
        // The length attribute must come back as a Long: assertEquals(30L, …) fails on an Integer
        // 30.
        assertEquals(30L, ds.getField("customer").get("length"));

        // without the parent's field order the own fields come first, then the inherited ones
        DataSource notes = DataSourceManager.getDataSource("orderNotes", null);
        // orderNotes also takes its primary key, orderId, from the inherited fields.
        assertEquals(Arrays.asList("note", "status", "orderId", "customer", "quantity"), notes.getFieldNames());
        assertEquals("orderId", notes.getPrimaryKey());
    }

    private static Map record(Object... keysAndValues) {
        Map m = new java.util.LinkedHashMap();
        // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static List<Object> ids(List<Map> records) {
        List<Object> ids = new java.util.ArrayList<Object>();
        for (Map r : records) ids.add(r.get("orderId"));
        return ids;
    }

    private static List<Map> fetch(Map criteria, String sortBy) throws Exception {
        DSRequest req = new DSRequest("orders", "fetch");
        // With substring matching, a criterion value matches anywhere in the field and, as the
        // "ann" fetch shows, regardless of case, so "ann" finds both Ann and Anna.
        req.setTextMatchStyle("substring");
        if (criteria != null) req.setCriteria(criteria);
        if (sortBy != null) req.setSortBy(sortBy);
        DSResponse resp = req.execute();
        // Status 0 marks success; any other status fails the calling test here.
        assertEquals(0, resp.getStatus());
        return resp.getDataList();
    }

    @Test
    void fetchAddUpdateRemoveThroughServerObject() throws Exception {
        // The static store outlives each test, so it is emptied to make the count exactly 3;
        // nextId is not reset, which is why ids are read back from fetches rather than assumed.
        OrderStore.records.clear();
        for (Object[] o : new Object[][] {{"Ann", 5}, {"Bob", 2}, {"Anna", 9}}) {
            DSResponse added = new DSRequest("orders", "add")
                .setValues(record("customer", o[0], "quantity", o[1], "status", "open")).execute();
            assertEquals(0, added.getStatus());
            assertEquals(o[0], added.getDataMap().get("customer"));
        }
        assertEquals(3, fetch(null, null).size());

        // criteria and sort apply
        List<Map> anns = fetch(record("customer", "ann"), "-quantity");
        // "-quantity" sorts descending: Anna (9) before Ann (5).
        assertEquals(2, anns.size());
        assertEquals("Anna", anns.get(0).get("customer"));
        assertEquals("Ann", anns.get(1).get("customer"));

        // Bob's orderId as OrderStore.add assigned it.
        Object bobId = fetch(record("customer", "Bob"), null).get(0).get("orderId");
        DSResponse updated = new DSRequest("orders", "update")
            .setValues(record("orderId", bobId, "quantity", 7)).execute();
        assertEquals(0, updated.getStatus());
        // Read through Number so the check holds whether the stored quantity is an Integer or a
        // Long.
        assertEquals(7L, ((Number) fetch(record("orderId", bobId), null).get(0).get("quantity")).longValue());
        // "Ann" matches both Ann (5) and Anna (9) as a substring; the ascending sort puts Ann's 5
        // first.
        assertEquals(5L, ((Number) fetch(record("customer", "Ann"), "quantity").get(0).get("quantity")).longValue());

        // an operation binding's criteria modifier narrows the fetch
        new DSRequest("orders", "update").setValues(record("orderId", bobId, "status", "shipped")).execute();
        DSRequest shipped = new DSRequest("orders", "fetch");
        shipped.setOperationId("shippedOnly");
        // Only the record just updated to shipped comes back.
        assertEquals(java.util.Collections.singletonList(bobId), ids(shipped.execute().getDataList()));

        DSRequest remove = new DSRequest("orders", "remove");
        remove.setCriteria(record("orderId", bobId));
        // The id goes in criteria, not values, because OrderStore.remove reads it from the
        // criteria.
        assertEquals(0, remove.execute().getStatus());
        assertEquals(2, fetch(null, null).size());
        assertTrue(fetch(record("customer", "Bob"), null).isEmpty());
    }

    @Test
    void validationNamesBadFieldsAndFailsTheRequest() throws Exception {
        DataSource ds = DataSourceManager.getDataSource("orders", null);
        Map bad = record("quantity", "many", "status", "lost");
        com.belvenix.util.ErrorReport report = ds.validate(bad, true);
        // All three fields are reported: customer is absent, and quantity and status hold values
        // the definition rejects; no other field appears.
        assertEquals(java.util.Set.of("customer", "quantity", "status"), report.keySet());
        assertEquals("Field is required", report.getErrors("customer").get(0).getErrorString());
        // values of the right type are coerced, and pass
        Map good = record("customer", "Cy", "quantity", "12", "status", "open");
        // validate returns null, not an empty report, when nothing fails; the text "12" passes as
        // an integer.
        assertEquals(null, ds.validate(good, true));

        int before = OrderStore.records.size();
        DSResponse resp = new DSRequest("orders", "add").setValues(bad).execute();
        // -4 is the status of an add that fails validation; the unchanged store size shows no
        // record was stored.
        assertEquals(-4, resp.getStatus());
        // The first element of getErrors is a map keyed by field name.
        Map errors = (Map) resp.getErrors().get(0);
        assertTrue(errors.containsKey("customer") && errors.containsKey("quantity"));
        assertEquals(before, OrderStore.records.size());
    }
}
