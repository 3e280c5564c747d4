/*
 * Reads and writes per-branch records in the nightlyBuildStatus data source: getStatus fetches the
 * status for a branch, and add inserts a new record pairing a branch with an instance id.
 */
package com.belvenix.autotest;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NightlyBuildStatusDao {

    private static Logger log = new Logger(NightlyBuildStatusDao.class.getName());

    public static Integer getStatus(String branch) throws Exception {
        DSRequest dsReq = new DSRequest("nightlyBuildStatus", "fetch");
        dsReq.setCriteria("branch", branch);

        DSResponse dsResp = dsReq.execute();
        List data = dsResp.getDataList();

        // A branch with no record yields null rather than an error; when several records match,
        // only the first one's status is returned.
        if (data.size() < 1) return null;
        Map dsRec = (Map) data.get(0);
        return (Integer)dsRec.get("status");
    }

    @SuppressWarnings("unchecked")
    public static void add(String branch, String instanceId) throws Exception {
        DSRequest dsReq = new DSRequest("nightlyBuildStatus", "add");
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("branch", branch);
        dataMap.put("instanceId", instanceId);
        dsReq.setValues(dataMap);
        dsReq.execute();
    }

}
