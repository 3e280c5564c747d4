package com.belvenix.autotest;

import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BatchRunDao extends ConfiguredBase {

    private static Logger log = new Logger(BatchRunDao.class.getName());

    // Add a new row for a batch.
    public static void add(Date batchStartTime,
                           String user,
                           String suiteName,
                           String branch,
                           String modifiedFiles,
                           String log) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "add");
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("batchStartTime", batchStartTime);
        dataMap.put("user", user);
        dataMap.put("branch", branch);
        TestRunnerLauncher launcher = (TestRunnerLauncher) config;
        if (BuilderSpecifier.isReifyCloud(suiteName))
            dataMap.put("reifyCloudTarget", launcher.getReifyCloudTarget());
        if (launcher.canParseLog(suiteName)) {
            // Clipping to the field's length keeps the add from failing on text longer than the
            // column.
            modifiedFiles = clipTextField("modifiedFiles", modifiedFiles);
            dataMap.put("modifiedFiles", modifiedFiles);
        }
        dataMap.put("log", clipTextField("log", log));
        dsReq.setValues(dataMap);
        dsReq.execute();
    }

    // Return the start times of batches, newest first.  If advancedCriteria is
    // set it is used on its own (so it must include the branch criterion if
    // desired); otherwise all batches for the branch are included, or all
    // batches of all branches if branch is null.
    public static List<Date> getBatchTimes(String branch,
                                           AdvancedCriteria advancedCriteria) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
        if (advancedCriteria != null)
            dsReq.setAdvancedCriteria(advancedCriteria);
        else if (branch != null) {
            Map criteria = new HashMap();
            criteria.put("branch", branch);
            dsReq.setCriteria(criteria);
        } else {
            // Means get all batches by all branches, newest first.
            Criterion criterion = new NotNullCriterion("branch");
            dsReq.setAdvancedCriteria(new AdvancedCriteria(criterion));
        }
        // Only the start time is fetched, which keeps large text columns such as log out of the
        // response.
        dsReq.setOutputs(Arrays.asList(new String[]{"batchStartTime"}));
        DSResponse dsResp = dsReq.execute();
        List<?> data = dsResp.getDataList();
        List<Date> result = new ArrayList<Date>();
        for (Object dateRow : data) {
            Map<String, ?> row = (Map<String, ?>) dateRow;
            Date d = (Date) row.get("batchStartTime");
            result.add(d);
        }
        // Sorting here gives callers a newest-first order whatever order the data source returns
        // rows in.
        Collections.sort(result, Collections.reverseOrder());

        return result;
    }

    // Get the most recently-started batch of "yesterday" (prior to today).
    // The day boundaries are taken relative to Pacific time, and the end of
    // "yesterday" is shifted by the nightly build offset (in hours) from the
    // config.  A BUILD_DATE from the config replaces the actual date.
    public static Date getLastBatchFromPreviousDay(String branch) throws Exception {
        Calendar calendar = Calendar.getInstance();
        // Pin the clock to the last millisecond of the current day, so the arithmetic below starts
        // from a point just before the next midnight in the local zone.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
        String autobuildDate = config.getBuildDate();
        if (autobuildDate != null) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                dateFormat.parse(autobuildDate);
                Calendar specifiedCalendar = dateFormat.getCalendar();
                // Only year, month and day come from BUILD_DATE; the end-of-day time fields set
                // above are kept.
                calendar.set(specifiedCalendar.get(Calendar.YEAR),
                             specifiedCalendar.get(Calendar.MONTH),
                             specifiedCalendar.get(Calendar.DAY_OF_MONTH));
                log.info("Using the specified BUILD_DATE of '" + autobuildDate +
                         "' rather than actual date in getLastBatchFromPreviousDay()");
            } catch (ParseException e) {
                // On a bad BUILD_DATE the actual date set above is used instead of failing the
                // lookup.
                log.error("Could not parse specified BUILD_DATE of '" + autobuildDate +
                        "'; using the actual date " + " " + calendar + " instead", e);
            }
        }

        TimeZone pacificZone = TimeZone.getTimeZone("America/Los_Angeles");
        // The Pacific offset is taken for the current instant, not for the target day, so a
        // daylight saving change between the two shifts the window by an hour.
        long pacificUtcOffset = pacificZone.getOffset((new Date()).getTime());
        // Work with real time values rather than the Calendar object.
        long startOfToday = calendar.getTime().getTime() - 86400000L - pacificUtcOffset;
        long startOfYesterday = startOfToday - 86400000L;
        // Now extend startOfToday to the end of "yesterday".
        startOfToday = (long) (startOfToday + config.getNightlyBuildOffset() * 3600.0 * 1000.0);
        List<Date> batches = getBatchTimes(branch, null);
        // Batches are newest first, so the first one at or before the shifted end of yesterday is
        // the latest of that day, and reaching the start of yesterday means none exists.
        for (int i=0; i<batches.size(); i++) {
            long kthBatchStartTime = batches.get(i).getTime();
            if (kthBatchStartTime <= startOfYesterday) {
                // No batch started yesterday.
                return null;
            }
            if (kthBatchStartTime <= startOfToday) {
                // This batch started yesterday (prior to today).
                return batches.get(i);
            }
        }
        return null;
    }

    // Get the most recently-started batch of the branch which (a) started before
    // the specified batch and (b) passed for the specified test suite ("T" or "R"
    // in state column).  If a threshold is given, the pass ratio of the suite in
    // that batch must also be at least the threshold; if threshold is null,
    // no pass ratio check is made.
    public static Date getLatestPassingBatchStartTime(Date batchStartTime,
                                                      String suiteName,
                                                      String branch,
                                                      Double threshold) throws Exception {
        String camelSuite = TestRunner.getSuiteNameAsCamelCase(suiteName);
        List<Criterion> stateCheck = new ArrayList<Criterion>();
        stateCheck.add(new SimpleCriterion(camelSuite + "State", "contains", "T"));
        stateCheck.add(new SimpleCriterion(camelSuite + "State", "contains", "R"));
        List<Criterion> totalCheck = new ArrayList<Criterion>();
        totalCheck.add(new SimpleCriterion("branch", "equals", branch));
        totalCheck.add(new OrCriterion(stateCheck));
        // The branch is repeated in the criteria because advanced criteria replace the branch
        // filter in getBatchTimes.
        List<Date> batches = getBatchTimes(branch,
                new AdvancedCriteria(new AndCriterion(totalCheck)));
        for (int i=0; i<batches.size(); i++) {
            Date kthBatchStartTime = batches.get(i);
            // Start times equal to or later than the given batch are skipped; only strictly
            // earlier batches qualify.
            if (kthBatchStartTime.compareTo(batchStartTime) >= 0)
                continue;
            if (threshold == null) {
                return kthBatchStartTime;
            } else {
                // The pass ratio is fetched per candidate, so a high threshold can cost one lookup
                // for each passing batch.
                double kthPassRatio = BatchEvaluator.getPassRatio(kthBatchStartTime, suiteName, branch);
                if (kthPassRatio >= threshold) {
                    return kthBatchStartTime;
                }
            }
        }
        return null;
    }

    // Commits are sorted newest first; the successor precedes it in the list.
    public static Date getSuccessorBatchStartTime(Date batchStartTime,
                                                  String branch) throws Exception {
        List<Date> commits = getBatchTimes(branch, null);
        if (commits == null) return null;
        int index = commits.indexOf(batchStartTime);
        // Index 0 is the newest batch and has no successor; -1 means the batch was not found.
        if (index <= 0) return null;
        return commits.get(index-1);
    }

    // Commits are sorted newest first; the predecessor follows it in the list.
    public static Date getPredecessorBatchStartTime(Date batchStartTime,
                                                    String branch) throws Exception {
        List<Date> commits = getBatchTimes(branch, null);
        if (commits == null) return null;
        int index = commits.indexOf(batchStartTime);
        // The last entry is the oldest batch and has no predecessor.
        if (index < 0 || index+1 >= commits.size()) return null;
        return commits.get(index+1);
    }

    // Get the branch associated with a given batch.
    public static String getBranch(Date batchStartTime) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
        dsReq.setCriteria("batchStartTime", batchStartTime);
        DSResponse dsResp = dsReq.execute();
        List<?> data = dsResp.getDataList();
        // Start time acts as the batch key, so zero or several rows mean the table is
        // inconsistent.
        if (data.size() != 1)
            throw new InconsistentBatchRunTableException("not exactly one entry for batch " + batchStartTime);
        Map<String, ?> row = (Map<String, ?>) data.get(0);
        return (String) row.get("branch");
    }

    // Get the state value of a test suite for a given batch, as stored in
    // the suite's state column (null if none is recorded).
    public static String getState(Date batchStartTime, String suiteName) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
        dsReq.setCriteria("batchStartTime", batchStartTime);
        DSResponse dsResp = dsReq.execute();
        List<?> data = dsResp.getDataList();
        if (data.size() != 1)
            throw new InconsistentBatchRunTableException("not exactly one entry for batch " + batchStartTime);
        Map<String, ?> row = (Map<String, ?>) data.get(0);
        String camelSuite = TestRunner.getSuiteNameAsCamelCase(suiteName);
        return (String) row.get(camelSuite + "State");
    }

    // Sets the state of a test suite for the batch with the given start time.
    public static void setState(Date batchStartTime,
                                String suiteName,
                                String newState) throws Exception {
        String camelSuite = TestRunner.getSuiteNameAsCamelCase(suiteName);
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
        dsReq.setCriteria("batchStartTime", batchStartTime);
        dsReq.setFieldValue(camelSuite + "State", newState);  // may be null
        dsReq.execute();
    }

    // Assert correct state, or explode.
    public static void assertState(Date batchStartTime, String suiteName,
                String stateValue) throws Exception {
        String actualState = getState(batchStartTime, suiteName);
        // Null expected state requires null actual state; otherwise the strings must match
        // exactly.
        if (stateValue == null && actualState != null || stateValue != null && !stateValue.equals(actualState)) {
            throw new InconsistentBatchRunTableException("in batch " + batchStartTime + ", test suite " + suiteName +
                                                         " doesn't have state " + stateValue);
        }
    }

    // Test state values should contain "T" or "R" (any case) to indicate basic
    // success; a false return value thus indicates some kind of problem.
    protected static boolean isStateSuccess(Date batchStartTime,
                                            String suiteName) throws Exception {
        // The pattern matches a state holding T or R in either case; null state counts as not
        // successful.
        return Utils.matchRegExp("(?i)T|R", getState(batchStartTime, suiteName));
    }

    // Returns the specified property for the batch (null if not found).
    public static String getBatchProperty(Date batchStartTime, String property) {
        try {
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            DSResponse dsResp = dsReq.execute();
            List<?> data = dsResp.getDataList();
            if (data.size() != 1)
                throw new InconsistentBatchRunTableException("not exactly one " +
                        "entry for batch " + batchStartTime);
            Map<String, ?> row = (Map<String, ?>) data.get(0);
            return (String) row.get(property);
        } catch (Exception e) {
            log.error("encountered exception finding " + property +
                      " property for batch " + batchStartTime + ":", e);
            return null;
        }
    }

    // Returns whether the value for the given property is non-null.
    public static boolean getBatchPropertyAsBoolean(Date batchStartTime, String property) {
        try {
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            DSResponse dsResp = dsReq.execute();
            List<?> data = dsResp.getDataList();
            if (data.size() != 1)
                throw new InconsistentBatchRunTableException("not exactly one " +
                        "entry for batch " + batchStartTime);
            Map<String, ?> row = (Map<String, ?>) data.get(0);
            return row.get(property) != null;
        } catch (Exception e) {
            log.error("encountered exception finding " + property +
                      " property for batch " + batchStartTime + ":", e);
            return false;
        }
    }

    public static void setCurrentDateAsBatchProperty(Date batchStartTime,
                                                     String property) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
        // Multi-update is allowed so the timestamp is written even if several rows share the start
        // time.
        dsReq.setAllowMultiUpdate(true);
        dsReq.setCriteria("batchStartTime", batchStartTime);
        dsReq.setFieldValue(property, new Date());
        dsReq.execute();
    }

    public static String getAwsInstanceId(Date batchStartTime) {
        return getBatchProperty(batchStartTime, "instanceId");
    }

    public static void registerAwsInstanceId(Date batchStartTime,
                                             String instanceId) {
        String logMessage = "instance " + instanceId +
                            " with batch " + batchStartTime;
        try {
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            dsReq.setFieldValue("instanceId", instanceId);
            dsReq.execute();
            log.info("registered " + logMessage);
        } catch (Exception e) {
            log.error("failed to register " + logMessage, e);
        }
    }

    // Returns whether the batch has been marked as validated.
    public static boolean isBatchValidated(Date batchStartTime) {
        return getBatchPropertyAsBoolean(batchStartTime, "validated");
    }

    // Update the given batch with the specified completionStatus, unless a
    // completionStatus is already set, and optionally mark it as validated.
    public static void updateBatchStatus(Date batchStartTime, String newStatus,
                                         boolean validate) {
        try {
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            // Check-then-update is not atomic; a status written between the read and the execute
            // can be overwritten.
            String oldStatus = getBatchProperty(batchStartTime, "completionStatus");
            if (oldStatus == null) {
                dsReq.setFieldValue("completionStatus", newStatus);
            }
            if (validate) {
                dsReq.setFieldValue("validated", new Date());
            }
            dsReq.execute();
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers cannot tell whether the status was
            // written.
            log.error("unable to validate batch " + batchStartTime + ":", e);
        }
    }

    public static void setBatchEndTime(Date batchStartTime) throws Exception {
        setCurrentDateAsBatchProperty(batchStartTime, "batchEndTime");
    }

    public static String clipTextField(String fieldName, String text) throws Exception {
        return Utils.clipTextField(config.getBatchRunDS(), fieldName, text);
    }

    public static boolean isBatchAnalyzed(Date batchStartTime) {
        return getBatchPropertyAsBoolean(batchStartTime, "history");
    }

    public static void setBatchAsAnalyzed(Date batchStartTime) throws Exception {
        setCurrentDateAsBatchProperty(batchStartTime, "history");
    }

    // Return true if the specified suite ran successfully (state = T or R), or
    // the batch has a completion status (other than "wrathJsDocFailure" for a
    // null suite), or the batch has already been analyzed.
    public static boolean isTestSuiteDone(Date batchStartTime,
                                          String suiteName) throws Exception {
        String state = getState(batchStartTime, suiteName);
        if (Utils.matchRegExp("(?i)T|R", state)) return true;
        String status = getBatchProperty(batchStartTime, "completionStatus");
        if (status != null) {
            // A "wrathJsDocFailure" status alone does not finish the null-named suite; any other
            // status, or any named suite, does.
            if (!"wrathJsDocFailure".equals(status) || suiteName != null) {
                return true;
            }
        }
        // An analyzed batch is done even if the suite never reported success.
        return isBatchAnalyzed(batchStartTime);
    }
}
