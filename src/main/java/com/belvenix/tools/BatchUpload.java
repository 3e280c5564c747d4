package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.util.DataTools;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Batch upload: reads a CSV file of records for a DataSource and validates them before they are
 * saved, reporting the errors row by row. Besides the DataSource's own validation, an
 * <code>isUnique</code> validator of a field (with its <code>criteriaFields</code>) is checked
 * both among the uploaded rows and against the stored records.
 */
public class BatchUpload extends Base {

    /**
     * Validates the upload the request's values name: "dsName" and "fileName" (with
     * <code>fileOnServer</code>, a path under the webRoot). The response data is a Map of
     * "gridRows" (the records read) and "errors": per row with errors, "rowNum" and "errors" (field
     * name to the list of its messages).
     */
    public static DSResponse internalBatchUpload(DSRequest dsRequest, boolean fileOnServer) throws Exception {
        Map values = dsRequest.getValues();
        String dsName = (String) values.get("dsName");
        String fileName = (String) values.get("fileName");
        if (!fileOnServer) throw new Exception("Only files on the server can be uploaded here");
        String path = config.getPath("webRoot") + fileName;
        File root = new File(config.getPath("webRoot")).getCanonicalFile();
        // Both sides are canonicalized so that "..", "." and symlinks are resolved first; a
        // fileName like "../x.csv" that lands outside webRoot is rejected before the file is
        // opened.
        if (!new File(path).getCanonicalFile().toPath().startsWith(root.toPath())) {
            throw new Exception("The file must be under the webRoot");
        }

        DataImport dataImport = new DataImport();
        List rows;
        try (Reader in = new FileReader(path)) {
            rows = dataImport.importAndValidateDSRows(in, dsName, DataImport.ImportFormat.CSV, ",");
        }
        // Rows appear in the order of their first error, import errors before uniqueness errors,
        // not sorted by row number.
        Map<Integer, Map<String, List>> rowErrors = new LinkedHashMap<Integer, Map<String, List>>();
        for (Object o : dataImport.getValidationErrors()) {
            Map error = (Map) o;
            Map fields = (Map) error.get("errors");
            for (Object field : fields.keySet()) {
                for (Object message : DataTools.makeListIfSingle(fields.get(field))) {
                    addError(rowErrors, ((Number) error.get("rowNum")).intValue(), field.toString(), message.toString());
                }
            }
        }
        DataSource ds = DataSourceManager.getDataSource(dsName, null);
        try {
            checkUnique(ds, rows, rowErrors);
        } finally {
            // The DataSource is freed even when a fetch throws.
            DataSourceManager.freeDataSource(ds);
        }

        List errors = new ArrayList();
        for (Map.Entry<Integer, Map<String, List>> entry : rowErrors.entrySet()) {
            Map error = new HashMap();
            error.put("rowNum", entry.getKey());
            error.put("errors", entry.getValue());
            errors.add(error);
        }
        Map data = new LinkedHashMap();
        data.put("gridRows", rows);
        data.put("errors", errors);
        DSResponse response = new DSResponse();
        response.setData(data);
        return response;
    }

    // the isUnique validators: every row whose value (with its criteriaFields' values) appears in
    // another row, or in a stored record, gets the validator's message
    private static void checkUnique(DataSource ds, List rows, Map<Integer, Map<String, List>> rowErrors) throws Exception {
        for (DSField field : ds.getFields()) {
            Object validators = field.get("validators");
            if (validators == null) continue;
            for (Object v : DataTools.makeListIfSingle(validators)) {
                Map validator = (Map) v;
                if (!"isUnique".equals(validator.get("type"))) continue;
                String message = validator.get("errorMessage") != null
                        ? validator.get("errorMessage").toString() : "Value must be unique";
                List<String> keyFields = new ArrayList<String>();
                keyFields.add(field.getName());
                Object criteriaFields = validator.get("criteriaFields");
                // criteriaFields may be a List or a comma-separated string such as "a,b", which
                // gives the key fields a and b.
                if (criteriaFields instanceof List) keyFields.addAll((List) criteriaFields);
                else if (criteriaFields != null) keyFields.addAll(DataTools.commaSeparatedStringToList(criteriaFields.toString()));

                Map<Map, List<Integer>> rowsByKey = new HashMap<Map, List<Integer>>();
                for (int i = 0; i < rows.size(); i++) {
                    Map row = (Map) rows.get(i);
                    // A row with no value for the field is never checked for uniqueness. A null
                    // criteria value still counts as part of the key.
                    if (row.get(field.getName()) == null) continue;
                    Map key = new HashMap();
                    for (String name : keyFields) key.put(name, row.get(name) == null ? null : row.get(name).toString());
                    rowsByKey.computeIfAbsent(key, k -> new ArrayList<Integer>()).add(i);
                }
                for (Map.Entry<Map, List<Integer>> entry : rowsByKey.entrySet()) {
                    // A key shared by two or more uploaded rows is a clash without asking the
                    // store. Only a key held by a single row costs one fetch.
                    boolean clash = entry.getValue().size() > 1;
                    if (!clash) {
                        Map row = (Map) rows.get(entry.getValue().get(0));
                        Map criteria = new HashMap();
                        for (String name : keyFields) criteria.put(name, row.get(name));
                        // The fetch uses the raw row values, while grouping compared their
                        // strings. So 5 and "5" group together, but the store sees the original
                        // types.
                        clash = !ds.fetch(criteria).isEmpty();
                    }
                    if (clash) {
                        // Every row sharing the key is flagged, the first occurrence included, not
                        // just the later ones.
                        for (int rowNum : entry.getValue()) addError(rowErrors, rowNum, field.getName(), message);
                    }
                }
            }
        }
    }

    private static void addError(Map<Integer, Map<String, List>> rowErrors, int rowNum, String field, String message) {
        List messages = rowErrors.computeIfAbsent(rowNum, k -> new HashMap<String, List>())
                                 .computeIfAbsent(field, k -> new ArrayList());
        // The same message is kept once per field and row, even if the import also reported it.
        if (!messages.contains(message)) messages.add(message);
    }
}
