/*
 * Runs ReifyDataSourceValidator over the runtime, live and mock definition folders in the test
 * resources. It expects exactly one report, for "orders". Each field of that report is mapped to
 * "severity message" and compared in full, so an extra, missing or reworded difference fails the
 * test.
 */
package com.belvenix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The validator over two folders of definitions (src/test/resources/dsvalidator): live and mock
 * orders differ in every way it checks; the countries pair is identical.
 */
class ReifyDataSourceValidatorTest {

    @Test
    void reportsEachDifferenceAndNothingForAnIdenticalPair() throws Exception {
        // The resource folder is turned into a File through its URI, which works only while the
        // resources sit in a directory and not in a jar.
        File dir = new File(getClass().getResource("/dsvalidator").toURI());
        ReifyDataSourceValidator validator = new ReifyDataSourceValidator(
                new File(dir, "runtime").getPath(), new File(dir, "live").getPath());
        validator.setMockDataSourcesBasePath(new File(dir, "mock").getPath());

        List<ErrorReport> reports = validator.verify();

        // A single report means the identical countries pair produced none.
        assertEquals(1, reports.size());
        assertEquals("orders", reports.get(0).getDataSourceId());
        // If a field had several messages, put would keep only the last one, so each expected
        // field must carry exactly one message.
        Map<String, String> found = new TreeMap<String, String>();
        for (String field : reports.get(0).keySet()) {
            for (ErrorMessage msg : reports.get(0).getErrors(field)) {
                found.put(field, msg.getSeverity() + " " + msg.getErrorString());
            }
        }
        assertEquals(Map.of(
                "amount", "WARN Field in mock has different type in live, and live type 'text' is a not a sub-type of mock type 'float'.",
                "customer", "WARN Field in mock has different order (2) than live (1).",
                "notes", "WARN Field is present in mock but not live.",
                "total", "WARN Field in mock has 'viewRequiresRole' declarative security setting value ('admin') that live ('null') lacks."),
                found);
    }
}
