package com.belvenix.test.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data-import test DMIs, each run as a custom operation of the dataImportTests DataSource on
 * the fixture files of the sample web root (src/test/resources/webroot).
 */
class DataImportTestsTest {

    @BeforeAll
    static void sampleWebRoot() throws Exception {
        File webRoot = new File(DataImportTestsTest.class.getResource("/webroot").toURI());
        Config.getGlobal().put("webRoot", webRoot.getPath());
        Config.getGlobal().put("project.datasources", new File(webRoot, "ds").getPath());
    }

    static DSResponse run(String dataSource, String method) throws Exception {
        DSRequest request = new DSRequest(dataSource, "custom");
        request.setOperationId(method);
        return request.execute();
    }

    @Test
    void importMethodsPass() throws Exception {
        for (String method : new String[] {"importToRowsJSON", "importToRowsCSVWithQuotedDelimiter",
                "importToRowsCSVWithMultilineValues", "importToRowsCSVDisplayMapped", "importToRowsMapDisplayMapped"}) {
            DSResponse response = run("dataImportTests", method);
            assertEquals(0, response.getStatus(), method + ": " + response.getData());
        }
    }
}
