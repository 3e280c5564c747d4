/*
 * Drives the admin console's static calls against the sample web root's settings and DataSources.
 * The calls cover listing the defined databases with their status and testing good and failing
 * connection forms. They also cover saving a database form to a temporary persist file and
 * importing a DataSource, whose rows are then counted. The last call starts a snapshot, which
 * fails for the SQL Server dialect. After each test the persist-file key is removed and the sample
 * settings are put back.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.test.tools.SampleWebRoot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin console's calls over the H2 database of the settings and the sample web root's
 * DataSources; saved settings go to a file of the test's own (config.persistFile).
 */
public class AdminConsoleTest {

    @AfterEach
    void putBack() {
        Config.getGlobal().remove(Config.PERSIST_FILE_KEY);
        SampleWebRoot.restore();
    }

    /**
     * Builds a connection form the way the console submits it, with keys separated by underscores.
     * The "sqlInput_notSaved" entry lets the save check show that such fields are left out of the
     * file.
     */
    public static Map<String, Object> h2(String url) {
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("database_type", "sqlserver");
        form.put("interface_type", "driverManager");
        form.put("driver", "org.h2.Driver");
        form.put("driver_url", url);
        form.put("driver_user", "sa");
        form.put("sqlInput_notSaved", "x");
        return form;
    }

    static int count(String ds) throws Exception {
        // Counts every row a plain fetch returns for the DataSource.
        return new DSRequest(ds, "fetch").execute().getDataList().size();
    }

    @Test
    void listTestSaveImportAndSnapshot(@TempDir Path dir) throws Exception {
        SampleWebRoot.use();
        File saved = dir.resolve("server.properties").toFile();
        // Saved settings go to the temp directory, so nothing persistent is written.
        Config.getGlobal().put(Config.PERSIST_FILE_KEY, saved.getPath());

        List<Map> dbs = AdminConsole.getDefinedDatabases(true);
        // Fails with NoSuchElementException if "h2" is missing from the list.
        Map h2 = dbs.stream().filter(db -> "h2".equals(db.get("dbName"))).findFirst().get();
        assertEquals("OK", h2.get("dbStatus"));
        // h2 is the default because SampleWebRoot sets sql.defaultDatabase to it.
        assertEquals(Boolean.TRUE, h2.get("isDefault"));

        assertEquals("Database 'good' is OK.", AdminConsole.testDB("good", h2("jdbc:h2:mem:good;MODE=MSSQLServer")).getData());
        // IFEXISTS=TRUE stops H2 from creating a missing database, so the connection attempt
        // fails.
        RPCResponse bad = AdminConsole.testDB("bad", h2("jdbc:h2:" + dir + "/missing;IFEXISTS=TRUE"));
        assertEquals(-1, bad.getStatus());
        assertTrue(bad.getData().toString().startsWith("Failure: Unable to connect."), bad.getData().toString());

        Map<String, Object> form = h2("jdbc:h2:mem:saved;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        form.put("dbName", "saved");
        AdminConsole.saveDBConfig(form);
        String text = Files.readString(saved.toPath());
        // Form keys with underscores are saved as dotted keys under "sql.<dbName>.", for example
        // driver_url becomes sql.saved.driver.url, one "key: value" per line.
        assertTrue(text.contains("sql.saved.driver.url: jdbc:h2:mem:saved;MODE=MSSQLServer;DB_CLOSE_DELAY=-1\n"), text);
        assertTrue(text.contains("sql.saved.interface.type: driverManager\n"), text);
        assertFalse(text.contains("sqlInput"), text);
        // Saving also puts the settings into the live global configuration.
        assertEquals("driverManager", Config.getGlobal().get("sql.saved.interface.type"));

        List<String> dsList = new ArrayList<String>(List.of("adminSample"));
        RPCResponse imported = AdminConsole.importDataSources(dsList, true, true);
        assertEquals("DataSources imported: [adminSample]", imported.getData());
        // Two rows in the imported DataSource show that the import brought its data along.
        assertEquals(2, count("adminSample"));

        // snapshots go to the database's dialect, and the SQL Server one has none
        Exception snapshot = assertThrows(Exception.class,
                () -> AdminConsole.testStart("admin-test", new ArrayList<String>(List.of("default")), null));
        // The message names the SQL Server driver class, which is the implementer chosen for this
        // database's type.
        assertEquals("not currently supported by com.belvenix.sql.SQLServerDriver", snapshot.getMessage());
    }
}
