package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Maintains one lastPassBatch row per test, keyed by branch, suiteName, testFile and testNumber,
 * holding the last pass date, last fail date and the wobbler countState.
 */
public class LastPassBatchDao extends ConfiguredBase {
    private static Logger log = new Logger(BatchRunDao.class.getName());
    public static final String LAST_PASS_FIELD = "lastPass";
    public static final String LAST_FAIL_FIELD = "lastFail";

    /**
     * Copies the stored last-pass date and countState onto matching results. Branch and showcase
     * come from the first result, so the whole list must share them; an empty list returns without
     * a fetch.
     */
    public static void fetchLastPass(List<TestResult> results) {
        if (results.size() == 0) {
            return;
        }
        TestResult aResult = results.get(0);
        log.info("Received " + results.size() + " results to fill in with last pass batches " +
            "for batch " + aResult.getBatchStartTime() + ", branch " + aResult.getBranch() + ", showcase " +
            aResult.getShowcase());

        try {
            DSRequest dsReq = new DSRequest("lastPassBatch", "fetch");
            Map criteria = new HashMap();

            criteria.put("branch", aResult.getBranch());
            criteria.put("suiteName", aResult.getShowcaseAsKey());
            dsReq.setCriteria(criteria);

            DSResponse dsResp = dsReq.execute();
            List data = dsResp.getDataList();
            // Rows are looked up as testFile + "_" + testNumber, so the map built here must be
            // keyed the same way.
            Map<String,TestResult> resultMap = TestRunner.processBatch(results);
            for (Object aData : data) {
                Map dsRec = (Map) aData;

                // get matching TestResult
                String testName = (String) dsRec.get("testFile");
                // Unboxing throws if testNumber is null. The catch below then ends the whole loop,
                // and results after that row keep no last-pass date.
                int testNumber = (Integer) dsRec.get("testNumber");
                TestResult result = resultMap.get(testName + "_" + testNumber);

                // store lastPass if present
                if (result != null) {
                    // This runs even when the row has no lastPass. The result then gets null,
                    // which overwrites any value it already held.
                    result.setLastPassBatchStartTime((Date) dsRec.get(LAST_PASS_FIELD));
                    // now set the expected state (to detect wobblers) if present
                    Integer countState = (Integer) dsRec.get("countState");
                    if (countState != null) {
                        result.setResultCountState(countState);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed. Callers get partly filled results rather than an
            // exception.
            log.error("unable to fetch last pass info for batch " + aResult.getBatchStartTime() + ", branch " +
                aResult.getBranch() + ", showcase " + aResult.getShowcase(), e);

        }
    }

    /**
     * Store last pass\fail info for all test results that is ahead of current stored info
     * @param results to store last pass\fail info info
     */
    public static void updateLastPass(List<TestResult> results) {
        // An empty list returns before any fetch, so no rows are added or updated.
        if (results.size() == 0) {
            return;
        }
        TestResult aResult = results.get(0);
        log.info("Received " + results.size() + " results to process for 'update last " +
            "passing batch' operation for batch " + aResult.getBatchStartTime() + ", branch " +
            aResult.getBranch() + ", showcase " + aResult.getShowcase());
        // holds test keys for which we found a pass/fail record
        // test results key = testFile + '_' + testNumber = result.getTestKey()
        HashSet<String> bindings = new HashSet<String>();
        // Latest pass or fail date over every stored row of this branch and suite. It decides
        // whether this batch is newer than anything already recorded.
        Date newest = null;
        // If the fetch fails, bindings stay empty and newest stays null. Every passing or failing
        // result is then sent as an add, even for tests that already have rows.
        try {
            DSRequest dsReq = new DSRequest("lastPassBatch", "fetch");
            Map criteria = new HashMap();

            criteria.put("branch", aResult.getBranch());
            criteria.put("suiteName", aResult.getShowcaseAsKey());
            dsReq.setCriteria(criteria);

            DSResponse dsResp = dsReq.execute();
            List data = dsResp.getDataList();
            for (int i = 0; i < data.size(); i++) {
                Map dsRec = (Map) data.get(i);
                String testName = (String) dsRec.get("testFile");
                int testNumber = (Integer) dsRec.get("testNumber");
                Date passDate = (Date) dsRec.get(LAST_PASS_FIELD);
                if (passDate != null && (newest == null || newest.before(passDate))) {
                    newest = passDate;
                }
                passDate = (Date) dsRec.get(LAST_FAIL_FIELD);
                if (passDate != null && (newest == null || newest.before(passDate))) {
                    newest = passDate;
                }
                bindings.add(testName + '_' + testNumber);
            }
        } catch (Exception e) {
            log.error("unable to fetch pass/fail info for batch " + aResult.getBatchStartTime() + ", branch " +
                aResult.getBranch() + ", showcase " + aResult.getShowcase(), e);

        }
        // this list will hold all needed information to update status
        List<DSRequest> batch = new ArrayList<DSRequest>();
        // if this is newest batch so far - perform comprehensive update for all results
        boolean after =  newest == null ? true : aResult.getBatchStartTime().after(newest);
        for (int i = 0; i < results.size(); i++) {
            TestResult tr = results.get(i);
            // Results that neither passed nor failed never touch the table.
            if (tr.isSuccess() || tr.isFailure()) {
                try {
                    boolean hasBinding = bindings.contains(tr.getTestKey());
                    // A test with no stored row gets a new row whatever its batch time. The date
                    // goes into lastPass or lastFail depending on the outcome.
                    if (!hasBinding) {
                        // add batch results
                        DSRequest dsReq = new DSRequest("lastPassBatch", "add");
                        Map rows = new HashMap();
                        rows.put("branch", tr.getBranch());
                        rows.put("testFile", tr.getTestFile());
                        rows.put("testNumber", tr.getTestNumber());
                        rows.put("suiteName", tr.getShowcaseAsKey());
                        // set last pass or last fail date
                        rows.put(tr.isSuccess() ? LAST_PASS_FIELD : LAST_FAIL_FIELD, tr.getBatchStartTime());
                        dsReq.setValues(rows);
                        dsReq.forceInvalidateCache(true);
                        batch.add(dsReq);
                    } else if (after) {
                        // update it
                        DSRequest dsReq = new DSRequest("lastPassBatch", "update");
                        Map criteria = new HashMap();

                        criteria.put("branch", tr.getBranch());
                        criteria.put("testFile", tr.getTestFile());
                        criteria.put("testNumber", tr.getTestNumber());
                        criteria.put("suiteName", tr.getShowcaseAsKey());
                        dsReq.setCriteria(criteria);
                        // last pass or last fail date
                        dsReq.setFieldValue(tr.isSuccess() ? LAST_PASS_FIELD : LAST_FAIL_FIELD, tr.getBatchStartTime());
                        dsReq.forceInvalidateCache(true);
                        batch.add(dsReq);
                    }
                } catch (Exception e) {
                    log.error("unable to build last pass/fail add/update DSRequest for test result " + tr.getTestKey() +
                        ", batch " + tr.getBatchStartTime() + ", showcase " + tr.getShowcase(), e);
                }
            }
        }
        // Nothing to write, so the data source is never looked up.
        if (batch.size() == 0) {
            return;
        }

        log.info("about to commit " + batch.size() + " DSRequests to update last pass/fail " +
            "info for batch " + aResult.getBatchStartTime() + ", branch " +
            aResult.getBranch() + ", showcase " + aResult.getShowcase());
        try {
            // Every queued request targets lastPassBatch, so the first request's data source runs
            // the whole batch.
            SQLDataSource testResultDS = (SQLDataSource) batch.get(0).getDataSource();
            testResultDS.executeAsBatch(batch);
        } catch (Exception e) {
            log.error("unable to update last pass/fail info for batch " + aResult.getBatchStartTime() + ", branch " +
                aResult.getBranch() + ", showcase " + aResult.getShowcase(), e);
        }
    }

      /**
     * Store count state for each test result. Used to detect wobblers.
     * A stored count of the opposite sign is moved one step toward zero; once it is zero or has the
     * same sign as the current result, it is reset to the notification count in that direction.
     *
     * @param results to process/update
     */
    public static void updateCountState(List<TestResult> results) {
        // Returns early when the list is empty; otherwise branch and suite come from the first
        // result.
        if (results.size() == 0) {
            return;
        }
        TestResult aResult = results.get(0);

        // store test results map for quick lookup
        Map<String, TestResult> map = new HashMap<String, TestResult>();
        for (int i = 0; i < results.size(); i++) {
            TestResult testResult = results.get(i);
            map.put(testResult.getTestKey(), testResult);
        }
        String branch = aResult.getBranch();
        String showcase = aResult.getShowcaseAsKey();
        List<DSRequest> batch = new ArrayList<DSRequest>();
        try {
            // load test records
            DSRequest dsReq = new DSRequest("lastPassBatch", "fetch");
            Map criteria = new HashMap();
            criteria.put("branch", branch);
            criteria.put("suiteName", showcase);
            dsReq.setCriteria(criteria);
            DSResponse dsResp = dsReq.execute();
            List data = dsResp.getDataList();
            for (Object aData : data) {
                Map dsRec = (Map) aData;
                // get matching TestResult
                String testName = (String) dsRec.get("testFile");
                int testNumber = (Integer) dsRec.get("testNumber");
                // get test results
                TestResult testResult = map.get(testName + "_" + testNumber);
                // if found test result
                if (testResult != null && (testResult.isSuccess() || testResult.isFailure())) {
                    int notificationCount = testResult.getNotificationCount();
                    // A zero notification count turns off wobbler tracking for this test, and its
                    // stored countState is left untouched.
                    if (notificationCount == 0) {
                        continue;
                    }
                    Integer countState = (Integer) dsRec.get("countState");
                    Integer countDelta = testResult.isSuccess() ? 1 : -1;
                    // sign is different - move count state one step toward zero
                    if (countState != null && countState * countDelta < 0) {
                        countState += countDelta;
                    }
                    // count state is undefined, zero or has the same sign
                    if (countState == null || countState * countDelta >= 0)  {
                        // reset count in the direction of the current result
                        countState = notificationCount * countDelta;
                    }
                    // Only existing rows are updated here. Tests with no lastPassBatch row get no
                    // countState.
                    try {
                        dsReq = new DSRequest("lastPassBatch", "update");
                        criteria = new HashMap();

                        criteria.put("branch", branch);
                        criteria.put("testFile", testName);
                        criteria.put("testNumber", testNumber);
                        criteria.put("suiteName", showcase);
                        dsReq.setCriteria(criteria);
                        // update count state
                        dsReq.setFieldValue("countState", countState);
                        dsReq.forceInvalidateCache(true);
                        batch.add(dsReq);
                    } catch (Exception e) {
                        log.error("unable to build countState update DSRequest for test result " +
                            testResult.getTestKey() + ", batch " + testResult.getBatchStartTime() +
                            ", showcase " + showcase, e);
                    }
                }
            }
        } catch (Exception e) {
            // A failed fetch leaves the batch empty, so nothing is written.
            log.error("updateCountState(): unable to complete countState update", e);
        }
        if (batch.size() == 0) {
            return;
        }

        log.info("about to commit " + batch.size() + " DSRequests to update wobbler " +
            "countState data for batch " + aResult.getBatchStartTime() + ", branch " +
            branch + ", showcase " + showcase);
        try {
            SQLDataSource testResultDS = (SQLDataSource) batch.get(0).getDataSource();
            testResultDS.executeAsBatch(batch);
        } catch (Exception e) {
            log.error("unable to update wobbler countState data for batch " + aResult.getBatchStartTime() + ", branch " +
                branch + ", showcase " + showcase, e);
        }
    }

    private static void addOldResult(Map<String,String> map, String key, boolean forceReport, Date lastPass, Date lastFail) {
        String oldResult = null;
        // Equal pass and fail dates give neither branch, so oldResult stays null and the key is
        // not added.
        if (lastPass != null && (lastFail == null || lastPass.after(lastFail))) {
            oldResult = "success";
        }
        if (lastFail != null && (lastPass == null || lastFail.after(lastPass))) {
            oldResult = "failure";
        }
        addOldResult(map, key, forceReport, oldResult);
    }

    // adds old result to the map if it is not there
    private static void addOldResult(Map<String,String> map, String key, boolean forceReport, String oldResult) {
        String binding = map.get(key);
        // The first value stored for a key wins. Callers scan batches newest first, so later,
        // older batches cannot override it.
        if (binding == null && oldResult != null) {
            if (forceReport) {
                // a predecessor batch is still running, so the old result is not final
                oldResult = "unknown";
            }
            map.put(key, oldResult);
        }
    }

    /**
     * Get last test results - scan test results for last N batches looking for test results than must be merged in
     * current results before generating report.
     * @param baselineResults baseline test results
     * @return map of old results for all missing results from current report
     */
    public static Map<String,String> getLastTestResults(List<TestResult> baselineResults) {
        Map<String,String> map = new HashMap<String, String>();
        if (baselineResults.size() == 0) {
            return map;
        }
        // if any of previous batches were not committed - next batch must include them into results
        boolean livePredecessorBatch = false;
        TestResult aResult = baselineResults.get(0);
        try {
            List<Date> batchTimes = TestResultDao.getLastBatchesTime(aResult.getShowcase(), aResult.getBranch());
            for (int i = 0; i < batchTimes.size(); i++) {
                Date currentBatchStartTime = batchTimes.get(i);
                // The batch times must be ordered newest first. Entries later than the baseline
                // batch are skipped so the scan starts at the baseline or earlier.
                if (currentBatchStartTime.after(aResult.getBatchStartTime())) {
                    // this batch is "in future" - skip it
                    continue;
                }
                // if batch was consolidated - copy/import pass/fail data for all tests in it
                if (BatchRunDao.isBatchAnalyzed(currentBatchStartTime)) {
                    try {
                        DSRequest dsReq = new DSRequest("lastPassBatch", "fetch");
                        Map criteria = new HashMap();

                        criteria.put("branch", aResult.getBranch());
                        criteria.put("suiteName", aResult.getShowcaseAsKey());
                        dsReq.setCriteria(criteria);

                        DSResponse dsResp = dsReq.execute();
                        List data = dsResp.getDataList();
                        for (Object aData : data) {
                            Map dsRec = (Map) aData;
                            String testName = (String) dsRec.get("testFile");
                            int testNumber = (Integer) dsRec.get("testNumber");
                            Date passDate = (Date) dsRec.get(LAST_PASS_FIELD);
                            Date failDate = (Date) dsRec.get(LAST_FAIL_FIELD);
                            addOldResult(map, testName + '_' + testNumber, livePredecessorBatch, passDate, failDate);
                        }
                    } catch (Exception e) {
                        log.error("can't add last pass/fail results from pass/fail table for batch " + currentBatchStartTime +
                            ", showcase " + aResult.getShowcase(), e);
                        // Leaves the scan whether or not the fetch succeeded. Older batches are
                        // never read as a fallback.
                        break;
                    }
                    // we have all tests from this showcase - stop scanning
                    break;
                } else {
                    if (!BatchRunDao.isShowcaseDone(currentBatchStartTime, aResult.getShowcase())) {
                        // Once set, this flag stays on for every older batch, so all of their
                        // results are reported as "unknown".
                        livePredecessorBatch = true;
                    }
                    try {
                        List<TestResult> oldResults = TestResultDao.getTestsForBatch(currentBatchStartTime,
                            aResult.getShowcase(), aResult.getBranch());
                        for (TestResult oldResult : oldResults) {
                            addOldResult(map, oldResult.getTestKey(), livePredecessorBatch, oldResult.getResult());
                        }
                    } catch (Exception e) {
                        log.error("can't add last pass/fail results from committed test results for batch " + currentBatchStartTime +
                            ", showcase " + aResult.getShowcase(), e);
                    }
                }
            }

        }
        catch (Exception e) {
            // Whatever was gathered before the failure is still returned.
            log.error("getLastTestResults(): unable to complete generation of the last test results", e);
            // this is not fatal error
        }
        return map;
    }
}
