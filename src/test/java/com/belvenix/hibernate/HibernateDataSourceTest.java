/*
 * Runs DSRequests against "hbItem", a Hibernate DataSource defined in
 * src/test/resources/hibernate, over the Item entity and the test H2 database. The class setup
 * applies the default Hibernate configuration, then points DataSource lookup at that folder. run
 * sends one operation with optional criteria, values and transaction. names fetches with criteria,
 * sorted by name, and keeps only the names, which the assertions compare as lists.
 */
package com.belvenix.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HibernateDataSourceTest {

    @BeforeAll
    static void configure() throws Exception {
        HB6ProviderTest.configure();
        Config.getGlobal().put("project.datasources", "src/test/resources/hibernate");
    }

    static DSResponse run(String operation, Map criteria, Map values, DSTransaction transaction) throws Exception {
        DSRequest request = new DSRequest("hbItem", operation);
        if (criteria != null) request.setCriteria(criteria);
        if (values != null) request.setValues(values);
        // Operations given a DSTransaction stay uncommitted until its complete call.
        if (transaction != null) request.setDsTransaction(transaction);
        return request.execute();
    }

    static List<Object> names(Map criteria) throws Exception {
        DSRequest fetch = new DSRequest("hbItem", "fetch");
        fetch.setCriteria(criteria);
        fetch.setSortBy("name");
        List<Object> names = new ArrayList<Object>();
        for (Object record : fetch.execute().getDataList()) names.add(((Map) record).get("name"));
        return names;
    }

    @Test
    void fetchesWithCriteriaAddsUpdatesAndRemovesEntities() throws Exception {
        // madeOn is sent as text and quantity as an int; the next add sends its quantity as the
        // text "7".
        Map bolt = run("add", null, Map.of("name", "bolt", "quantity", 5, "madeOn", "2024-03-01"), null).getDataMap();
        run("add", null, Map.of("name", "nut", "quantity", "7"), null);
        // The returned record holds madeOn as a LocalDate, so the text was converted to the
        // entity's type.
        assertEquals(LocalDate.of(2024, 3, 1), bolt.get("madeOn"));

        assertEquals(List.of("bolt"), names(Map.of("name", "bolt")));
        // quantity > 4 keeps bolt (5) and nut (7); iNotContains "OL" then drops bolt, whose name
        // contains "ol" when case is ignored.
        assertEquals(List.of("nut"), names(AdvancedCriteria.decodeClientCriteria(
                "{_constructor:'AdvancedCriteria', operator:'and', criteria:[{fieldName:'quantity', operator:'greaterThan', value:4},"
                + "{fieldName:'name', operator:'iNotContains', value:'OL'}]}").getCriteriaAsMap()));

        Map updated = run("update", Map.of("id", bolt.get("id")), Map.of("id", bolt.get("id"), "quantity", 9), null).getDataMap();
        assertEquals(9, updated.get("quantity"));
        // Fields not in the update values keep their stored values.
        assertEquals("bolt", updated.get("name"));

        run("remove", Map.of("id", bolt.get("id")), null, null);
        assertEquals(List.of(), names(Map.of("id", bolt.get("id"))));
    }

    @Test
    void operationsOfOneTransactionCommitTogetherAndRollBackTogether() throws Exception {
        DSTransaction committed = new DSTransaction();
        run("add", null, Map.of("name", "washer"), committed);
        run("add", null, Map.of("name", "washer"), committed);
        // Both adds stay invisible to a fetch outside the transaction until it completes.
        assertEquals(List.of(), names(Map.of("name", "washer")));
        committed.complete();
        assertEquals(List.of("washer", "washer"), names(Map.of("name", "washer")));

        // the second add fails validation (no name), so the first is rolled back with it
        DSTransaction failed = new DSTransaction();
        run("add", null, Map.of("name", "rivet"), failed);
        assertTrue(run("add", null, Map.of("quantity", 1), failed).statusIsError());
        failed.complete();
        assertEquals(List.of(), names(Map.of("name", "rivet")));
    }
}
