/*
 * Runs fetch, add, update and remove through the "employee" DataSource, with a JPA provider and
 * definitions read from the test resources. run builds one DSRequest and sets only the parts it is
 * given. where builds a single advanced criterion, and names reduces a fetch to its name values.
 * The test writes records and then checks them, so later steps depend on the rows earlier steps
 * leave behind.
 */
package com.belvenix.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JPADataSourceTest {

    static void useSampleDataSources() throws Exception {
        // The directory that holds employee.ds.xml becomes the place DataSource definitions are
        // loaded from.
        Config.getGlobal().put("project.datasources",
                Path.of(JPADataSourceTest.class.getResource("/jpa/employee.ds.xml").toURI()).getParent().toString());
    }

    /**
     * A null argument leaves that part of the request unset, so fetches pass no values and adds no
     * criteria.
     */
    static DSResponse run(String operation, Object criteria, Map values, DSTransaction tx) throws Exception {
        DSRequest request = new DSRequest("employee", operation);
        if (criteria != null) request.setCriteria(criteria);
        if (values != null) request.setValues(values);
        if (tx != null) request.setDsTransaction(tx);
        return request.execute();
    }

    /** One criterion in the advanced form. */
    static Map where(String fieldName, String operator, Object value) {
        return Map.of("_constructor", "AdvancedCriteria", "fieldName", fieldName, "operator", operator, "value", value);
    }

    static List<Object> names(Object criteria) throws Exception {
        List<Object> names = new ArrayList<Object>();
        for (Object record : run("fetch", criteria, null, null).getDataList()) names.add(((Map) record).get("name"));
        return names;
    }

    @Test
    void fetchAddUpdateRemoveAndTransactions() throws Exception {
        Config.getGlobal().put("jpa.emfProvider", EMFProviderLMT.class.getName());
        Config.getGlobal().put("jpa.persistenceUnitName", "jpaTest");
        useSampleDataSources();

        // The generated key comes back in the response data and is used later to update and remove
        // Ann.
        Object annId = run("add", null, Map.of("name", "Ann", "salary", 1200, "role", "LEAD"), null).getDataMap().get("id");
        // The salary is given as text here and is converted to the field's numeric type.
        run("add", null, Map.of("name", "Bob", "salary", "1800"), null);
        // The date arrives as text and is stored in the LocalDate field.
        run("add", null, Map.of("name", "Cid", "salary", 2500, "reviewedOn", "2024-05-01"), null);

        // simple criteria match case-insensitively; advanced criteria with and/or, sorted, paged
        assertEquals(List.of("Ann"), names(Map.of("name", "ann")));
        // a LocalDate is stored and found by a date criterion
        assertEquals(List.of("Cid"), names(where("reviewedOn", "greaterOrEqual", "2024-04-30")));
        DSRequest fetch = new DSRequest("employee", "fetch");
        fetch.setCriteria(Map.of("_constructor", "AdvancedCriteria", "operator", "or", "criteria", List.of(
                Map.of("fieldName", "salary", "operator", "greaterThan", "value", 1500),
                Map.of("fieldName", "role", "operator", "equals", "value", "LEAD"))));
        fetch.setSortBy("-salary");
        fetch.setEndRow(2);
        // The "or" matches Cid (2500), Bob (1800) and Ann (LEAD, 1200). Sorted by descending
        // salary with endRow 2, the page holds Cid and Bob while the total stays 3.
        DSResponse page = fetch.execute();
        List<Object> found = new ArrayList<Object>();
        for (Object record : page.getDataList()) found.add(((Map) record).get("name"));
        assertEquals(List.of("Cid", "Bob"), found);
        assertEquals(3, page.getTotalRows());
        // "not" matches the records that match none of its sub-criteria
        assertEquals(List.of("Bob"), names(Map.of("_constructor", "AdvancedCriteria", "operator", "not", "criteria", List.of(
                Map.of("fieldName", "salary", "operator", "lessThan", "value", 1500),
                Map.of("fieldName", "salary", "operator", "greaterThan", "value", 2000)))));

        // The response carries the updated record, and salary comes back as the Double 1300.0.
        DSResponse updated = run("update", Map.of("id", annId), Map.of("salary", 1300), null);
        assertEquals(1300.0, ((Map) updated.getData()).get("salary"));
        run("remove", Map.of("id", annId), null, null);
        assertEquals(List.of(), names(Map.of("name", "Ann")));

        // a transaction commits its requests together; one with a failed request rolls back
        DSTransaction committed = new DSTransaction();
        // The key is known inside the open transaction, so the update in the same transaction can
        // refer to it.
        Object danId = run("add", null, Map.of("name", "Dan"), committed).getDataMap().get("id");
        run("update", Map.of("id", danId), Map.of("salary", 900), committed);
        // complete commits the add and the update together. Only Dan has salary 900.
        committed.complete();
        assertEquals(List.of("Dan"), names(Map.of("salary", 900)));

        DSTransaction failed = new DSTransaction();
        run("add", null, Map.of("name", "Eve"), failed);
        // No record has id -1, so this request reports an error. That error makes complete roll
        // back the earlier add of Eve.
        assertTrue(run("update", Map.of("id", -1), Map.of("salary", 1), failed).statusIsError());
        failed.complete();
        assertEquals(List.of(), names(Map.of("name", "Eve")));
    }
}
