package com.belvenix.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The errors found in one record or DataSource: a map from field name (or the DataSource ID,
 * for errors about the whole DataSource) to the List of {@link ErrorMessage}s for it.
 * <p>
 * {@link #toImpliedForm} gives the form sent to the client: each field's errors as its one
 * message string, or a List of strings when there are several.
 */
public class ErrorReport extends LinkedHashMap<String, Object> {

    /**
     * This is null when the no-arg constructor is used, and addError(ErrorMessage) then files
     * under the null key.
     */
    private String dataSourceId;

    public ErrorReport() {
    }

    public ErrorReport(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    /** Files an error under the DataSource ID itself. */
    public void addError(ErrorMessage error) {
        addError(dataSourceId, error);
    }

    public void addError(String fieldName, ErrorMessage error) {
        // This expects Lists as values. A report from toImpliedForm holds bare strings for single
        // errors, so add errors only before converting.
        List errors = (List) get(fieldName);
        if (errors == null) {
            errors = new ArrayList();
            put(fieldName, errors);
        }
        errors.add(error);
    }

    /** The errors for fieldName, whatever form they are held in; an empty list when none. */
    public List<ErrorMessage> getErrors(String fieldName) {
        List<ErrorMessage> result = new ArrayList<ErrorMessage>();
        Object value = get(fieldName);
        // This accepts both stored Lists and the single values toImpliedForm leaves. Null entries
        // are skipped, and anything else becomes an ERROR message with its text.
        for (Object error : value instanceof List ? (List) value : DataTools.makeList(value)) {
            if (error instanceof ErrorMessage) result.add((ErrorMessage) error);
            else if (error != null) result.add(new ErrorMessage(error.toString()));
        }
        return result;
    }

    /**
     * The errors in the form reported to the client. errors is either one report (field to
     * messages) or a map of reports (one per record, as a ValidationContext collects them),
     * whose fields are gathered into one report. A field with one error gets its message string,
     * a field with several a List of the strings.
     */
    public static ErrorReport toImpliedForm(Map errors) {
        // The DataSource ID is kept only when the input is itself an ErrorReport.
        ErrorReport result = errors instanceof ErrorReport
                ? new ErrorReport(((ErrorReport) errors).getDataSourceId()) : new ErrorReport();
        gather(errors, result);
        for (Iterator<Map.Entry<String, Object>> i = result.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, Object> entry = i.next();
            List messages = (List) entry.getValue();
            // For example, ["Required"] becomes "Required", while two messages stay a List. An
            // empty list also stays a List.
            entry.setValue(messages.size() == 1 ? messages.get(0) : messages);
        }
        return result;
    }

    // collects the message strings of errors (and of nested reports) by field into result
    private static void gather(Map errors, ErrorReport result) {
        for (Object o : errors.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object value = entry.getValue();
            // Nested maps, including nested ErrorReports, are flattened and their outer keys
            // dropped. Two records that both fail "name" end up as one field holding both
            // messages.
            if (value instanceof Map) {
                gather((Map) value, result);
                continue;
            }
            // A null key becomes the field "null".
            String field = String.valueOf(entry.getKey());
            List messages = (List) result.get(field);
            if (messages == null) {
                messages = new ArrayList();
                result.put(field, messages);
            }
            for (Object error : DataTools.makeListIfSingle(value)) {
                if (error instanceof ErrorMessage) messages.add(((ErrorMessage) error).getErrorString());
                else if (error != null) messages.add(error.toString());
            }
        }
    }
}
