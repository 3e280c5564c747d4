/*
 * Reads and writes test result rows through the test result data source taken from the inherited
 * config. add inserts one result, with an optional screenshot. getLastBatchesTime and
 * getTestsForBatch fetch by branch, batch and, when config.canParseLog() is true, showcase.
 * addHistory rewrites the history fields of many existing rows in a single batched call. The
 * showcase, testNumber and suiteName fields are only written or filtered on when canParseLog()
 * holds.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for TestResults.
 */
public class TestResultDao extends ConfiguredBase {
    private static Logger log = new Logger(TestResultDao.class.getName());

    /**
     * Failures are logged, not rethrown, so a caller keeps going when one insert fails.
     */
    public static void add(TestResult tr) {
        DSRequest dsReq = new DSRequest(config.getTestResultDS(), "add");
        Map<String, Object> rows = new HashMap<String, Object>();
        rows.put("testFile", tr.getTestFile());
        rows.put("batchStartTime", tr.getBatchStartTime());
        rows.put("notificationCount", tr.getNotificationCount());
        rows.put("startTime", tr.getStartTime());
        rows.put("endTime", tr.getEndTime());
        rows.put("description", tr.getDescription());
        rows.put("result", tr.getResult());
        rows.put("branch", tr.getBranch());
        // Passing results store no details, messages or server logs.
        if (tr.isFailure()) {
            rows.put("details", tr.getDetails());
            rows.put("messages", tr.getMessages());
            rows.put("serverLogs", tr.getServerLogs());
        }
        if (config.canParseLog()) {
            rows.put("testNumber", tr.getTestNumber());
            rows.put("showcase", tr.getShowcase());
            rows.put("suiteName", tr.getShowcase());
        }
        try {
            InputStream stream = null; 
            // The image file on disk is streamed into the "capture" field. Its stored name is
            // derived from the test file, not from the image path. For example,
            // "tests/grid/sort.rctest.html" becomes "sort.png"; a name without the .rctest.html
            // suffix is kept whole. After this, tr.getImageFile() no longer points at the disk
            // file.
            final File imageFile = tr.getImageFile() != null ? new File(tr.getImageFile()) : null; 
            if (imageFile != null) {
                stream = new FileInputStream(imageFile);
                // strip the path and the .rctest.html suffix off of the script name and append .png
                final String imageFileNameRegEx = "(.*/)?([^/]*)\\.rctest\\.html$"; 
                tr.setImageFile(tr.getTestFile().replaceAll(imageFileNameRegEx, "$2.png"));
                rows.put("capture_filename", tr.getImageFile());
                rows.put("capture_filesize", tr.getImageSize());
                rows.put("capture", stream);
            }

            dsReq.setValues(rows);
            dsReq.forceInvalidateCache(true);  
            dsReq.execute();

            // The stream is closed and the image deleted only when execute returned normally. On
            // an exception the file stays on disk.
            if (imageFile != null) { 
                stream.close();

                // the stored image file is no longer needed
                imageFile.delete();
            }
        } catch (final Exception e) { 
            log.error("encountered exception trying to add test result for test " +
                      tr.getTestFile() + " #" + tr.getTestNumber() + ": ", e);
        }
    }

    /**
     * Get all the previous batch start times for the given branch and
     * showcase.
     */
    public static List<Date> getLastBatchesTime(String showcase, String branch) throws Exception {
        DSRequest dsReq = new DSRequest(config.getTestResultDS(), "fetch");
        // The named "batchTimes" operation returns rows that each carry a batchStartTime.
        dsReq.setOperationId("batchTimes");
        Map criteria = new HashMap();
        criteria.put("branch", branch);
        if (config.canParseLog()) {
            criteria.put("showcase", showcase);
        }
        dsReq.setCriteria(criteria);
        DSResponse dsResp = dsReq.execute();
        List<?> data = (List<?>) dsResp.getDataList();
        List<Date> result = new ArrayList();
        for (Object dateRow : data) {
            Map<String, ?> row = (Map<String, ?>) dateRow;
            final Date d = (Date) row.get("batchStartTime");
            result.add(d);
        }
        // The reverse sort puts the newest batch first.
        Collections.sort(result, Collections.reverseOrder());

        return result;
    }

    /**
     * Get all the test results for the given batch, showcase and branch.
     */
    public static List<TestResult> getTestsForBatch(Date date, String showcase, String branch) throws Exception {
        DSRequest dsReq = new DSRequest(config.getTestResultDS(), "fetch");

        Map criteria = new HashMap();
        criteria.put("batchStartTime", date);
        criteria.put("branch", branch);
        if (config.canParseLog()) {
            criteria.put("showcase", showcase);
        }
        dsReq.setCriteria(criteria);

        List<?> data = (List<?>) dsReq.execute().getDataList();
        List<TestResult> result = new ArrayList();
        for (Object record : data) {
            // Each fetched record map is turned into a TestResult through its map constructor.
            result.add(new TestResult((Map) record));
        }

        return result;
    }

    /**
     * Each result becomes one update request, matched on batchStartTime, testFile, testNumber and
     * showcase, that sets history and lastPass. All requests are then run together by
     * SQLDataSource.executeAsBatch.
     */
    public static void addHistory(List<TestResult> results) {
        // batch up many dsReqs, then commit them together
        List<DSRequest> batch = new ArrayList<DSRequest>();

        // This return must come before results.get(0), which would throw on an empty list.
        if (results.size() == 0) return;

        final TestResult first = results.get(0);
        // The log text takes batch, branch and showcase from the first result only.
        log.info("building " + results.size() + " DSRequests with updated history for batch " + 
                 first.getBatchStartTime() + ", branch " + first.getBranch() + 
                 ", showcase " + first.getShowcase());

        for (int i = 0; i < results.size(); ++i) {
            final TestResult tr = results.get(i);
            try { 
                DSRequest dsReq = new DSRequest(config.getTestResultDS(), "update");
                Map criteria = new HashMap();
                criteria.put("batchStartTime", tr.getBatchStartTime());
                criteria.put("testFile", tr.getTestFile());
                criteria.put("testNumber", tr.getTestNumber());
                criteria.put("showcase", tr.getShowcase());
                dsReq.setCriteria(criteria);
                dsReq.setFieldValue("history", tr.getPastResults()); 
                dsReq.setFieldValue("lastPass", tr.getLastPassBatchStartTime()); 
                dsReq.forceInvalidateCache(true);

                batch.add(dsReq);
            } catch (Exception e) { 
                log.error("unable to build history DSRequest for test result " + tr.getTestKey() + ", batch " + 
                          tr.getBatchStartTime() + ", showcase " + tr.getShowcase());
            }
        }

        // When no request was built, no batch call is made.
        if (batch.size() == 0) return;

        log.info("about to commit " + batch.size() + " DSRequests with updated history for " +
                 "batch " + first.getBatchStartTime() + ", branch " + first.getBranch() + 
                 ", showcase " + first.getShowcase());

        try {
            SQLDataSource testResultDS = (SQLDataSource) (Object) batch.get(0).getDataSource();
            SQLDataSource.executeAsBatch(batch);
        } catch (final Exception e) { 
            log.error("unable to add history for batch " + first.getBatchStartTime() + 
                      ", branch " + first.getBranch() + ", showcase " + first.getShowcase(), e);
        }
    }
}
