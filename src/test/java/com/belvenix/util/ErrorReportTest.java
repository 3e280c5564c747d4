/*
 * Checks ErrorReport: messages collected per field on a record's report, the implied form built
 * for the client, and errors without a field filed under the report's DataSource id.
 */
package com.belvenix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ErrorReportTest {

    @Test
    void reportsGoToTheClientInImpliedForm() {
        // as a validation context collects them: one report per record
        ErrorReport record = new ErrorReport();
        record.addError("name", new ErrorMessage("Field is required"));
        record.addError("age", new ErrorMessage("Must be a whole number"));
        record.addError("age", new ErrorMessage(ErrorMessage.Severity.WARN, "Must be at least 18"));

        // In the implied form a field with one message maps to its string and a field with several
        // maps to a list of strings, whatever their severities.
        ErrorReport implied = ErrorReport.toImpliedForm(Map.of("0", record));

        assertEquals(Map.of("name", "Field is required",
                            "age", List.of("Must be a whole number", "Must be at least 18")), implied);
        // the implied form can still be read message by message
        assertEquals("Must be at least 18", implied.getErrors("age").get(1).getErrorString());
        // A message made without a severity is an ERROR.
        assertEquals(ErrorMessage.Severity.ERROR, record.getErrors("name").get(0).getSeverity());
    }

    @Test
    void errorsWithoutAFieldAreFiledUnderTheDataSourceId() {
        ErrorReport report = new ErrorReport("orders");
        // With no field name, the error is filed under the id given to the constructor.
        report.addError(new ErrorMessage(ErrorMessage.Severity.INFO, "No live DataSource"));
        assertEquals(List.of("orders"), List.copyOf(report.keySet()));
        assertEquals(ErrorMessage.Severity.INFO, report.getErrors("orders").get(0).getSeverity());
    }
}
