/*
 * Runs SQL DataSources defined in the sql test resources folder against the "h2" database. The
 * tests cover CRUD with generated keys, simple and advanced criteria with sorting and row ranges,
 * and bound parameters. They also cover direct statements through SQLDriver and creating a table
 * from a definition. The run helper fails the test on any status other than 0 and puts the
 * response data in the message.
 */
package com.belvenix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.util.DataTools;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SQL DataSources from .ds.xml definitions on the H2 database (SQL Server mode) of server.properties. */
class SQLDataSourceTest {

    private static Object projectDataSources;

    @BeforeAll
    static void definitions() throws Exception {
        // Keeps the replaced value so that restore can put it back after all tests.
        projectDataSources = Config.getGlobal().put("project.datasources", new File("src/test/resources/sql").getAbsolutePath());
        Connection conn = SQLConnectionManager.getConnection("h2");
        try (Statement s = conn.createStatement()) {
            s.execute("DROP TABLE IF EXISTS sqlItems");
            // The table is rebuilt so the generated ids and row counts below start from an empty
            // table.
            s.execute("CREATE TABLE sqlItems (id INT IDENTITY PRIMARY KEY, name VARCHAR(50), qty INT)");
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    @AfterAll
    static void restore() {
        Config.getGlobal().put("project.datasources", projectDataSources);
    }

    private static DSResponse run(String ds, String op, Map criteria, Map values) throws Exception {
        DSRequest req = new DSRequest(ds, op);
        if (criteria != null) req.setCriteria(criteria);
        if (values != null) req.setValues(values);
        DSResponse resp = req.execute();
        // The message carries the DataSource, the operation and the response data, so a failure
        // shows the server's error.
        assertEquals(0, resp.getStatus(), ds + "." + op + ": " + resp.getData());
        return resp;
    }

    private static List<Object> names(DSResponse resp) {
        List<Object> names = new ArrayList<Object>();
        // Each row is a map; only its "name" value is collected, in row order.
        for (Object r : resp.getDataList()) names.add(((Map) r).get("name"));
        return names;
    }

    @Test
    void crudOnATable() throws Exception {
        String[] fruit = {"apple", "pear", "plum", "cherry", "fig"};
        List<Object> ids = new ArrayList<Object>();
        for (int i = 0; i < fruit.length; i++) {
            // Quantities are i + 1, which gives apple 1, pear 2, plum 3, cherry 4 and fig 5.
            Map added = run("sqlItems", "add", null, DataTools.buildMap("name", fruit[i], "qty", i + 1)).getDataMap();
            assertEquals(fruit[i], added.get("name"));
            assertNotNull(added.get("id"), "generated key returned");
            ids.add(added.get("id"));
        }
        // The first two generated keys must be consecutive, for example 1 and 2.
        assertEquals(ids.get(0).toString(), Integer.toString(Integer.parseInt(ids.get(1).toString()) - 1));

        // criteria, sort and a row range: the second and third of the four with qty > 1 by name
        DSRequest fetch = new DSRequest("sqlItems", "fetch");
        // qty > 1 matches pear, plum, cherry and fig. Sorted by name these are cherry, fig, pear
        // and plum, and rows 1 up to 3 (end exclusive) give fig and pear.
        fetch.setCriteria(DataTools.buildMap("_constructor", "AdvancedCriteria", "operator", "greaterThan",
                "fieldName", "qty", "value", 1));
        fetch.setSortBy("name");
        fetch.setStartRow(1);
        fetch.setEndRow(3);
        DSResponse page = fetch.execute();
        assertEquals(List.of("fig", "pear"), names(page));
        assertEquals(4, page.getTotalRows());
        assertEquals(1, page.getStartRow());
        assertEquals(3, page.getEndRow());

        // The criteria select the pear row by id; the response map holds the updated values.
        Map pear = run("sqlItems", "update", DataTools.buildMap("id", ids.get(1)),
                DataTools.buildMap("id", ids.get(1), "name", "pear's", "qty", 20)).getDataMap();
        assertEquals("pear's", pear.get("name"));
        assertEquals(20, ((Number) pear.get("qty")).intValue());

        // Removes plum (ids.get(2)), which reports one affected row.
        DSResponse removed = run("sqlItems", "remove", DataTools.buildMap("id", ids.get(2)), null);
        assertEquals(1, removed.getAffectedRows());

        // (name starts with "p" or name contains "err") and qty between 2 and 25, values bound
        List and = new ArrayList();
        and.add(DataTools.buildMap("operator", "or", "criteria", List.of(
                DataTools.buildMap("fieldName", "name", "operator", "startsWith", "value", "p"),
                DataTools.buildMap("fieldName", "name", "operator", "iContains", "value", "ERR"))));
        // The remaining rows are apple 1, pear's 20, cherry 4 and fig 5. "startsWith p" matches
        // pear's, and the case-insensitive "ERR" matches cherry; both have qty between 2 and 25.
        and.add(DataTools.buildMap("fieldName", "qty", "operator", "between", "start", 2, "end", 25));
        DSRequest advanced = new DSRequest("sqlItems", "fetch");
        advanced.setCriteria(DataTools.buildMap("_constructor", "AdvancedCriteria", "operator", "and", "criteria", and));
        // The leading minus sorts descending, so pear's (20) comes before cherry (4).
        advanced.setSortBy("-qty");
        DSResponse found = advanced.execute();
        assertEquals(List.of("pear's", "cherry"), names(found));
        Map params = advanced.getSQLParams();
        // The values must appear as bound parameters, with the pattern wildcards added, not
        // inlined in the SQL; the expected '%err%' shows that the iContains value is lower-cased.
        assertTrue(params != null && params.values().containsAll(List.of("p%", "%err%", 2, 25)), "bound: " + params);
    }

    @Test
    void runsStatementsThroughTheStaticUpdate() throws Exception {
        SQLDriver.update("DROP TABLE IF EXISTS sqlCounts", "h2", null);
        SQLDriver.update("CREATE TABLE sqlCounts (n INT)", "h2", null);
        // update returns the affected-row count, which is 1 for a single-row insert.
        assertEquals(1, SQLDriver.update("INSERT INTO sqlCounts VALUES (7)", "h2", null));
        // getScalarResult returns the first column of the first row as an Object, read here as a
        // Number.
        assertEquals(7, ((Number) SQLDriver.getScalarResult("SELECT n FROM sqlCounts", "h2", null)).intValue());
    }

    @Test
    void createsTheTableOfADefinitionThenAddsAndFetches() throws Exception {
        SQLDataSource notes = (SQLDataSource) DataSourceManager.get("sqlNotes");
        // An empty column list shows that the sqlNotes table does not exist yet.
        assertTrue(notes.getTableColumns().isEmpty());
        SQLTableCreator.createTable(notes, false);
        List<String> columns = new ArrayList<String>();
        // H2 returns upper-case column names, so they are lower-cased before being compared in the
        // definition's field order.
        for (String c : notes.getTableColumns()) columns.add(c.toLowerCase());
        assertEquals(List.of("noteid", "title", "body", "weight", "written"), columns);

        Map added = run("sqlNotes", "add", null, DataTools.buildMap("title", "first", "body", "it's here",
                "weight", 2.5, "written", java.sql.Date.valueOf("2026-12-12"))).getDataMap();
        // noteId is the generated key, and it is returned in the add response.
        assertNotNull(added.get("noteId"));
        Map fetched = run("sqlNotes", "fetch", DataTools.buildMap("noteId", added.get("noteId")), null).getDataMap();
        assertEquals("it's here", fetched.get("body"));
        assertEquals(2.5, ((Number) fetched.get("weight")).doubleValue());
        // toString of the fetched SQL date gives its year-month-day form, which is compared
        // against the date value that was added.
        assertEquals("2026-12-12", fetched.get("written").toString());
    }
}
