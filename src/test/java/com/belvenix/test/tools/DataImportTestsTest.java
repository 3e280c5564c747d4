package com.belvenix.test.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.tools.SQLImport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
        SampleWebRoot.use();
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
        // the second widgets DataSource this method names is not defined
        DSResponse response = run("dataImportTests", "importToRowsCSVDisplayMapped2");
        assertEquals(-1, response.getStatus());
        assertTrue(String.valueOf(response.getData()).contains("import_widgets2"), String.valueOf(response.getData()));
    }
}
