/*
 * Runs batches of automated tests from the command line and reports how each batch differs from
 * earlier ones. main parses options and hands control to TestRunnerLauncher, which calls back into
 * the static methods here. testAll and testUrl gather per-test results into localResults, which
 * testAll then deduplicates, formats and optionally persists. The difference emails start with
 * compareBatches, which fills the shared fixed and regressions lists and the pass counters from a
 * newer and an older batch; the lists can then gain history and wobbler adjustments before a
 * templated HTML message is built. All of this state is static and shared, so clearTestResults
 * must separate one comparison from the next, and setConfiguration must install config before any
 * method reads it.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;
import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.mail.MailMessage;
import com.belvenix.mail.TemplatedMailMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.FileDataSource;
import javax.mail.Message;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Every field and method is static, so all callers in one process share the counters, lists and
 * config.
 */
public class TestRunner extends ConfiguredBase {

    /**
     * Caps how many batch times lastBatchesForTimestamp scans when it has no target batch; with a
     * target it scans the whole list.
     */
    private static final int COMMIT_SEARCH_DEPTH = 50;

    private static Logger log = new Logger(TestRunner.class.getName());


    /**
     * Pairs a batch start time with that batch's results; where a list of these is compared, index
     * 0 is the newer batch and index 1 the older.
     */
    public static class BatchResults {
        private Date batchStartTime;

        protected Date getBatchStartTime() {
            return batchStartTime;
        }

        private List<TestResult> results;

        protected List<TestResult> getResults() {
            return results;
        }

        /**
         * The list is kept by reference, so getResults returns the caller's own list rather than a
         * copy.
         */
        public BatchResults(Date batchStartTime, List<TestResult> results) {
            this.batchStartTime = batchStartTime;
            this.results = results;
        }

        /**
         * Returns the same TestResult objects, not copies, so history and notification counts set
         * on the wobblers later also show up in this batch's results.
         */
        public List<TestResult> getWobblers() {
            List<TestResult> wobblers = new ArrayList<>();
            for (TestResult testResult : results) {
                if (testResult.isWobbler()) {
                    wobblers.add(testResult);
                }
            }
            return wobblers;
        }
    }

    //
    // TestRunner's public command line API
    //

    public static void main(String[] args) throws Exception {
        // Called before any options are built or parsed.
        ISCInit.go(TestRunner.class.getName());

        CommandLineParser parser = new DefaultParser();
        Options options = new Options();

        // parse command line args to retrieve test runner launcher & driver options
        TestRunnerLauncher.addOptions(options);
        // "OPT" is a placeholder that each option fills in with replaceFirst, so both descriptions
        // share this wording, e.g. "Sets the user name for this batch run; ...".
        String details = "Sets the OPT for this batch run; " +
                "it will be included in any commit to the BatchRun DS and in any email notification";
        options.addOption("un", "user-name", true, details.replaceFirst("OPT", "user name"));
        options.addOption("lg", "batch-log", true, details.replaceFirst("OPT", "log message"));
        options.addOption("re", "repeat-email", true,
                "Recipient(s) to email if no fixes or regressions have occurred in batch");
        options.addOption("ms", "mail-subject", true, "Subject line to use for email");
        options.addOption("se", "sender-email", true, "Sender email address to set for all batch reports");
        // Its return value replaces options, so the lp option added below goes into whatever set
        // this call returns.
        options = TestRunnerLauncher.filterAndAddOptions(options, DriverConfiguration.class);

        options.addOption("lp", "piped-log", false,
                "Signals that a log message will be piped to stdin of the TestRunner process. " +
                        "Message itself used identically to that of -lg option");

        CommandLine line = null;
        // Only a missing required option is caught here; it prints usage with the error text and
        // returns without calling System.exit. Other parse errors propagate out of main.
        try { line = parser.parse(options, args); } catch (MissingOptionException moe) {
            Utils.outputHelp("[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\nRuns the Java TestRunner Framework using the options provided. If any extra arguments are supplied on the command line without associated options, they are interpreted as regex patterns to match against any test scripts underneath the test script root directory.",
                    options, moe.getMessage());
            return;
        }

        // The help flag prints usage and ends the JVM with status 0 before anything is launched.
        if (line.hasOption("h")) {
            Utils.outputHelp("[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\nRuns the Java TestRunner Framework using the options provided. If any extra arguments are supplied on the command line without associated options, they are interpreted as regex patterns to match against any test scripts underneath the test script root directory.",
                    options);
            System.exit(0);
        }

        // The launcher gets the parsed line, the same usage text and the driver class. The
        // explicit exit after it returns stops the JVM even if non-daemon threads are still
        // running.
        TestRunnerLauncher.launch(null, line,
                "[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\nRuns the Java TestRunner Framework using the options provided. If any extra arguments are supplied on the command line without associated options, they are interpreted as regex patterns to match against any test scripts underneath the test script root directory.",
                options, TestRunnerDriver.class);

        System.exit(0);
    }


    /**
     * Directory for the generated server log file, read once from the TMP_DIR environment
     * variable, with "/tmp" used when it is unset.
     */
    private static String tmpDir = (System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp");

    /**
     * compareBatches fills these and clearTestResults resets them. totalTests and passedTests
     * count individual results, while the file counters count distinct testFile values.
     */
    private static int totalTests = 0;
    private static int passedTests = 0;
    private static int totalTestFiles = 0;
    private static int passedTestFiles = 0;

    /**
     * Results from the newer batch that got worse. compareBatches fills this list,
     * suppressWobblers can add or remove entries, sortTestResults orders it, and clearTestResults
     * replaces it.
     */
    private static List<TestResult> regressions = new ArrayList<>();

    /**
     * Results from the newer batch that improved. This list is kept the same way as regressions.
     */
    private static List<TestResult> fixed = new ArrayList<>();
    /**
     * Non-null only after generateServerLogFile wrote content or configureServerLogFile found an
     * existing file. When set, the email builders attach it as a zip.
     */
    private static String serverLogFileName = null;

    /**
     * Run all tests of the given suite and collect their results.
     * @param batchStartTime unique launch time for test batch
     * @param browser which browser to use for tests
     * @param storeToDb whether to store results to the database
     * @param noSelenium whether to disable selenium tests
     * @param noUsualTests whether to disable non-Selenium scripts
     * @param batch whether we're in "batch mode"
     * @param suiteName which test suite to execute (null for development suite)
     * @param branch repository branch being executed
     * @param scripts optional array of scripts to select from test pool
     */
    protected static void testAll(final Date batchStartTime, String browser, boolean storeToDb,
            boolean noSelenium, boolean noUsualTests, boolean batch, String suiteName, final String branch,
            final String[] scripts) {
        // Turns each test case outcome into TestResult records in localResults. The checks run in
        // order: timeout, unparsable response, Selenium error, normal results, and the first match
        // wins. Each error case produces one synthetic record numbered 1 for the test file. When
        // localResults is null, outcomes are only logged.
        TestRunnerHelper.TestCallback callback = new TestRunnerHelper.TestCallback() {

            public void onTestResults(TestCaseResults testCaseResults) {
                // The case's notification count is copied onto each synthetic record, so later
                // history and wobbler logic uses the same threshold as for normal results.
                int notificationCount = testCaseResults.getNotificationCount();
                if (testCaseResults.isTimeoutError()) {
                    int timeout = testCaseResults.getTimeoutInSeconds();
                    log.error(testCaseResults.getTestName() + ": test failed due to timeout");
                    if (localResults != null) {
                        TestResult timeoutResult = new TestResult();
                        timeoutResult.setIdentifiers(branch, suiteName, batchStartTime);
                        timeoutResult.setResult("timeout");
                        // For example, a 300-second timeout gives "TestCase results have not
                        // appeared after 300 seconds" with the partial report appended directly,
                        // with no separator.
                        String details = "TestCase results have not appeared after " + timeout + " seconds"
                                + testCaseResults.getPartialReport();
                        timeoutResult.setDetails(details);
                        timeoutResult.setStartTime(testCaseResults.getStartTime());
                        timeoutResult.setEndTime(testCaseResults.getEndTime());
                        timeoutResult.setTestNumber(1);
                        timeoutResult.setTestFile(testCaseResults.getTestName());
                        timeoutResult.setNotificationCount(notificationCount);
                        localResults.add(timeoutResult);
                    }

                } else if (testCaseResults.getUnparsableResponse() != null) {
                    log.error(testCaseResults.getTestName() + ": test response incorrect:\n"
                            + testCaseResults.getUnparsableResponse());
                    if (localResults != null) {
                        TestResult unparseableResult = new TestResult();
                        unparseableResult.setIdentifiers(branch, suiteName, batchStartTime);
                        unparseableResult.setResult("failure");
                        unparseableResult.setDetails("TestCase results contains unparseable data.");
                        unparseableResult.setStartTime(testCaseResults.getStartTime());
                        unparseableResult.setEndTime(testCaseResults.getEndTime());
                        unparseableResult.setTestNumber(1);
                        unparseableResult.setTestFile(testCaseResults.getTestName());
                        unparseableResult.setNotificationCount(notificationCount);
                        localResults.add(unparseableResult);
                    }

                } else if (testCaseResults.getSeleniumError() != null) {
                    log.error(testCaseResults.getTestName() + ": Selenium exception reported:\n"
                            + testCaseResults.getSeleniumError());
                    if (localResults != null) {
                        TestResult errorResult = new TestResult();
                        errorResult.setIdentifiers(branch, suiteName, batchStartTime);
                        errorResult.setResult("failure");
                        errorResult.setDetails("Selenium error:\n" + testCaseResults.getSeleniumError());
                        errorResult.setStartTime(testCaseResults.getStartTime());
                        errorResult.setEndTime(testCaseResults.getEndTime());
                        errorResult.setTestNumber(1);
                        errorResult.setTestFile(testCaseResults.getTestName());
                        errorResult.setNotificationCount(notificationCount);
                        localResults.add(errorResult);
                    }

                } else {
                    // Normal outcome: each reported result is logged at error or info level by
                    // isFailure, then stamped with branch, suite and batch time before it is kept.
                    log.info("results for " + testCaseResults.getTestName() + ":");
                    for (TestResult tr : testCaseResults.getTestResults()) {
                        if (TestResult.isFailure(tr.getResult())) {
                            log.error("error: " + tr.getDetails());
                        } else {
                            log.info(tr.getResult() + ": " + tr.getDetails());
                        }
                        if (localResults != null) {
                            tr.setIdentifiers(branch, suiteName, batchStartTime);
                            localResults.add(tr);
                        }
                    }
                }
            }
        };

        // Suite names that ShowcaseSpecifier does not accept go to TestRunnerHelper. Accepted ones
        // go to SgwtRunnerHelper or TestShowcaseHelper depending on isSmartGWTRunner, and the
        // SgwtRunnerHelper path receives neither the noSelenium nor the noUsualTests flag.
        if (!ShowcaseSpecifier.isShowcaseValid(suiteName)) {
            TestRunnerHelper.testAll(browser, !noSelenium, !noUsualTests, scripts, suiteName, batch, callback);
        } else {
            ShowcaseSpecifier specifier = new ShowcaseSpecifier(suiteName);
            if (specifier.isSmartGWTRunner()) {
                SgwtRunnerHelper.testAll(browser, scripts, specifier, callback); // note: ignores noUsualTests
            } else {
                TestShowcaseHelper.testAll(browser, !noSelenium, !noUsualTests, scripts, specifier, callback);
            }
        }

        // Deduplication runs before the server log file is written and before persistence, so a
        // repeated test key is logged and stored only once, and the first occurrence wins.
        filterLocalResults();

        // Both config switches must be on for a server log file to be produced, and hence attached
        // to emails.
        if (config.shouldSaveServerLogs() && config.shouldEmailServerLogs()) {
            generateServerLogFile(suiteName, batchStartTime);
        }

        // format HTML details:
        for (TestResult tr : localResults) {
            // Formatting happens before storage, so both stored rows and emailed results carry the
            // formatted details.
            tr.formatDetailsAndLogs();
        }

        if (storeToDb) {
            try {
                for (TestResult tr : localResults) {
                    // A copy built from tr is saved rather than tr itself. One failed write ends
                    // the loop, leaving earlier rows saved, and is logged once.
                    TestResultDao.add(new TestResult(tr, true));
                }
            } catch (Exception e) {
                log.error("unable to persist test results", e);
            }
        }
    }

    /**
     * Concatenates the server logs held in localResults into tmpDir/<suite>-server-logs.txt; for
     * example, the development suite with the default tmpDir gives /tmp/dottest-server-logs.txt.
     */
    protected static void generateServerLogFile(String suiteName, Date batchStartTime) {
        suiteName = getSuiteNameAsUrlParameter(suiteName);
        String fileName = tmpDir + "/" + suiteName + "-server-logs.txt";
        try {
            // The file is deleted first, so this run's header and sections are its only content
            // across the several dumpStringToFile calls below.
            new File(fileName).delete();
            // The cast requires config to be a TestRunnerLauncher. A ClassCastException here, like
            // any other failure, is caught and logged below.
            if (((TestRunnerLauncher) config).onJenkinsServer()) {
                String instanceId = BatchRunDao.getAwsInstanceId(batchStartTime);
                Utils.dumpStringToFile(fileName, "********** Jenkins Instance #" + instanceId
                        + " Logs for Test Suite " + suiteName + " **********\n");
            }
            int nTotalLogs = 0;
            for (TestResult tr : localResults) {
                String logs = tr.getServerLogs();
                if (logs != null && logs.length() != 0) {
                    // Each result with logs gets a section marker such as ">>> foo.js #3" followed
                    // by its log text.
                    Utils.dumpStringToFile(fileName, ">>> " + tr.getTestFile() + " #" + tr.getTestNumber() + "\n");
                    Utils.dumpStringToFile(fileName, logs);
                    nTotalLogs++;
                }
            }
            // serverLogFileName is assigned only when at least one section was written; otherwise
            // the empty file is removed and the field keeps its prior value.
            if (nTotalLogs > 0) {
                serverLogFileName = fileName;
            } else {
                new File(fileName).delete();
            }
        } catch (Exception e) {
            log.error("failed to create server log file " + fileName, e);
        }
    }


    /**
     * Test a single url
     * @param batchStartTime unique launch time for test batch
     * @param url the url of the test
     * @param browser which browser to use for tests
     * @param storeToDb whether to store results to the database
     * @param suiteName which test suite to execute (null for development suite)
     * @param branch repository branch being executed
     */
    protected static void testUrl(Date batchStartTime, String url, String browser, boolean storeToDb,
                               String suiteName, String branch) {
        // Runs one URL. A null result means the test is disabled. A timeout is only logged and,
        // unlike in testAll, creates no result record.
        log.info("testing " + url);
        TestCaseResults results = TestRunnerHelper.test(url, browser);
        if (results == null) {
            log.warn("test disabled");
        } else if (results.isTimeoutError()) {
            log.error("test failed due timeout");
        } else {
            for (TestResult tr : results.getTestResults()) {
                if (TestResult.isFailure(tr.getResult())) {
                    log.error("error: " + tr.getDetails());
                } else {
                    log.info(tr.getResult() + ": " + tr.getDetails());
                }
                // With storeToDb, results go straight to the DAO and skip localResults; otherwise
                // they are collected only when collection is enabled. No deduplication or detail
                // formatting happens on this path.
                if (storeToDb || localResults != null) {
                    // The try sits inside the loop, so one failed write is logged and the
                    // remaining results are still processed.
                    try {
                        tr.setIdentifiers(branch, suiteName, batchStartTime);
                        if (storeToDb) {
                            TestResultDao.add(tr);
                        } else {
                            localResults.add(tr);
                        }
                    } catch (Exception e) {
                        log.error("unable to persist test results", e);
                    }
                }
            }
        }
    }

    /**
     * Create a BatchRun record for settings, time, etc.
     */
    protected static void createBatchRunRecord(Date batchStartTime, String batchLog, String user, String suiteName,
            String branch, boolean parseLog) throws Exception {
        // With parseLog, the list of modified files is extracted from the commit log; otherwise an
        // empty string is stored. The full log is stored either way.
        BatchRunDao.add(batchStartTime, user, suiteName, branch,
                parseLog ? Utils.getModifiedFilesFromCommitSpam(batchLog) : "",
                batchLog);
    }

    /**
     * Update a BatchRun record to indicate completion time.
     */
    protected static void completeBatchRunRecord(Date batchStartTime) throws Exception {
        // The batch start time acts as the record key in this and the other BatchRunDao calls.
        BatchRunDao.setBatchEndTime(batchStartTime);
    }

    /**
     * Converts a send failure into a logged warning and a returned exception, so a mail problem
     * does not abort the surrounding batch processing.
     */
    private static Exception sendDifferencesEmail(TemplatedMailMessage message) {
        try {
            message.send();
            return null;
        } catch (Exception e) {
            log.warn("Caught Exception trying to send differences email", e);
            return e;
        }
    }

    protected static void sendLocalDifferencesEmail(String alertEmail,
                                                 String repeatEmail,
                                                 String ccEmail,
                                                 String timestamp,
                                                 String suiteName,
                                                 String branch) throws Exception {
        // Precondition: localResults must already be filled by a collected run. When no stored
        // batch matches the timestamp, the local results are compared with an empty list, so
        // earlier results can only come from LastPassBatchDao.
        List<BatchResults> lastBatches = lastBatchesForTimestamp(timestamp, suiteName, branch, 1);
        boolean firstBatchFound = lastBatches.size() > 0;
        List<TestResult> firstBatch = firstBatchFound ? lastBatches.get(0).getResults() : new ArrayList<TestResult>();

        compareBatches(localResults, firstBatch);
        sortTestResults();

        TemplatedMailMessage msg = new TemplatedMailMessage();

        // Any fix or regression sends the mail to alertEmail; otherwise it goes to repeatEmail.
        // With no usable address the method returns, leaving the counters and lists filled.
        boolean important = fixed.size() > 0 || regressions.size() > 0;
        if (!addEmailRecipients(msg, alertEmail, repeatEmail, ccEmail, important)) {
            return;
        }
        // Local mode passes no user, time, commit message or branch, so the subject holds only the
        // base, the change summary and, for internal configs, a bracket that starts with "local".
        setEmailSubjectAndFromField(msg, "Local", suiteName, firstBatchFound, null, null, null, null);
        msg.addHeader("Content-Type", "text/html");

        Map<String, Object> dataMap = new HashMap<>();

        dataMap.put("fixed", fixed);
        dataMap.put("regression", regressions);
        // Per-test counts are included only for suites where one file holds several tests;
        // per-file counts are always included.
        if (hasMultipleTestsPerFile(suiteName)) {
            dataMap.put("totalTests", totalTests);
            dataMap.put("passedTests", passedTests);
        }
        dataMap.put("totalTestFiles", totalTestFiles);
        dataMap.put("passedTestFiles", passedTestFiles);
        dataMap.put("firstBatchFound", firstBatchFound);
        msg.setContextMap(dataMap);
        if (serverLogFileName != null) {
            addZippedFileToMailMessage(msg, serverLogFileName);
        }

        String mailTemplate = config.getMailTemplate();
        // The same template name is set on the message and used to build the body from the same
        // data map.
        msg.setTemplateFile(mailTemplate);
        msg.buildMessage(dataMap, mailTemplate);
        sendDifferencesEmail(msg);
    }

    /**
     * Does nothing unless at least two batches were supplied: index 0 is the newer and index 1 the
     * older. With a positive history depth, wobblers first get history without links and may be
     * moved between fixed and regressions by suppressWobblers. All remaining changes then get
     * history with links.
     */
    private static void sendDifferencesEmailInternal(String alertEmail,
                                                 String repeatEmail,
                                                 String ccEmail,
                                                 List<BatchResults> batchesToCompare,
                                                 String user,
                                                 String batchLog,
                                                 String cvsDate,
                                                 String suiteName,
                                                 String branch,
                                                 String newState) throws Exception {
        final TestRunnerLauncher launcher = (TestRunnerLauncher) config;
        log.info("email targets: " + alertEmail + ", " + repeatEmail + ", " + ccEmail);

        if (batchesToCompare.size() > 1) {
            BatchResults newBatch = batchesToCompare.get(0);
            BatchResults oldBatch = batchesToCompare.get(1);
            compareBatches(newBatch.getResults(), oldBatch.getResults());

            int nHistoricalResults = config.getHistoryDepth();
            if (nHistoricalResults > 0) {
                List<TestResult> wobblers = newBatch.getWobblers();
                if (wobblers.size() > 0) {
                    // The returned index is the position of the first analyzed batch in the
                    // history, or -1 when none was found, in which case suppression is skipped.
                    int lastAnalyzedBatch = addHistoryForChanges(oldBatch.getBatchStartTime(), suiteName, branch,
                        nHistoricalResults, wobblers, true);
                    if (lastAnalyzedBatch >= 0) {
                        suppressWobblers(wobblers, lastAnalyzedBatch);
                    }
                }

                // The union is taken after suppression, so it reflects the adjusted lists.
                // addHistoryForChanges resets past results first, so wobblers in it get their
                // history rebuilt with links.
                List<TestResult> changes = ListUtils.union(regressions, fixed);
                if (changes.size() > 0) {
                    addHistoryForChanges(oldBatch.getBatchStartTime(), suiteName, branch, nHistoricalResults, changes,
                            false);
                }
            }

            sortTestResults();

            TemplatedMailMessage msg = new TemplatedMailMessage();

            boolean important = fixed.size() > 0 || regressions.size() > 0;
            if (!addEmailRecipients(msg, alertEmail, repeatEmail, ccEmail, important)) {
                return;
            }

            Date newBatchStartTime = newBatch.getBatchStartTime();
            setEmailSubjectAndFromField(msg, "Auto", suiteName, true, user, newBatchStartTime,
                    launcher.extractCommitMessage(batchLog), branch);
            msg.addHeader("Content-Type", "text/html");

            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("fixed", fixed);
            dataMap.put("regression", regressions);
            // The bestEffortDiff flag is set only when there are changes and the new state is
            // "R!", the state validateCommitRecord passes when comparing against the latest
            // passing batch instead of the predecessor.
            if (important && "R!".equalsIgnoreCase(newState)) {
                dataMap.put("bestEffortDiff", true);
            }
            if (config.canParseLog(suiteName)) {
                if (Utils.isCvsSpam(batchLog)) {
                    // The log is split just after the first "<body>" tag: for "<html><body>x", the
                    // header is "<html><body>" and the footer is "x".
                    int bodyIndex = batchLog.indexOf("<body>") + "<body>".length();
                    String cvsSpamHeader = batchLog.substring(0, bodyIndex);
                    String cvsSpamFooter = batchLog.substring(bodyIndex);
                    dataMap.put("cvsSpamHeader", cvsSpamHeader);
                    dataMap.put("cvsSpamFooter", cvsSpamFooter);
                    dataMap.put("rcsName", "CVS");
                } else {
                    dataMap.put("cvsSpamFooter", batchLog);
                    dataMap.put("rcsName", "SVN");
                }
                dataMap.put("cvsCommitDate", cvsDate);
            } else {
                dataMap.put("batchLog", batchLog);
            }
            if (hasMultipleTestsPerFile(suiteName)) {
                dataMap.put("totalTests", totalTests);
                dataMap.put("passedTests", passedTests);
            }
            dataMap.put("firstBatchFound", true);
            dataMap.put("totalTestFiles", totalTestFiles);
            dataMap.put("passedTestFiles", passedTestFiles);
            // Uses the same pattern that lastBatchesForTimestamp parses, in the JVM's default time
            // zone. The millisecond value and URL-form suite name go into the template alongside
            // it.
            java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dataMap.put("batchStartTime", dateFormat.format(newBatchStartTime));
            dataMap.put("branch", branch);
            dataMap.put("batchMillis", newBatch.getBatchStartTime().getTime());
            dataMap.put("suiteName", getSuiteNameAsUrlParameter(suiteName));
            msg.setContextMap(dataMap);
            if (serverLogFileName != null) {
                addZippedFileToMailMessage(msg, serverLogFileName);
            }

            String mailTemplate = config.getMailTemplate();
            msg.setTemplateFile(mailTemplate);
            msg.buildMessage(dataMap, mailTemplate);
            sendDifferencesEmail(msg);
        }
    }

    protected static void sendDifferencesEmailFromBatchTimes(String user,
                                                           String alertEmail,
                                                           final Date batchStartTimeNew,
                                                           final Date batchStartTimeOld,
                                                           String cvsSpam,
                                                           String cvsDate,
                                                           String suiteName,
                                                           String branch,
                                                           String newState) throws Exception {
        // Loads both batches from storage. If either is empty it logs and returns, checking the
        // older batch first, and no email is sent and no state is changed.
        List<TestResult> newTests = TestResultDao.getTestsForBatch(batchStartTimeNew, suiteName, branch);
        List<TestResult> oldTests = TestResultDao.getTestsForBatch(batchStartTimeOld, suiteName, branch);
        if (oldTests == null || oldTests.size() == 0) {
            log.error("Older test results can't be found for " + batchStartTimeOld + ", test suite " + suiteName +
                    ", branch " + branch + "!");
            return;
        } else if (newTests == null || newTests.size() == 0) {
            log.error("Newer test results can't be found for " + batchStartTimeNew + ", test suite " + suiteName +
                    ", branch " + branch + "!");
            return;
        }
        TestRunnerLauncher launcher = (TestRunnerLauncher) config;
        sendDifferencesEmailInternal(alertEmail, launcher.getRepeatEmail(), launcher.getCcEmail(),
            new ArrayList<BatchResults>() {{
                add(new BatchResults(batchStartTimeNew, newTests));
                add(new BatchResults(batchStartTimeOld, oldTests));
            }}, user, cvsSpam, cvsDate, suiteName, branch, newState);
        // The state is recorded once the internal call returns normally, even when no recipient
        // was valid or sending failed, since both cases are handled without throwing.
        BatchRunDao.setState(batchStartTimeNew, suiteName, newState);
        log.info("Changed the state of batch " + batchStartTimeNew + " to " + newState);
    }

    protected static void sendDifferencesEmail(String alertEmail,
                                               String repeatEmail,
                                               String ccEmail,
                                               String user,
                                               String timestamp,
                                               String batchLog,
                                               String cvsDate,
                                               String suiteName,
                                               String branch,
                                               Date batchStartTime,
                                               boolean onAwsServer) throws Exception {
        // Off the server path, the two batches nearest the timestamp are compared directly with a
        // null state, so no batch state changes and no best-effort flag is set.
        if (!onAwsServer) {
            List<BatchResults> lastBatches = lastBatchesForTimestamp(timestamp, suiteName, branch, 2);
            sendDifferencesEmailInternal(alertEmail, repeatEmail, ccEmail, lastBatches, user, batchLog, cvsDate,
                    suiteName, branch, null);
            return;
        }
        log.info("Beginning sendDifferencesEmail processing for batch " + batchStartTime);
        // The batch is checked to be in state "t" before any comparison is attempted.
        BatchRunDao.assertState(batchStartTime, suiteName, "t");
        Date predecessorBatchTime = BatchRunDao.getPredecessorBatchStartTime(batchStartTime, branch);
        if (predecessorBatchTime == null) {
            throw new InconsistentBatchRunTableException("No predecessor found for " + batchStartTime +
                ", branch " + branch);
        }
        String predecessorState = BatchRunDao.getState(predecessorBatchTime, suiteName);
        log.info("Predecessor for batch " + batchStartTime + ", batch " + predecessorBatchTime + " has state " +
            predecessorState);
        // A predecessor whose state matches (?i)T|R is compared with this batch, and this batch is
        // then marked "r".
        if (Utils.matchRegExp("(?i)T|R", predecessorState)) {
            sendDifferencesEmailFromBatchTimes(user, alertEmail, batchStartTime, predecessorBatchTime, batchLog, cvsDate,
                suiteName, branch, "r");
            log.info("Attempted to send differences email for batches " + batchStartTime + " (current) and " +
                predecessorBatchTime + " (predecessor)");
        } else {
            log.info("Predecessor batch " + predecessorBatchTime + " current state doesn't permit us to send out a " +
                "differences email");
        }
        // Clears the counters, lists and log file name from the first comparison, so they do not
        // carry into the successor comparison below.
        clearTestResults();
        Date successorBatchTime = BatchRunDao.getSuccessorBatchStartTime(batchStartTime, branch);
        if (successorBatchTime != null) {
            String successorState = BatchRunDao.getState(successorBatchTime, suiteName);
            log.info("The successor batch " + successorBatchTime + " has state " + successorState);
            // Only a successor in exact state "T" (case-sensitive here), outside the reify cloud
            // suites, is handled. Its comparison could not run before, because this batch is its
            // predecessor. The successor's own instance properties supply user, recipient and log,
            // and it is marked "R".
            if (successorState != null && successorState.equals("T") && !BuilderSpecifier.isReifyCloud(suiteName)) {
                final TestRunnerLauncher.InstanceProperties properties = TestRunnerLauncher.getInstanceProperties(
                    successorBatchTime, true);
                if (properties != null) {
                    sendDifferencesEmailFromBatchTimes(properties.instanceUsername, properties.instanceEmail,
                        properties.instanceBatchTime, batchStartTime, properties.instanceCvsSpam,
                        properties.instanceCvsDate, suiteName, branch, "R");
                    log.info("Attempted to send differences email for batches " + successorBatchTime + " (successor) " +
                        "and " + batchStartTime + " (current)");
                }
            }
        }
        log.info("Completed sendDifferencesEmail processing for batch " + batchStartTime);
    }

    /**
     * Sends any outstanding difference email between the current batch and an earlier one, then
     * rereads the current batch's state. If the email step recorded validatedState, the caller
     * sees that state; otherwise it sees the state unchanged.
     */
    protected static String reportAndValidateBatch(Date currentBatchStartTime, // later batch in differences email
                                                 Date earlierBatchStartTime, // earlier batch in differences email
                                                 String suiteName,
                                                 String branch,
                                                 String validatedState,
                                                 String validatedMessage,
                                                 String earlierBatchType) throws Exception {
        if (earlierBatchStartTime != null) {
            String earlierState = BatchRunDao.getState(earlierBatchStartTime, suiteName);
            if (Utils.matchRegExp("(?i)T|R", earlierState)) {
                // Reify cloud suites use the configured alert address with no user, log or commit
                // date. Other suites need instance properties, and without them nothing is sent.
                if (BuilderSpecifier.isReifyCloud(suiteName)) {
                    sendDifferencesEmailFromBatchTimes(null, ((TestRunnerLauncher) config).getAlertEmail(),
                        currentBatchStartTime, earlierBatchStartTime, null, null, suiteName, branch, validatedState);
                } else {
                    final TestRunnerLauncher.InstanceProperties properties =
                        TestRunnerLauncher.getInstanceProperties(currentBatchStartTime, false);
                    if (properties != null) {
                        sendDifferencesEmailFromBatchTimes(properties.instanceUsername, properties.instanceEmail,
                            currentBatchStartTime, earlierBatchStartTime, properties.instanceCvsSpam,
                            properties.instanceCvsDate, suiteName, branch, validatedState);
                        log.info("Attempted to send failsafe " + validatedMessage + " for batches " +
                            currentBatchStartTime + " (current) and " + earlierBatchStartTime + " " +
                            earlierBatchType);
                    }
                }
            }
        }
        return BatchRunDao.getState(currentBatchStartTime, suiteName);
    }

    protected static void validateCommitRecord(Date batchStartTime, String branch) throws Exception {
        /* Checks the BatchRun records of this commit for every applicable test suite, sends any
         *   differences emails that are still outstanding, and reports the suites that did not
         *   complete.
         */

        if (BatchRunDao.isBatchValidated(batchStartTime) || !TestRunnerLauncher.isBranchApproved(branch)) {
            // Nothing happens for a commit that is already validated or whose branch is not
            // approved.
            return;
        }

        Date predecessorBatchTime = BatchRunDao.getPredecessorBatchStartTime(batchStartTime, branch);
        String failsafeReport = "";

        List<String> suiteNames = ShowcaseSpecifier.getValidShowcases(branch, batchStartTime);
        // addAll mutates the list returned by getValidShowcases, so that list must be modifiable.
        suiteNames.addAll(BuilderSpecifier.getCommitBuilders(branch, batchStartTime));
        log.info("Beginning validateCommitRecord for batch " + batchStartTime);
        for (int i = 0; i < suiteNames.size(); i++) {
            String suiteName = suiteNames.get(i);
            String description = BuilderSpecifier.isBuilderValid(suiteName) ?
                    BuilderSpecifier.getPrintableBuilderDescription(suiteName) :
                    ShowcaseSpecifier.getPrintableShowcaseDescription(suiteName);
            // Sets serverLogFileName for this suite, so any email sent below attaches that suite's
            // log. clearTestResults at the end of the iteration resets it.
            configureServerLogFile(suiteName, batchStartTime);
            String state = BatchRunDao.getState(batchStartTime, suiteName);
            // First tries the predecessor with state "R". If the suite is still "T", it tries the
            // latest passing batch with state "R!".
            if ("T".equalsIgnoreCase(state)) {
                state = reportAndValidateBatch(batchStartTime, predecessorBatchTime, suiteName, branch, "R",
                    "differences email", "(predecessor)");
            }
            if ("T".equalsIgnoreCase(state)) {
                Date latestComparableBatchTime = BatchRunDao.getLatestPassingBatchStartTime(batchStartTime,
                    suiteName, branch, null);
                state = reportAndValidateBatch(batchStartTime, latestComparableBatchTime, suiteName, branch, "R!",
                    "best-effort differences email", "(earlier)");
            }
            // Classifies the final state: null, "L" and "T" each add a line such as "X never
            // launched<br>", and any other state adds nothing.
            if (state == null) {
                failsafeReport += (description + " never launched<br>");
            } else if ("L".equalsIgnoreCase(state)) {
                failsafeReport += (description + " failed before completion<br>");
            } else if ("T".equalsIgnoreCase(state)) {
                failsafeReport += (description + " did not report test result differences<br>");
            }
            clearTestResults();
        }
        BatchRunDao.updateBatchStatus(batchStartTime, "awsCrash", true);
        String status = BatchRunDao.getBatchProperty(batchStartTime, "completionStatus");
        // The JavaDoc failure line is reported only when no suite produced a line.
        if (failsafeReport.length() == 0 && "smartGwtEeJavaDocFailed".equals(status)) {
            failsafeReport = "SmartGWT EE JavaDoc build failed<br>";
        }
        if (failsafeReport.length() > 0) {
            String currentInstanceId = BatchRunDao.getAwsInstanceId(batchStartTime);
            String predecessorInstanceId = BatchRunDao.getAwsInstanceId(predecessorBatchTime);
            log.info("Sending a report of commit record for batch " + batchStartTime);
            // Passing an argument array means the whole report reaches the script as a single
            // argument, with no shell splitting. waitFor blocks until the script exits.
            Process reportShell = Runtime.getRuntime().exec(
                new String[] {"reportCommitDebug.sh", failsafeReport, currentInstanceId, predecessorInstanceId}
            );
            int exitCode = reportShell.waitFor();
            if (exitCode != 0) {
                log.warn("Reporting of the commit record for batch " + batchStartTime + " has failed " +
                    "with code " + exitCode);
            }
        }
        log.info("Completed validateCommitRecord for batch " + batchStartTime);
    }

    /**
     * Points serverLogFileName at a per-suite, per-instance log in the shared directory; for
     * example, the development suite on instance i1 gives
     * /shared/autotest/awslogs/dottest-server-logs-i1.txt. The field is assigned only when that
     * file exists; otherwise its prior value is kept.
     */
    protected static void configureServerLogFile(String suiteName, Date batchStartTime) {
        suiteName = getSuiteNameAsUrlParameter(suiteName);
        String awsId = BatchRunDao.getAwsInstanceId(batchStartTime);
        String fileName = "/shared/autotest/awslogs/" + suiteName + "-server-logs-" + awsId + ".txt";
        try {
            if (new File(fileName).exists()) {
                serverLogFileName = fileName;
            }
        } catch (Exception e) {
            log.error("failed to find server log file " + fileName, e);
        }
    }

    /**
     * Null means results are not collected, and the callbacks only log. collectLocalResults
     * switches collection on with a fresh list.
     */
    private static ArrayList<TestResult> localResults = null;

    protected static void collectLocalResults() {
        localResults = new ArrayList<>();
    }

    // keep only the first result for each test key
    private static void filterLocalResults() {
        if (localResults == null) {
            return;
        }
        // Only presence is checked, so the first result for each key is kept and the original
        // order is preserved.
        Map resultSet = new HashMap();
        ArrayList<TestResult> filteredResults = new ArrayList<>();
        for (TestResult tr : localResults) {
            if (resultSet.get(tr.getTestKey()) == null) {
                resultSet.put(tr.getTestKey(), tr);
                filteredResults.add(tr);
            }
        }

        localResults = filteredResults;
    }

    /**
     * Indexes results by test key; when keys repeat, the later entry replaces the earlier one, the
     * opposite of filterLocalResults.
     */
    protected static Map<String, TestResult> processBatch(List<TestResult> firstBatch) {
        Map<String, TestResult> result = new HashMap<String, TestResult>();
        for (TestResult testResult : firstBatch) {
            result.put(testResult.getTestKey(), testResult);
        }
        return result;
    }

    /**
     * Looks up the entry keyed testFile + "_1", so "a.js" is looked up as "a.js_1". Returns null
     * when either argument is null or no such entry exists.
     */
    private static String getRootResult(Map<String, TestResult> results, String testFile) {

        if (results != null && testFile != null) {
            TestResult root = results.get(testFile + "_1");
            if (root != null) {
                return root.getResult();
            }
        }
        return null;
    }

    private static List<BatchResults> lastBatchesForTimestamp(String timestamp, String suiteName,
            String branch, int nRequired) throws Exception {
        // The timestamp must match "yyyy-MM-dd HH:mm:ss"; a null timestamp selects the search
        // branch of the overload below, and a parse error propagates.
        Date targetBatch = timestamp == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp);
        return lastBatchesForTimestamp(targetBatch, suiteName, branch, nRequired);
    }

    private static List<BatchResults> lastBatchesForTimestamp(Date targetBatch, String suiteName,
            String branch, int nRequired) throws Exception {

        List<BatchResults> lastBatches = new ArrayList<>();

        // The search branch is used with no target or when more than two batches are needed, as
        // for history. Otherwise the closest-time branch below is used.
        if ((targetBatch == null) || (nRequired > 2)) {
            log.info("looking for last batch with " + config.getBatchRunDS() + " record");
            List<Date> commits = BatchRunDao.getBatchTimes(branch, null);
            // without a target batch, search only the first COMMIT_SEARCH_DEPTH commits
            int nCommitsToSearch = targetBatch != null ? commits.size() : Math.min(commits.size(), COMMIT_SEARCH_DEPTH);
            for (int i = 0; (i < nCommitsToSearch) && (lastBatches.size() < nRequired); i++) {
                Date batchStartTime = commits.get(i);
                // Batches later than the target are skipped, and the first nRequired remaining
                // ones are taken in the order getBatchTimes returns them.
                if ((targetBatch == null) || (targetBatch.compareTo(batchStartTime) >= 0)) {
                    List<TestResult> results = TestResultDao.getTestsForBatch(batchStartTime, suiteName, branch);
                    if ((results.size() > 0) || (targetBatch != null)) {
                        lastBatches.add(new BatchResults(batchStartTime, results));
                    }
                }
            }
        } else {
            log.info("looking for batch created at " + targetBatch);
            List<Date> batchTimes = TestResultDao.getLastBatchesTime(suiteName, branch);
            // Fewer stored batch times than required yields an empty list. When two are required,
            // the first time is taken as-is and the closest is chosen from the rest.
            if (batchTimes.size() >= nRequired) {
                int startIndex = 0;
                if (nRequired > 1) {
                    Date last = batchTimes.get(startIndex++);
                    lastBatches.add(new BatchResults(last, TestResultDao.getTestsForBatch(last, suiteName, branch)));
                }
                // pick the batch whose start time is closest to the target time
                Date closest = null;
                for (int i = startIndex; i < batchTimes.size(); i++) {
                    Date bt = batchTimes.get(i);
                    // Ties keep the earlier candidate because the comparison is strict. For times
                    // 100, 90 and 80 ms with target 88 and nRequired 2, 100 is taken first and
                    // then 90 is chosen.
                    if ((closest == null) ||
                        (Math.abs(targetBatch.getTime() - closest.getTime()) > Math.abs(targetBatch.getTime() - bt.getTime()))) {
                        closest = bt;
                    }
                }
                lastBatches.add(new BatchResults(closest, TestResultDao.getTestsForBatch(closest, suiteName, branch)));
            }
        }
        return lastBatches;
    }

    /**
     * Builds each change's past results from up to nBatches batches reaching back from
     * batchStartTime. A change present in a batch gets that result, linked unless it is disabled
     * or skipLinks is set. A change absent from a batch gets "-" if the suite finished for that
     * batch and "?" otherwise. Returns the index of the first analyzed batch, or -1.
     */
    protected static int addHistoryForChanges(Date batchStartTime, String suiteName, String branch,
            int nBatches, List<TestResult> changes, boolean skipLinks) throws Exception {

        List<BatchResults> historicalBatches = lastBatchesForTimestamp(batchStartTime, suiteName, branch, nBatches);

        Map<String, TestResult> changeMap = processBatch(changes);

        for (TestResult testResult : changes) {
            // Past results are reset first, so repeated calls on the same objects rebuild the
            // history rather than append to it.
            testResult.setPastResults(null);
        }

        int lastAnalyzedBatch = -1;

        for (int i = 0; (i < historicalBatches.size()) && (changeMap.size() > 0); i++) {
            BatchResults currentBatch = historicalBatches.get(i);
            // Holds the changes not yet matched in this batch; removing matches gives each change
            // at most one entry per batch, even if the batch repeats a key.
            Set<TestResult> currentChanges = new HashSet<>(changeMap.values());
            Date currentBatchStartTime = currentBatch.getBatchStartTime();
            boolean isAnalyzed = BatchRunDao.isBatchAnalyzed(currentBatchStartTime);
            if (isAnalyzed && (lastAnalyzedBatch < 0)) {
                lastAnalyzedBatch = i;
            }
            for (TestResult testResult : currentBatch.getResults()) {
                String testFile = testResult.getTestFile();
                String key = testResult.getTestKey();
                TestResult change = changeMap.get(key);
                if ((change != null) && currentChanges.contains(change)) {
                    String openAnchor = testResult.isDisabled() || skipLinks ? null :
                            Utils.linkify(branch, currentBatchStartTime, suiteName, testFile, false,
                                    testResult.isSuccess() ? "green" : "red");
                    change.addPastResult(testResult.getResult(), openAnchor);
                    currentChanges.remove(change);
                }
            }

            String flag = BatchRunDao.isTestSuiteDone(currentBatchStartTime, suiteName) ? "-" : "?";
            for (TestResult testResult : currentChanges) {
                testResult.addPastResult(flag, null);
            }
        }
        for (TestResult testResult : changes) {
            // Finalizes the collected history; a result that ends up with none has its
            // notification count set to 0.
            boolean hasHistory = testResult.setPastResults();
            if (!hasHistory) {
                testResult.setNotificationCount(0);
            }
        }
        return lastAnalyzedBatch;
    }


    /**
     * Writes the file as the single entry of a temporary zip, which is deleted at JVM exit, and
     * attaches it under the original name plus ".zip", e.g. dottest-server-logs.txt.zip.
     */
    private static void addZippedFileToMailMessage(MailMessage message, String filePath) throws IOException {
        File file = new File(filePath);
        String fileName = file.getName();

        File zipFile = Files.createTempFile("attachment-", ".zip").toFile();
        zipFile.deleteOnExit();

        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile))) {
            try (FileInputStream fileIn = new FileInputStream(filePath)) {
                ZipEntry entry = new ZipEntry(fileName);
                zipOut.putNextEntry(entry);

                byte[] buffer = new byte[8192];
                int len;
                while ((len = fileIn.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, len);
                }
                zipOut.closeEntry();
            }
        }

        FileDataSource fds = new FileDataSource(zipFile) {
            @Override
            public String getName() {
                return fileName + ".zip";
            }
        };
        message.addAttachment(fds);
    }

    /**
     * Replays history from its last character (oldest) to index 0 (current), ignoring everything
     * but F, O and P; O counts as not passing. Each result that contradicts the current state
     * raises the level, and reaching notificationCount flips the state and resets the level, while
     * an agreeing result resets the level. Only a flip at index 0 returns a value. With
     * notificationCount 1, countState 1 and "PF", the state flips to false at F and back to true
     * at P, so the result is true; with count 2 and "FP" it is null.
     */
    private static Boolean getCurrentWobblerStatus(String history, int countState, int notificationCount) {
        Boolean state;
        Integer resultLevel;
        // countState gives the starting state and how close it already is to flipping: a positive
        // count starts passing with level notificationCount - countState, and a negative count
        // starts failing.
        if (countState > 0) {
            state = true;
            resultLevel = notificationCount - countState;
        } else {
            state = false;
            resultLevel = notificationCount + countState;
        }
        for (int i = history.length() - 1; i >= 0; i--) {
            char result = history.charAt(i);
            if ((result == 'F') || (result == 'O') || (result == 'P')) {
                boolean isPass = result == 'P';
                if (state != isPass) {
                    if (++resultLevel >= notificationCount) {
                        state = isPass;
                        resultLevel = 0;
                        if (i == 0) {
                            return state;
                        }
                    }
                } else {
                    resultLevel = 0;
                }
            }
        }
        return null;
    }

    /**
     * LastPassBatchDao.fetchLastPass runs first on all wobblers. Each history is cut to the
     * analyzed prefix and prefixed with the current P or F, so "PFFP" with lastAnalyzedBatch 2 and
     * a current failure becomes "FPF". A true status puts the result in fixed and takes it out of
     * regressions, false does the reverse, and null takes it out of both.
     */
    private static void suppressWobblers(List<TestResult> wobblers, int lastAnalyzedBatch) {
        LastPassBatchDao.fetchLastPass(wobblers);
        for (TestResult testResult : wobblers) {
            String history = testResult.getPastResults();
            if (history.length() < lastAnalyzedBatch) {
                lastAnalyzedBatch = history.length() - 1;
            }
            history = history.substring(0, lastAnalyzedBatch);
            String currentResult = "";
            if (testResult.isSuccess()) {
                currentResult = "P";
            } else if (testResult.isFailure()) {
                currentResult = "F";
            }
            history = currentResult + history;

            int countState = testResult.getResultCountState();
            // results without a count state are left as they are
            if (countState == 0) {
                // A zero count state leaves this result's place in fixed and regressions
                // untouched.
                continue;
            }

            Boolean status = getCurrentWobblerStatus(history, countState, testResult.getNotificationCount());
            if (status != null && status) {
                if (!fixed.contains(testResult)) {
                    fixed.add(testResult);
                }
            } else {
                fixed.remove(testResult);
            }
            if (status != null && !status) {
                if (!regressions.contains(testResult)) {
                    regressions.add(testResult);
                }
            } else {
                regressions.remove(testResult);
            }
        }
    }

    /**
     * firstBatch is the newer batch. File counts are assigned, but totalTests and passedTests are
     * added to their current values, so clearTestResults must run first for them to cover one
     * batch. For a.js#1 pass, a.js#2 fail and b.js#1 pass, the result is 2 files, 1 passed file, 3
     * tests and 2 passed tests.
     */
    protected static void compareBatches(List<TestResult> firstBatch, List<TestResult> secondBatch) {
        Map<String, TestResult> secondBatchTests = processBatch(secondBatch);
        Set<String> passedTestFileSet = new HashSet<String>();

        for (TestResult test : firstBatch) {
            passedTestFileSet.add(test.getTestFile());
        }
        totalTestFiles = passedTestFileSet.size();

        Map<String, String> lastResults = null;
        for (TestResult first : firstBatch) {
            totalTests++;
            String testName = first.getTestKey();
            TestResult second = secondBatchTests.get(testName);

            if (first != null && first.isSuccess()) {
                passedTests++;
            } else {
                // Any non-passing result removes its file from the set, so a file counts as passed
                // only if every one of its results succeeded.
                passedTestFileSet.remove(first.getTestFile());
            }

            if (first != null) {
                if (second == null) {
                    if (lastResults == null) {
                        // The last-pass lookup runs at most once and only when some test has no
                        // match in the second batch. A found value becomes a bare TestResult
                        // carrying just the result string.
                        lastResults = LastPassBatchDao.getLastTestResults(secondBatch);
                    }
                    String lastResult = lastResults.get(first.getTestKey());
                    if (lastResult != null) {
                        second = new TestResult();
                        second.setResult(lastResult);
                    }
                }
                if (second != null) {
                    // TestResult.isFix and isRegression decide the classification; pairs matching
                    // neither are left out of both lists.
                    if (TestResult.isFix(first.getResult(), second.getResult())) {
                        fixed.add(first);
                        log.info("fixed: " + first.getTestTag());
                    } else if (TestResult.isRegression(first.getResult(), second.getResult())) {
                        regressions.add(first);
                        log.info("regression: " + first.getTestTag());
                    }
                } else {
                    // no earlier result is known for this test, so treat it as a new test
                    if (first.isSuccess()) {
                        fixed.add(first);
                        log.info("First run success for new test " + first.getTestTag());
                        first.setDetails("*** First Run Success for New Test ***");
                    } else if (first.isFailure()) {
                        regressions.add(first);
                        log.info("First run failure for new test " + first.getTestTag());
                        String oldDetails = first.getDetails();
                        String newDetails = "*** First Run Failure for New Test ***";
                        if (oldDetails != null) {
                            newDetails += ": " + oldDetails;
                        }
                        first.setDetails(newDetails);
                    }
                }
            }
        }
        passedTestFiles = passedTestFileSet.size();
    }

    private static void setEmailSubjectAndFromField(MailMessage msg, String mode, String suiteName,
            boolean foundCommit, String user, Date batchStartTime, String commitMessage, String branch) {
        // Without a configured subject, the base subject and From address come from Utils; with
        // one, From is set to the launcher's sender address.
        String subject = config.getMailSubject();
        if (subject == null) {
            String target = BuilderSpecifier.isReifyCloud(suiteName) ?
                    ((TestRunnerLauncher) TestRunner.config).getReifyCloudTarget() : null;
            subject = Utils.getSubjectBaseAndSetFromFieldForEmail(msg, mode, suiteName, branch, target);
        } else {
            msg.setFrom(((TestRunnerLauncher) config).getSenderEmail());
        }

        StringBuilder builder = new StringBuilder(subject);
        // The change summary is added only when an earlier batch was found. Two regressions, one
        // fix and user u give "<base>2 regressions 1 fixed on checkin by u".
        if (foundCommit) {
            if (regressions.size() > 1) {
                builder.append(regressions.size()).append(" regressions ");
            } else if (regressions.size() == 1) {
                builder.append("1 regression ");
            }

            if (fixed.size() > 0) {
                builder.append(fixed.size()).append(" fixed ");
            }

            if (regressions.size() == 0 && fixed.size() == 0) {
                builder.append("no changes ");
            }
        }

        if (user != null) {
            builder.append("on checkin by ").append(user);
        }

        if (commitMessage != null) {
            int fLineEnd = commitMessage.indexOf("\n");
            // Only the first line of the commit message is kept, cut at the first newline when
            // that newline is not at position 0.
            if (fLineEnd > 0) {
                commitMessage = commitMessage.substring(0, fLineEnd);
            }
            builder.append(" \"").append(commitMessage).append("\"");
        }

        // Internal configs append a bracket of instance, optional start time and passed/total
        // files, e.g. " [local 5/7]" in local mode. If the instance lookup fails, the bracket has
        // no instance prefix.
        if (config.isInternal()) {
            String summary = passedTestFiles + "/" + totalTestFiles;
            if (batchStartTime != null) {
                java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                summary = dateFormat.format(batchStartTime) + " " + summary;
            }
            try {
                String instanceId = null;
                if ("Local".equals(mode)) {
                    instanceId = "local";
                } else {
                    // Fetches the batch-run record named by the autotest.batchRunDS global
                    // setting, keyed by batch start time, and reads its instanceId.
                    DSRequest dsReq = new DSRequest(Config.getGlobal().getString("autotest.batchRunDS"), "fetch");
                    dsReq.setCriteria("batchStartTime", batchStartTime);
                    Map batchRecord = dsReq.execute().getDataMap();
                    instanceId = (String) batchRecord.get("instanceId");
                }
                summary = instanceId + " " + summary;
            } catch (Exception shouldNotHappen) {
                log.error("Unable to obtain instanceId for batchStartTime: " + batchStartTime.toString());
            }

            builder.append(" [" + summary + "]");
        }

        msg.setSubject(builder.toString());
    }

    /**
     * Add recipients to {@link TemplatedMailMessage}. If both TO (alertEmail, repeatEmail) are null,
     * this method wont be able to add a valid TO address - and no email will be sent.
     *
     * @param alertEmail the to address to be used if regressions or fixed are present
     * @param repeatEmail the to address to be used if neither regressions nor fixed are present
     * @param ccEmail the cc address
     * @param resultsChanged whether or not regressions or fixes have occurred
     * @return a boolean indicating whether or not the addition was valid
     */
    private static boolean addEmailRecipients(TemplatedMailMessage msg, String alertEmail,
                                           String repeatEmail, String ccEmail, boolean resultsChanged) {
        // Each of the two addresses falls back on the other, so with only repeatEmail set, both
        // changed and unchanged runs go to repeatEmail. An empty or "." target means no email is
        // sent.
        if (alertEmail == null) {
            alertEmail = repeatEmail;
        } else if (repeatEmail == null) {
            repeatEmail = alertEmail;
        }
        String toEmail = resultsChanged ? alertEmail : repeatEmail;

        if (StringUtils.isEmpty(toEmail) || ".".equals(toEmail)) {
            log.warn("email enabled, but no valid to address was available for this batch run, based on your configuration - no email sent");
            return false;
        } else {
            msg.addRecipients(toEmail, Message.RecipientType.TO);
        }

        if (!StringUtils.isEmpty(ccEmail)) {
            msg.addRecipients(ccEmail, Message.RecipientType.CC);
        }

        return true;
    }

    /**
     * Builders count as one test per file. For the development suite, it depends on whether the
     * usual tests were disabled; for other suites, on isSmartGWTRunner.
     */
    private static boolean hasMultipleTestsPerFile(String suiteName) {
        if (BuilderSpecifier.isBuilderValid(suiteName)) {
            return false;
        } else {
            TestRunnerLauncher launcher = (TestRunnerLauncher) config;
            if (suiteName == null) {
                return !launcher.noUsualTests();
            } else {
                return new ShowcaseSpecifier(suiteName).isSmartGWTRunner();
            }
        }
    }

    protected static void sortTestResults() {
        Comparator comparator = new Comparator() {

            // Orders results by test file name, then by ascending test number within the same
            // file.
            public int compare(Object object1, Object object2) {
                TestResult testResult1 = (TestResult) object1;
                TestResult testResult2 = (TestResult) object2;

                if (testResult1.getTestFile().equals(testResult2.getTestFile())) {
                    return testResult1.getTestNumber() - testResult2.getTestNumber();
                }
                return testResult1.getTestFile().compareTo(testResult2.getTestFile());
            }
        };

        Collections.sort(fixed, comparator);
        Collections.sort(regressions, comparator);

    }

    /**
     * Replaces the lists instead of clearing them, so lists already placed in an earlier data map
     * keep their contents. localResults is not touched.
     */
    protected static void clearTestResults () {
        totalTests = 0;
        totalTestFiles = 0;
        passedTests = 0;
        passedTestFiles = 0;
        fixed = new ArrayList();
        regressions = new ArrayList();
        serverLogFileName = null;
    }

    protected static double getPassRatio() {
        // The cast avoids integer division: 2 passed out of 3 gives about 0.667, and zero tests
        // gives 0.
        return totalTests > 0 ? (passedTests / (double) totalTests) : 0d;
    }


    //
    // Utility functions
    //

    public static void setConfiguration(TestRunnerConfiguration config) {
        // Installs the configuration here and pushes it to the helpers and DAOs that read their
        // own copy.
        TestRunner.config = config;
        TestRunnerHelper.setConfiguration(config);
        TestShowcaseHelper.setConfiguration(config);
        BatchRunDao.setConfiguration(config);
        TestResultDao.setConfiguration(config);
    }

    /**
     * Returns the suite name in camelCase, using the builder form if the suite is a builder
     * and the showcase form otherwise.
     */
    public static String getSuiteNameAsCamelCase(String suiteName) {
        // Tries the builder form first and falls back to the showcase form, passing "standAlone"
        // as its second argument.
        String camelSuite = BuilderSpecifier.getBuilderAsCamelCase(suiteName);
        if (camelSuite != null) {
            return camelSuite;
        }
        return ShowcaseSpecifier.getShowcaseAsCamelCase(suiteName, "standAlone");
    }

    /**
     * Returns the suite name for use in urls and file names, with "dottest" standing in for the
     * development suite (null).
     */
    public static String getSuiteNameAsUrlParameter(String suiteName) {
        return suiteName != null ? suiteName : "dottest";
    }
}
