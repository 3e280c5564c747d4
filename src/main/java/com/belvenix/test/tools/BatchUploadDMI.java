/*
 * Uploads a fixed CSV file into the batchUploadCity data source and checks that the validation
 * errors in the result match four expected ones. uploadCSV sets the request values, calls
 * BatchUpload.internalBatchUpload, then looks up each entry of expectedErrorList in the response's
 * "errors" list. Any mismatch or exception yields status -1 with a message as data.
 */
package com.belvenix.test.tools;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.tools.BatchUpload;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatchUploadDMI {
    private static Logger log = new Logger(BatchUploadDMI.class);
    /**
     * Each entry pairs a zero-based rowNum with a map from field name to a list of messages. Rows
     * 0 and 1 expect a PK error on id, and rows 4 and 5 expect a city error on name. List.contains
     * compares by map equality, so returned entries must match these exactly.
     */
    private List<Map> expectedErrorList = new ArrayList<Map>() {{
        final Map pkError1 = new HashMap() {{
            put("rowNum", 0);
            put("errors", new HashMap() {{
                    put("id", DataTools.makeListIfSingle("PK must be unique"));
                }});
        }};
        final Map pkError2 = new HashMap() {{
            put("rowNum", 1);
            put("errors", new HashMap() {{
                put("id", DataTools.makeListIfSingle("PK must be unique"));
            }});
        }};
        final Map cityError1 = new HashMap() {{
            put("rowNum", 4);
            put("errors", new HashMap() {{
                put("name", DataTools.makeListIfSingle("City in country must be unique"));
            }});
        }};
        final Map cityError2 = new HashMap() {{
            put("rowNum", 5);
            put("errors", new HashMap() {{
                put("name", DataTools.makeListIfSingle("City in country must be unique"));
            }});
        }};
        add(pkError1);
        add(pkError2);
        add(cityError1);
        add(cityError2);
    }};

    public DSResponse uploadCSV(DSRequest dsRequest) {
        DSResponse dsResponse = new DSResponse();
        String error = null;
        try {
            Map values = new HashMap();
            values.put("dsName", "batchUploadCity");
            values.put("fileName", "/isomorphic/QA/BatchUploader/cities.csv");
            // Replaces any values the caller's request already carried.
            dsRequest.setValues(values);
            DSResponse uploadResponse = BatchUpload.internalBatchUpload(dsRequest, true);
            Map data = uploadResponse.getDataMap();
            if (data == null) {
                error = "BatchUpload did not return any data";
            } else {
                Object errorListObj = data.get("errors");
                if (errorListObj == null || !(errorListObj instanceof List)) {
                    error = "BatchUpload did not return any validation errors";
                } else {
                    List errorList = (List) errorListObj;
                    // With the contains loop below, only a list of at most four entries that holds
                    // all four expected entries passes.
                    if (errorList.size() > 4) {
                        error = "BatchUpload returned too many validation errors";
                    } else {
                        for (Map expectedError : expectedErrorList) {
                            if (!errorList.contains(expectedError)) {
                                Map errFields = (Map) expectedError.get("errors");
                                Set keys = errFields.keySet();
                                // Only the first missing entry is reported, with the first key of
                                // its errors map, e.g. field 'name' at row 4.
                                error = "BatchUpload return some erros, but expected error for field '" + keys.iterator().next() + "' at row " + expectedError.get("rowNum") + " is missing";
                                break;
                            }
                        }
                    }
                }
            }
            // A null error means every check passed, and the response keeps the status it was
            // constructed with.
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        }
        return dsResponse;
    }
}
