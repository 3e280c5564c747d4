/*
 * Exercises the custom operations of the dsFiles DataSource against the sample web root. The
 * class-wide setup stores three definitions, orders, orders_1 and customers, through ordinary add
 * requests. Each test then runs custom operations through run and reads the results back with
 * fetch or getFile. The stored rows persist across both tests until putBack restores the root.
 */
package com.belvenix.tools.dmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.test.tools.SampleWebRoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DataSource-file operations as custom operations of the dsFiles fileSource DataSource (an
 * SQL table of .ds.xml definitions) of the sample web root.
 */
class CustomDataSourceOperationsTest {

    @BeforeAll
    static void definitions() throws Exception {
        SampleWebRoot.use();
        // orders points at customers through a foreign key, so the copy below can show renameMap
        // rewriting it. orders_1 is stored so that the next free suffix for orders is _2.
        add("orders", "<DataSource ID=\"orders\"><fields><field name=\"cust\" foreignKey=\"customers.id\"/></fields></DataSource>");
        add("orders_1", "<DataSource ID=\"orders_1\"/>");
        add("customers", "<DataSource ID=\"customers\"><fields><field name=\"id\" primaryKey=\"true\"/></fields></DataSource>");
    }

    @AfterAll
    static void putBack() {
        SampleWebRoot.restore();
    }

    static void add(String name, String contents) throws Exception {
        DSRequest add = new DSRequest("dsFiles", "add");
        add.setValues(Map.of("fileName", name, "fileType", "ds", "fileFormat", "xml", "fileContents", contents));
        // Status 0 means success, so setup stops at once if any definition is rejected.
        assertEquals(0, add.execute().getStatus());
    }

    static DSResponse run(String operation, Map values) throws Exception {
        DSRequest request = new DSRequest("dsFiles", "custom");
        request.setOperationId(operation);
        // Map.of gives an immutable map, so the request is handed a mutable HashMap copy of the
        // values.
        request.setValues(new HashMap(values));
        DSResponse response = request.execute();
        // The failure message carries the response data, so a rejected operation shows what the
        // server answered.
        assertEquals(0, response.getStatus(), operation + ": " + response.getData());
        return response;
    }

    static String contents(String name) throws Exception {
        List<Map> found = new DSRequest("dsFiles", "fetch").setCriteria(Map.of("fileName", name)).execute().getDataList();
        // Gives null when no row matches, which is how the rename check below sees that the old
        // name is gone.
        return found.isEmpty() ? null : (String) found.get(0).get("fileContents");
    }

    @Test
    void suggestCopyRenameAndImport() throws Exception {
        List<Map> suffixes = run("findUniqueSuffixes", Map.of("nameSet", new ArrayList<String>(List.of("orders", "customers")))).getDataList();
        Map<Object, Object> byName = new HashMap<Object, Object>();
        for (Map m : suffixes) byName.put(m.get("dsName"), m.get("suffix"));
        // orders and orders_1 exist, so orders gets _2; only customers exists of its name, so it
        // gets _1.
        assertEquals(Map.of("orders", "_2", "customers", "_1"), byName);

        // The copy rewrites its own ID to toName and, through renameMap, the foreign key from
        // customers.id to clients.id.
        run("copyDataSource", Map.of("fromName", "orders", "toName", "orders_2", "renameMap", Map.of("customers", "clients")));
        assertEquals("<DataSource ID=\"orders_2\"><fields><field name=\"cust\" foreignKey=\"clients.id\"/></fields></DataSource>",
                     contents("orders_2"));

        // With an empty renameMap the rename still moves the row: customers no longer fetches, and
        // clients starts with its new ID.
        run("renameDataSource", Map.of("fromName", "customers", "toName", "clients", "renameMap", Map.of()));
        assertEquals(null, contents("customers"));
        assertTrue(contents("clients").startsWith("<DataSource ID=\"clients\">"));

        // supplyItem is not stored by this class; its definition is imported under the name stock,
        // with its supplyCategory foreign key renamed.
        run("importDataSourceWithRename", Map.of("baseName", "supplyItem", "importAsName", "stock",
                                                  "renameMap", Map.of("supplyCategory", "stockCategory")));
        String imported = contents("stock");
        assertTrue(imported.contains("ID=\"stock\"") && imported.contains("foreignKey=\"stockCategory.categoryName\""), imported);
    }

    @Test
    void aCopyIsFoundUnderANameLookedUpBefore() throws Exception {
        add("parts", "<DataSource ID=\"parts\"/>");
        // parts_1 is looked up while it does not exist yet, so the later getFile checks that this
        // earlier miss does not hide the copy.
        getFile("parts_1");
        run("copyDataSource", Map.of("fromName", "parts", "toName", "parts_1", "renameMap", Map.of()));
        assertEquals("<DataSource ID=\"parts_1\"/>", getFile("parts_1").getDataMap().get("fileContents"));
    }

    static DSResponse getFile(String name) throws Exception {
        DSRequest getFile = new DSRequest("dsFiles", "getFile");
        // getFile is given the type and format along with the name, as the add requests store
        // them.
        getFile.setValues(new HashMap(Map.of("fileName", name, "fileType", "ds", "fileFormat", "xml")));
        return getFile.execute();
    }
}
