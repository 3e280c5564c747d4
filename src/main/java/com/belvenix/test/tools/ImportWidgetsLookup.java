package com.belvenix.test.tools;

import java.util.List;
import java.util.Map;

/**
 * The lookUpID operation of the import_widgets2 DataSource, which its color field names as
 * batchUploadOperationId: every color looks up to the id -1 (DataImportTests'
 * importToRowsCSVDisplayMapped2 expects that).
 */
public class ImportWidgetsLookup {

    public List<Map<String, Object>> lookUpID() {
        // One immutable row, the same on every call; the method takes no input.
        return List.of(Map.of("color", -1));
    }
}
