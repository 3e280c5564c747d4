package com.belvenix.test.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.tools.SQLImport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The import and batch-upload test DMIs, each run as a custom operation of a DataSource whose
 * serverObject they are, on the fixture files and DataSources of the sample web root
 * (src/test/resources/webroot), over the H2 database of the settings.
 */
class DataImportTestsTest {

    static final Map<String, Object> saved = new HashMap<String, Object>();

    /** Points the settings at the sample web root and its DataSources; put back after. */
    static void useSampleWebRoot() throws Exception {
        File webRoot = new File(DataImportTestsTest.class.getResource("/webroot").toURI());
        Map<String, Object> settings = Map.of("webRoot", webRoot.getPath(),
                "project.datasources", new File(webRoot, "ds").getPath(), "sql.defaultDatabase", "h2");
        for (String key : settings.keySet()) saved.put(key, Config.getGlobal().get(key));
        Config.getGlobal().putAll(settings);
    }

    static void restoreSettings() {
        for (Map.Entry<String, Object> entry : saved.entrySet()) {
            if (entry.getValue() == null) Config.getGlobal().remove(entry.getKey());
            else Config.getGlobal().put(entry.getKey(), entry.getValue());
        }
    }

    @AfterAll
    static void putBack() {
        restoreSettings();
    }

    @BeforeAll
    static void sampleWebRoot() throws Exception {
        useSampleWebRoot();
        SQLImport.ImportOptions replaceSchemaOnly = new SQLImport.ImportOptions(true, true, true);
        for (String ds : new String[] {"tasks", "tasks2", "batchUploadCity"}) {
            assertTrue(SQLImport.processDataSource(ds, null, null, replaceSchemaOnly), ds);
        }
    }

    static DSResponse run(String dataSource, String method) throws Exception {
        DSRequest request = new DSRequest(dataSource, "custom");
        request.setOperationId(method);
        return request.execute();
    }

    @Test
    void importAndUploadChecksPass() throws Exception {
        for (String method : new String[] {"importToDataSourceCSV", "checkSQLImportImportDataFromXMLData",
                "importToRowsJSON", "importToRowsCSVWithQuotedDelimiter", "importToRowsCSVWithMultilineValues",
                "importToRowsMapDisplayMapped"}) {
            DSResponse response = run("dataImportTests", method);
            assertEquals(0, response.getStatus(), method + ": " + response.getData());
        }
        DSResponse upload = run("batchUploadTests", "uploadCSV");
        assertEquals(0, upload.getStatus(), "uploadCSV: " + upload.getData());
    }

    @Test
    void aFailedExpectationIsStatusMinusOneWithItsMessage() throws Exception {
        // the Hibernate DataSource this method names is not defined here
        DSResponse response = run("dataImportTests", "importToDataSourceJSON");
        assertEquals(-1, response.getStatus());
        assertTrue(String.valueOf(response.getData()).contains("supplyItemHB"), String.valueOf(response.getData()));
    }
}
