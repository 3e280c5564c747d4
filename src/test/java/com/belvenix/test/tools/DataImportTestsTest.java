package com.belvenix.test.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The import and batch-upload test DMIs, each run as a custom operation of a DataSource whose
 * serverObject they are, on the fixture files and DataSources of the sample web root
 * (src/main/webapp), over the H2 database of the settings.
 */
class DataImportTestsTest {

    @AfterAll
    static void putBack() {
        SampleWebRoot.restore();
    }

    @BeforeAll
    static void sampleWebRoot() throws Exception {
        // their tables (tasks, tasks2, batchUploadCity) are made when the database opens
        SampleWebRoot.use();
    }

    /**
     * The operation id names the DMI method run as the custom operation.
     */
    static DSResponse run(String dataSource, String method) throws Exception {
        DSRequest request = new DSRequest(dataSource, "custom");
        request.setOperationId(method);
        return request.execute();
    }

    @Test
    void importAndUploadChecksPass() throws Exception {
        // Each method checks its own results and returns status 0 only if every expectation holds.
        for (String method : new String[] {"importToDataSourceCSV", "checkSQLImportImportDataFromXMLData",
                "importToRowsJSON", "importToRowsCSVWithQuotedDelimiter", "importToRowsCSVWithMultilineValues",
                "importToRowsMapDisplayMapped", "importToRowsCSVDisplayMapped2"}) {
            DSResponse response = run("dataImportTests", method);
            assertEquals(0, response.getStatus(), method + ": " + response.getData());
        }
        DSResponse upload = run("batchUploadTests", "uploadCSV");
        assertEquals(0, upload.getStatus(), "uploadCSV: " + upload.getData());
    }

    @Test
    void aFailedExpectationIsStatusMinusOneWithItsMessage(@TempDir Path webRoot) throws Exception {
        // a widgets file of one row where ten are expected
        Path dir = Files.createDirectories(webRoot.resolve("isomorphic/QA/DataImport"));
        // A header and one data row, where the method expects ten records.
        Files.writeString(dir.resolve("import_widgets.csv"), "Code,Description,Price,Color,Size\nW0,Round widget,12.50,Red,S\n");
        // Only the widgets file exists under the temporary web root, so the method reads this one.
        Object sample = Config.getGlobal().get("webRoot");
        Config.getGlobal().put("webRoot", webRoot.toString());
        try {
            DSResponse response = run("dataImportTests", "importToRowsCSVDisplayMapped2");
            // A failed expectation comes back as status -1 with its message as data.
            assertEquals(-1, response.getStatus());
            assertEquals("Expected 10 records, there are actually 1", response.getData());
        } finally {
            Config.getGlobal().put("webRoot", sample);
        }
    }
}
