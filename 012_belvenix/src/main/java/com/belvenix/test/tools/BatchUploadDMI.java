/*
 * Runs a batch upload of a fixed CSV file into a fixed DataSource and checks the reported
 * validation errors against four expected ones. uploadCSV replaces the request's values, calls
 * BatchUpload.internalBatchUpload and inspects the "errors" list in the returned data map. The
 * first failed check sets a message that is returned as failure data, and an exception is handled
 * the same way. When every check passes, no status or data is set on the response.
 */
package com.belvenix.test.tools;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.tools.BatchUpload;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Test DMI that batch-uploads a CSV file of cities and checks that the expected
  * validation errors are returned.
  */
public class BatchUploadDMI {

    private static Logger log = new Logger(BatchUploadDMI.class);

    /**
     * Each entry must equal an entry of the upload's error list, so the rowNum type, the field key
     * and the list wrapping from makeListIfSingle must all match exactly: duplicate-key errors at
     * rows 0 and 1, city-uniqueness errors at rows 4 and 5.
     */
    private List<Map> expectedErrorList = new ArrayList<Map>() {
        {
            Map pkError1 = new HashMap() {{
                put("rowNum", 0);
                put("errors", new HashMap() {{
                    put("id", DataTools.makeListIfSingle("PK must be unique"));
                }});
            }};
            Map pkError2 = new HashMap() {{
                put("rowNum", 1);
                put("errors", new HashMap() {{
                    put("id", DataTools.makeListIfSingle("PK must be unique"));
                }});
            }};

            Map cityError1 = new HashMap() {{
                put("rowNum", 4);
                put("errors", new HashMap() {{
                    put("name", DataTools.makeListIfSingle("City in country must be unique"));
                }});
            }};
            Map cityError2 = new HashMap() {{
                put("rowNum", 5);
                put("errors", new HashMap() {{
                    put("name", DataTools.makeListIfSingle("City in country must be unique"));
                }});
            }};

            add(pkError1);
            add(pkError2);
            add(cityError1);
            add(cityError2);
        }
    };
    
    public DSResponse uploadCSV(DSRequest dsRequest) {
        DSResponse dsResponse = new DSResponse();

        String error = null;
        try {
            Map values = new HashMap();
            values.put("dsName", "batchUploadCity");
            values.put("fileName", "/isomorphic/QA/BatchUploader/cities.csv");
            // The caller's values are discarded; these fixed names decide what is uploaded.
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
                    // Because the four expected maps differ by rowNum, a list of fewer than four
                    // always misses one below, so only exactly four matching entries pass.
                    if (errorList.size() > 4) {
                        error = "BatchUpload returned too many validation errors";
                    } else {
                        for (Map expectedError : expectedErrorList) {
                            if (!errorList.contains(expectedError)) {
                                // Names the single field key of the missing entry and its row,
                                // e.g. field 'name' at row 4; the loop stops at the first miss.
                                error = "BatchUpload return some erros, but expected error for field '" + 
                                        ((Map) expectedError.get("errors")).keySet().iterator().next() + 
                                        "' at row " + expectedError.get("rowNum") + " is missing";
                                break;
                            }
                        }
                    }
                }
            }

            if (error != null) {
                dsResponse.setStatus(RPCResponse.STATUS_FAILURE);
                dsResponse.setData(error);
            }

        } catch(Exception e) {
            // The exception message becomes the failure data and may be null.
            log.error(e);
            dsResponse.setStatus(RPCResponse.STATUS_FAILURE);
            dsResponse.setData(e.getMessage());
        }

        return dsResponse;
    }
}
