/*
 * Runs test suites through helper classes and turns each test case's outcome into TestResult
 * records in a shared static list. After a run it keeps one record per test key, can write server
 * logs to a temporary file, and can store the records through TestResultDao. Later calls compare a
 * newer batch with an older one and fill static regression and fix lists plus pass counters. Those
 * lists and counters feed the subject and template of an HTML report email. On the AWS path,
 * BatchRunDao states decide which predecessor or successor batches are diffed, and each diff
 * updates the state. collectLocalResults must run before a test run for results to be collected,
 * and clearTestResults must run between comparisons because compareBatches adds to the counters.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;
import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.mail.MailMessage;
import com.belvenix.mail.TemplatedMailMessage;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.File;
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
 * All state is static, so one process can work on one batch comparison at a time. Several methods
 * cast the inherited config to TestRunnerLauncher, so those paths need a configuration of that
 * type, installed through setConfiguration.
 */
public class TestRunner extends ConfiguredBase {

    /**
     * Caps how many BatchRun commit times lastBatchesForTimestamp scans when it has no target
     * batch time.
     */
    private static final int COMMIT_SEARCH_DEPTH = 50;

    private static Logger log = new Logger(TestRunner.class.getName());

	/**
	 * Uses the TMP_DIR environment variable when it is set, otherwise /tmp. The generated server
	 * log file, the awslogs lookup and the uploadServerLogs marker file all live under it.
	 */
	private static String tmpDir = (System.getenv("TMP_DIR") != null) ?
		System.getenv("TMP_DIR") : "/tmp";

	/**
	 * Incremented by compareBatches on every call, so a second comparison without clearTestResults
	 * adds to the first one's counts.
	 */
	private static int totalTests = 0;
	private static int passedTests = 0;
	/**
	 * Assigned outright by compareBatches: the number of distinct test files in the newer batch.
	 */
	private static int totalTestFiles = 0;
	/**
	 * Number of distinct files in the newer batch whose results were all successes, set at the end
	 * of compareBatches.
	 */
	private static int passedTestFiles = 0;

	/**
	 * Filled by compareBatches, adjusted by suppressWobblers and sorted by sortTestResults, then
	 * read by the subject builder and the mail template. clearTestResults replaces this list and
	 * fixed with new ones.
	 */
	private static List<TestResult> regressions = new ArrayList<TestResult>();
	private static List<TestResult> fixed = new ArrayList<TestResult>();

	/**
	 * Non-null only when a server log file with content exists. Every report email attaches this
	 * file.
	 */
	private static String serverLogFileName = null;
	/**
	 * Null means results are not being collected. The callback in testAll and the method testUrl
	 * append to it only after collectLocalResults has created it.
	 */
	private static ArrayList<TestResult> localResults = null;

    /***
     * Represents the results of a particular batch.
     *
     * The 'batchStartTime' attribute indicates when the batch started.
     */
	public static class BatchResults {
		/**
		 * The start time of a batch is the key the DAOs use to fetch its results and state.
		 */
		private Date batchStartTime;
		/**
		 * Holds the list reference passed to the constructor. In this class it is newest-first
		 * ordered only by the callers that build the batch lists.
		 */
		private List<TestResult> results;

		protected Date getBatchStartTime() {
			return batchStartTime;
		}

		protected List<TestResult> getResults() {
			return results;
		}

		public BatchResults(Date batchStartTime, List<TestResult> results) {
			this.batchStartTime = batchStartTime;
			this.results = results;
		}

		/**
		 * Builds a new list on each call holding the results flagged as wobblers, in their
		 * original order. An empty batch gives an empty list.
		 */
		public List<TestResult> getWobblers() {
			List<TestResult> wobblers = new ArrayList<TestResult>();
			for (TestResult testResult : results) {
				if (testResult.isWobbler()) {
					wobblers.add(testResult);
				}
			}
			return wobblers;
		}

	}

	/**
	 * Assembles the command-line options from several sources, parses them, and hands the parsed
	 * line to TestRunnerLauncher.launch along with the driver class.
	 */
	public static void main(String[] args)
		throws Exception
	{
        // Initialises the framework before any option or configuration class is touched.
        ISCInit.go(TestRunner.class.getName());

        CommandLineParser parser = new DefaultParser();

        Options options = new Options();
        // 1) add options for TestRunnerLauncher itself
        TestRunnerLauncher.addOptions(options);

        // 2) Add a few extra options specific to TestRunner
        String details = "Sets the OPT for this batch run; it will be included in any commit to the" +
			" BatchRun DS and in any email notification";
        // Fills the OPT placeholder of the shared description, so this option reads "Sets the user
        // name for this batch run; ...". The next option reuses the same text with "log message".
        options.addOption("un", "user-name", true, details.replaceFirst("OPT", "user name"));
        options.addOption("lg", "batch-log", true, details.replaceFirst("OPT", "log message"));
        options.addOption("re", "repeat-email", true, "Recipient(s) to email if no fixes or " +
			"regressions have occurred in batch");
        options.addOption("ms", "mail-subject", true, "Subject line to use for email");
        options.addOption("se", "sender-email", true, "Sender email address to set for all batch reports");

        // 3) Relevant driver configuration properties
		options = TestRunnerLauncher.filterAndAddOptions(options, DriverConfiguration.class);

        // 4) Enable piped log messages from the command line
        options.addOption("lp", "piped-log", false, "Signals that a log message will be piped to stdin " +
				"of the TestRunner process. Message itself used identically to that of -lg option");

        // Stays null only when parsing throws, and that path returns before the value is used.
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
        } catch (MissingOptionException moe) {
            String descr = "[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
                "Runs the Java TestRunner Framework using the options provided. " +
                "If any extra arguments are supplied on the command line without associated options, " +
                "they are interpreted as regex patterns to match against any test scripts " +
                "underneath the test script root directory.";
            // Prints usage together with the parser's message about the missing option, then
            // returns without launching.
            Utils.outputHelp(descr, options, moe.getMessage());
            return;
        }

        // A help request prints usage and exits the JVM with status 0, so no tests run.
        if (line.hasOption("h")) {
            String descr = "[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
                "Runs the Java TestRunner Framework using the options provided. " +
                "If any extra arguments are supplied on the command line without associated options, " +
                "they are interpreted as regex patterns to match against any test scripts " +
                "underneath the test script root directory.";
            Utils.outputHelp(descr, options);
            System.exit(0);
        }
        // The launcher receives the parsed line, the usage text and the full option set, and uses
        // the driver class to run the batch.
        TestRunnerLauncher.launch(null, line, "[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
                "Runs the Java TestRunner Framework using the options provided. " +
                "If any extra arguments are supplied on the command line without associated options, " +
                "they are interpreted as regex patterns to match against any test scripts " +
                "underneath the test script root directory.", options, TestRunnerDriver.class);
	}

	/**
	 * Runs the selected scripts or showcase and collects the outcomes through a callback. It then
	 * keeps one result per test key, optionally writes a server log file, and formats every kept
	 * result. Only when storeToDb is set are the results persisted.
	 */
	protected static void testAll(
			final Date batchStartTime,
			final String browser,
			boolean storeToDb,
			boolean noSelenium,
			boolean noUsualTests,
			boolean batch,
			final String showcase,
			final String branch,
			String[] scripts)
	{
		// Define the result processor.

		TestRunnerHelper.TestCallback callback = new TestRunnerHelper.TestCallback() {
			// Checks each case in a fixed order: timeout, then unparseable response, then Selenium
			// error, then normal results. Each error case logs the problem and adds one synthetic
			// TestResult per test file. It is recorded as test number 1 and carries the case's
			// start and end times and notification count.
			@Override
			public void onTestResults(TestCaseResults testCaseResults) {
			    int notificationCount = testCaseResults.getNotificationCount();
				if (testCaseResults.isTimeoutError()) {
					int timeout = testCaseResults.getTimeoutInSeconds();
					log.error(testCaseResults.getTestName() + ": test failed due to timeout");
					if (localResults != null) {
						TestResult timeoutResult = new TestResult();
						timeoutResult.setIdentifiers(branch, showcase, batchStartTime);
						timeoutResult.setResult("timeout");
						// The partial report is appended with no separator. A 30-second timeout
						// gives "TestCase results have not appeared after 30 seconds" followed
						// directly by the report text.
						String details = "TestCase results have not appeared after " +
								timeout +
								" seconds" +
								testCaseResults.getPartialReport();
						timeoutResult.setDetails(details);
						timeoutResult.setStartTime(testCaseResults.getStartTime());
						timeoutResult.setEndTime(testCaseResults.getEndTime());
						timeoutResult.setTestNumber(1);
						timeoutResult.setTestFile(testCaseResults.getTestName());
						timeoutResult.setNotificationCount(notificationCount);
						localResults.add(timeoutResult);
					}
				} else if (testCaseResults.getUnparsableResponse() != null) {
					log.error(testCaseResults.getTestName() + ": test response incorrect:\n" +
						testCaseResults.getUnparsableResponse());

					if (localResults != null) {
						TestResult unparseableResult = new TestResult();
						unparseableResult.setIdentifiers(branch, showcase, batchStartTime);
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
					log.error(testCaseResults.getTestName() + ": Selenium exception reported:\n" +
						testCaseResults.getSeleniumError());
					if (localResults != null) {
						TestResult errorResult = new TestResult();
						errorResult.setIdentifiers(branch, showcase, batchStartTime);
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
					// In the normal case each result is logged, failures at error level. Each
					// result is then tagged with the branch, showcase and batch start time before
					// it joins localResults.
					log.info("results for " + testCaseResults.getTestName() + ":");
					for (TestResult tr : testCaseResults.getTestResults()) {
					    if (TestResult.isFailure(tr.getResult())) {
							log.error("error: " + tr.getDetails());
						} else {
							log.info(tr.getResult() + ": " + tr.getDetails());
						}

						if (localResults != null) {
							tr.setIdentifiers(branch, showcase, batchStartTime);
							localResults.add(tr);
						}
					}
				}
			}
		};

		// Run the tests

		if (showcase == null) {
			// Without a showcase, the general helper runs with Selenium and usual tests enabled as
			// the inverse of the no-flags. The batch flag is passed only here.
			TestRunnerHelper.testAll(
				browser, !noSelenium, !noUsualTests, scripts, batch, callback);
		} else {
			// The showcase string chooses between the two showcase helpers. The isSmartGWTRunner
			// helper receives neither the Selenium nor the usual-test flag.
			ShowcaseSpecifier specifier = new ShowcaseSpecifier(showcase);
			if (specifier.isSmartGWTRunner()) {
				SgwtRunnerHelper.testAll(browser, scripts, specifier, callback);
			} else {
				TestShowcaseHelper.testAll(
					browser, !noSelenium, !noUsualTests, scripts, specifier, callback);
			}
		}

		// Drop duplicate results, then store the results in the database
		filterLocalResults();
		// Runs only when server logs are both saved and emailed. It comes after filterLocalResults
		// so that duplicate results do not write their logs twice.
		if ( config.shouldSaveServerLogs() && config.shouldEmailServerLogs() ) {
		    generateServerLogFile(showcase, batchStartTime);
		}

        // Details and logs are formatted for every kept result, whether or not they are stored
        // afterwards.
        for (TestResult tr : localResults) {
            tr.formatDetailsAndLogs();
        }

		if (!storeToDb) return;

		// The try wraps the whole loop, so the first failing insert stops the rest. Results
		// already added stay in the database.
		try {
			for (TestResult tr : localResults) {
				// Persists a TestResult built from each collected result with the two-argument
				// constructor, rather than the collected object itself.
				TestResultDao.add(new TestResult(tr, true));
			}
		} catch (Exception e) {
			log.error("unable to persist test results", e);
		}
	}

	/**
	 * Gathers the server logs of every collected result into one text file named after the
	 * showcase. The file's path is recorded for attachment only if at least one result had logs.
	 */
	protected static void generateServerLogFile(String showcase, Date batchStartTime) {
		String showcaseName = ShowcaseSpecifier.getShowcaseAsUrlParameter(showcase);

		String fileName = tmpDir + "/" + showcaseName + "-server-logs.txt";
		try {
			// Removes any file left by an earlier run, so the file holds only this batch's
			// content.
			new File(fileName).delete();

			// On AWS the file starts with a header naming the instance id recorded for this batch.
			if ( ((TestRunnerLauncher)config).onAwsServer() ) {
                    String awsId = BatchRunDao.getAwsInstanceId(batchStartTime);
                    Utils.dumpStringToFile(fileName,
					    "********** AWS Server " + awsId +
							" Logs for Showcase " + showcaseName + " **********\n");
			}

			int nTotalLogs = 0;

			for (TestResult tr : localResults) {
				String logs = tr.getServerLogs();
				if (logs == null || logs.length() == 0) continue;

				Utils.dumpStringToFile(fileName, ">>> " + tr.getTestFile() +
					" #" + tr.getTestNumber() + "\n");
				Utils.dumpStringToFile(fileName, logs);
				++nTotalLogs;
			}

			// A file containing at most the AWS header is deleted instead of attached, and
			// serverLogFileName keeps its previous value.
			if (nTotalLogs > 0) {
				serverLogFileName = fileName;
			} else {
				new File(fileName).delete();
			}
		} catch (Exception e) {
			// Any failure is only logged, so the email is sent without the attachment.
			log.error("failed to create server log file " + fileName, e);
		}
	}

	/**
	 * Tests a single URL. Each result is either written to the database at once (storeToDb) or
	 * appended to localResults. If neither applies, it is only logged.
	 */
	protected static void testUrl(
		final Date batchStartTime,
		String url,
		final String browser,
		boolean storeToDb,
		final String showcase,
		final String branch)
	{
		log.info("testing " + url);
		TestCaseResults results = TestRunnerHelper.test(url, browser);
		// A null result means the helper skipped the test. A timeout is logged without adding any
		// result record.
		if (results == null) {
			log.warn("test disabled");
		} else if (results.isTimeoutError()) {
			log.error("test failed due timeout");
		} else {
			for (final TestResult tr : results.getTestResults()) {
				if (TestResult.isFailure(tr.getResult())) {
					log.error("error: " + tr.getDetails());
				} else {
					log.info(tr.getResult() + ": " + tr.getDetails());
				}

				// With storeToDb false and collection not started, the result is logged and
				// dropped.
				if (!storeToDb && localResults == null) continue;

				// The try sits inside the loop, so one failed insert does not stop the remaining
				// results.
				try {
					tr.setIdentifiers(branch, showcase, batchStartTime);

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

	protected static void createBatchRunRecord(Date batchStartTime, String batchLog, String user,
			String branch, boolean parseLog) throws Exception  {
		// The modified-file list is extracted from the commit log only when parseLog is set;
		// otherwise an empty string is stored. The full log is kept in both cases.
		BatchRunDao.add(batchStartTime, user, branch, parseLog ? Utils.getModifiedFilesFromCommitSpam(batchLog) : "", batchLog);
	}

	protected static void completeBatchRunRecord(Date batchStartTime) throws Exception {
		// Looks up the batch by its start time and records its end.
		BatchRunDao.setBatchEndTime(batchStartTime);
	}
	
	/**
	 * Returns the exception instead of throwing it, so a caller can test its type and retry. A
	 * return value of null means the send succeeded.
	 */
	private static Exception sendDifferencesEmail(TemplatedMailMessage message) {
		try {
			message.send();
		} catch (Exception e) {
			log.warn(e);
			e.printStackTrace();
			return e;
		}
		return null;
	}

	/**
	 * Compares the locally collected results with the newest stored batch for the timestamp, then
	 * emails a report in "Local" mode.
	 */
	protected static void sendLocalDifferencesEmail(
			String alertEmail,
			String repeatEmail,
			String ccEmail,
			String timestamp,
			String showcase,
			String branch)
		throws Exception
	{
		// Only one batch is requested because the local results themselves play the role of the
		// newer batch.
		List<BatchResults> lastBatches = lastBatchesForTimestamp(
			timestamp, showcase, branch, 1);

		final boolean firstBatchFound = lastBatches.size() > 0;

		List<TestResult> firstBatch;
		if (firstBatchFound) {
			firstBatch = lastBatches.get(0).getResults();
		} else {
			// With no earlier batch, every local test counts as new. A success is then reported as
			// a first-run fix and a failure as a first-run regression, unless LastPassBatchDao
			// supplies a last result.
			firstBatch = new ArrayList<TestResult>();
		}

		compareBatches(localResults, firstBatch);
		sortTestResults();

		TemplatedMailMessage msg = new TemplatedMailMessage();

		// Any fix or regression selects the alert recipients. A run with no changes goes to the
		// repeat recipients.
		boolean important = fixed.size() > 0 || regressions.size() > 0;
		// Returns without sending when no usable recipient address is found.
		if (!addEmailRecipients(msg, alertEmail, repeatEmail, ccEmail, important)) return;
		setEmailSubjectAndFromField(msg, "Local", showcase, firstBatchFound, null, null, null, null);
		msg.addHeader("Content-Type", "text/html");

		Map<String, Object> dataMap = new HashMap<String, Object>();

		dataMap.put("fixed", fixed);
		dataMap.put("regression", regressions);

		// Per-test totals are added only for showcases that run several tests per file. File-level
		// totals are always added.
		if (hasMultipleTestsPerFile(showcase)) {
			dataMap.put("totalTests", totalTests);
			dataMap.put("passedTests", passedTests);
		}

		dataMap.put("totalTestFiles", totalTestFiles);
		dataMap.put("passedTestFiles", passedTestFiles);
		dataMap.put("firstBatchFound", firstBatchFound);
			
		msg.setContextMap(dataMap);

		if (serverLogFileName != null) 
			msg.addAttachment(new FileDataSource(serverLogFileName));

		String mailTemplate = config.getMailTemplate();
		msg.setTemplateFile(mailTemplate);
		msg.buildMessage(dataMap, mailTemplate);
		// The send result is ignored here, so a failure is only logged.
		sendDifferencesEmail(msg);
	}

	/**
	 * Diffs the first two batches of the list (index 0 the newer, index 1 the older), adds history
	 * for changes and wobblers, and emails the report. With fewer than two batches it does
	 * nothing.
	 */
	private static void sendDifferencesEmailInternal(
			String alertEmail,
			String repeatEmail,
			String ccEmail,
			List<BatchResults> batchesToCompare,
			String user,
			String batchLog,
			String cvsDate,
			String showcase,
			String branch,
			String newState)
	throws Exception
	{
		// The cast requires the configuration to be a TestRunnerLauncher.
		TestRunnerLauncher launcher = ((TestRunnerLauncher)config);

		log.info("email targets: " + alertEmail + ", " + repeatEmail + ", " + ccEmail );
		// Perform computation to find differences from this batch to the prior batch

		if (batchesToCompare.size() > 1) {
			final BatchResults newBatch = batchesToCompare.get(0);
			final BatchResults oldBatch = batchesToCompare.get(1);

			// Fills the static fixed and regression lists and the counters that the subject and
			// template read below.
			compareBatches(newBatch.getResults(), oldBatch.getResults());

			// A history depth of 0 or less skips both history passes and wobbler suppression.
			int nHistoricalResults = config.getHistoryDepth();

			if (nHistoricalResults > 0) {

				List<TestResult> wobblers = newBatch.getWobblers();
				if (wobblers.size() > 0) {
					// The history runs back from the older batch. Links are skipped for wobblers
					// because only their result letters are analysed. The return value is the
					// index of the first already-analysed batch in that history, or -1.
					int lastAnalyzedBatch = addHistoryForChanges(
						oldBatch.getBatchStartTime(),
						showcase,
						branch,
						nHistoricalResults,
						wobblers,
						true);
					if (lastAnalyzedBatch >= 0) {
						// Can move wobblers into or out of the fixed and regression lists, so it
						// must run before the union below is built.
						suppressWobblers(wobblers, lastAnalyzedBatch);
					}
				}

				// History is rebuilt for every reported change, including wobblers kept in the
				// lists. addHistoryForChanges first clears their past results and this time adds
				// links.
				List<TestResult> changes = ListUtils.union(regressions, fixed);

				if (changes.size() > 0) {
					addHistoryForChanges(oldBatch.getBatchStartTime(), showcase, branch, nHistoricalResults, changes, false);
				}
			}

			sortTestResults();

			// We have results - send email

			TemplatedMailMessage msg = new TemplatedMailMessage();
			boolean important = fixed.size() > 0 || regressions.size() > 0;
			if (!addEmailRecipients(msg, alertEmail, repeatEmail, ccEmail, important)) return;
			Date newBatchStartTime = newBatch.getBatchStartTime();
			// Only the first line of the extracted commit message reaches the subject.
			setEmailSubjectAndFromField(msg, "Auto", showcase, true, user, newBatchStartTime, launcher.extractCommitMessage(batchLog), branch);
			msg.addHeader("Content-Type", "text/html");

			Map<String, Object> dataMap = new HashMap<String, Object>();

			dataMap.put("fixed", fixed);
			dataMap.put("regression", regressions);
			// Marks the report as best effort when it has changes and was requested with state
			// "R!". validateCommitRecord uses that state when it diffs against the latest passing
			// batch instead of the predecessor.
			if(important && "R!".equalsIgnoreCase(newState)) {
				dataMap.put("bestEffortDiff", true);
			}
			if (config.canParseLog()) {
				if (Utils.isCvsSpam(batchLog)) {
					// Splits the log just after the "<body>" tag. "<html><body>x" gives the header
					// "<html><body>" and the footer "x". Logs that Utils.isCvsSpam does not
					// recognise go entirely into the footer.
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
				// When the log cannot be parsed, the raw log is passed to the template unchanged.
				dataMap.put("batchLog", batchLog);
			}
			if (hasMultipleTestsPerFile(showcase)) {
				dataMap.put("totalTests", totalTests);
				dataMap.put("passedTests", passedTests);
			}
			dataMap.put("firstBatchFound", true);
			dataMap.put("totalTestFiles", totalTestFiles);
			dataMap.put("passedTestFiles", passedTestFiles);

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dataMap.put("batchStartTime", dateFormat.format(newBatchStartTime));
			dataMap.put("branch", branch);
			// Epoch milliseconds of the newer batch's start time, alongside the formatted start
			// time above.
			dataMap.put("batchMillis", newBatch.getBatchStartTime().getTime());
			dataMap.put("showcase", ShowcaseSpecifier.getShowcaseAsUrlParameter(showcase));

			msg.setContextMap(dataMap);
			if (serverLogFileName != null) msg.addAttachment(new FileDataSource(serverLogFileName));

			String mailTemplate = config.getMailTemplate();
			msg.setTemplateFile(mailTemplate);
			msg.buildMessage(dataMap, mailTemplate);

			// Attempt to send differences report - if sending fails and we're running
			// on AWS with an attachment, re-send the message without the attachment.

			if (sendDifferencesEmail(msg) instanceof SMTPSendFailedException && ((TestRunnerLauncher)config).onAwsServer()) {
			    // The resend happens only when the first send failed with an SMTP send failure on
			    // AWS and there was an attachment to drop.
			    if (serverLogFileName != null) {
					log.warn("Reattempting to send differences report without attachment");
					// Marker file signalling that the server logs should be uploaded
					new File(tmpDir + "/uploadServerLogs").createNewFile();
					// Clears the attachments so the second attempt sends only the body. Its result
					// is ignored.
					msg.resetAttachments();
					sendDifferencesEmail(msg);
				}
			}
		}
	}

	/**
	 * Loads both batches from the database, emails their differences, then records newState on the
	 * newer batch.
	 */
	protected static void sendDifferencesEmailFromBatchTimes(
			String user,
			String alertEmail,
			final Date batchStartTimeNew,
			final Date batchStartTimeOld,
			String cvsSpam,
			String cvsDate,
			final String showcase,
			final String branch,
			String newState)
			throws Exception
	{
		final List<TestResult> newTests = TestResultDao.getTestsForBatch(batchStartTimeNew, showcase, branch);
		final List<TestResult> oldTests = TestResultDao.getTestsForBatch(batchStartTimeOld, showcase, branch);

		// The older batch is checked first. If either batch has no results the method logs and
		// returns, so neither an email nor a state change happens.
		if (oldTests == null || oldTests.size() == 0) {
			log.error("Older test results can't be found for " + batchStartTimeOld +
					", showcase " + showcase + ", branch " + branch + "!");
			return;
		}

		if (newTests == null || newTests.size() == 0) {
			log.error("Newer test results can't be found for " + batchStartTimeNew +
					", showcase " + showcase + ", branch " + branch + "!");
			return;
		}

		TestRunnerLauncher launcher = ((TestRunnerLauncher)config);

		// The repeat recipient is the user's own address and the cc comes from the launcher. The
		// list passed in holds the new batch at index 0 and the old one at index 1.
		sendDifferencesEmailInternal(
			alertEmail,
			launcher.getEmailForUser(user),
			launcher.getCcEmail(),
			new ArrayList<BatchResults>() {{
				add(new BatchResults(batchStartTimeNew, newTests));
				add(new BatchResults(batchStartTimeOld, oldTests));
			}},
			user,
			cvsSpam,
			cvsDate,
			showcase,
			branch, newState);

		// Runs after the internal send even when that send returned early for lack of recipients
		// or batches.
		BatchRunDao.setState(batchStartTimeNew, showcase, newState);
		log.info("Changed the state of batch " + batchStartTimeNew + " to " + newState);
	}

	/**
	 * Off AWS, diffs the last two batches for the timestamp. On AWS, it diffs the current batch
	 * against its predecessor and then its successor against the current batch. Each successful
	 * pairing sets the newer batch's state.
	 */
	protected static void sendDifferencesEmail(
			String alertEmail,
			String repeatEmail,
			String ccEmail,
			String user,
			String timestamp,
			String batchLog,
			String cvsDate,
			String showcase,
			String branch,
			Date batchStartTime,
			boolean onAwsServer)
	throws Exception
	{
		// Passing null as the new state means no "R!" best-effort flag can be set off AWS.
		if (!onAwsServer) {

			List<BatchResults> lastBatches = lastBatchesForTimestamp(
				timestamp, showcase, branch, 2);

			sendDifferencesEmailInternal(
				alertEmail,
				repeatEmail,
				ccEmail,
				lastBatches,
				user,
				batchLog,
				cvsDate,
				showcase,
				branch,
				null);

		} else {
			log.info("Beginning sendDifferencesEmail processing for batch " + batchStartTime);

				// Phase I:  Identify a predecessor to send differences:
				BatchRunDao.assertState(batchStartTime, showcase, "t");

				// A missing predecessor raises InconsistentBatchRunTableException, so Phase II is
				// not reached.
				Date predecessorBatchTime = BatchRunDao.getPredecessorBatchStartTime(batchStartTime, branch);

				if (predecessorBatchTime == null) {
					throw new InconsistentBatchRunTableException(
							"No predecessor found for " + batchStartTime + ", branch " + branch);
				}

				String predecessorState = BatchRunDao.getState(predecessorBatchTime, showcase);
				log.info("Predecessor for batch " + batchStartTime + ", batch " +
						predecessorBatchTime + " has state " + predecessorState);


				// The predecessor's state is matched case-insensitively against T or R, and a
				// match causes the current batch's state to be set to "r".
				if (Utils.matchRegExp("(?i)T|R", predecessorState)) {
					sendDifferencesEmailFromBatchTimes(
							user,
							alertEmail,
							batchStartTime,
							predecessorBatchTime,
							batchLog,
							cvsDate,
							showcase,
							branch,
							"r");

					log.info("Attempted to send differences email for batches " +
							batchStartTime + " (current) and " +
							predecessorBatchTime + " (predecessor)");
				} else {
					log.info("Predecessor batch " + predecessorBatchTime + " current state doesn't " +
							"permit us to send out a differences email");
				}

				// clear test results before diffing against the successor batch
				clearTestResults();

				// Phase II:  Diff the next batch to the current batch
				Date successorBatchTime = BatchRunDao.getSuccessorBatchStartTime(batchStartTime, branch);

				if (successorBatchTime != null) {
					TestRunnerLauncher.InstanceProperties properties =
							TestRunnerLauncher.getInstanceProperties(successorBatchTime, true);
					if (properties != null) {
						String successorState = BatchRunDao.getState(properties.instanceBatchTime, showcase);

						log.info("The successor batch " + successorBatchTime + " has state " + successorState );

						// This comparison is case-sensitive, unlike the predecessor check, so only
						// an exact "T" allows the successor diff. That diff sets the successor's
						// state to "R".
						if (successorState != null && successorState.equals("T")) {
							sendDifferencesEmailFromBatchTimes(
									properties.instanceUsername,
									properties.instanceEmail,
									properties.instanceBatchTime,
									batchStartTime,
									properties.instanceCvsSpam,
									properties.instanceCvsDate,
									showcase,
									branch,
									"R");

							log.info("Attempted to send differences email for batches " +
									successorBatchTime + " (successor) and " +
									batchStartTime + " (current)");
						}
					}
				}
			log.info("Completed sendDifferencesEmail processing for batch " + batchStartTime);
		}
	}

	//
	//	Attempt to diff a batch against an earlier batch, if possible, and return its current state
	//

	protected static String reportAndValidateBatch(
			Date currentBatchStartTime,
			Date earlierBatchStartTime,
			String showcase,
			String branch,
			String validatedState,
			String validatedMessage,
			String earlierBatchType)
			throws Exception
	{
		// Returns the current batch's state after at most one diff attempt. A null earlier batch,
		// an earlier state not matching T or R, or missing instance properties all skip the
		// attempt.
		if ( earlierBatchStartTime != null ) {
			String earlierState = BatchRunDao.getState(earlierBatchStartTime, showcase);
			if ( Utils.matchRegExp("(?i)T|R", earlierState) ) {

                // The instance properties for the current batch supply the user, email and commit
                // data for the report.
                TestRunnerLauncher.InstanceProperties properties =
                        TestRunnerLauncher.getInstanceProperties(currentBatchStartTime, false);
                if (properties != null) {
                	sendDifferencesEmailFromBatchTimes(
                            properties.instanceUsername,
                            properties.instanceEmail,
                            currentBatchStartTime,
                            earlierBatchStartTime,
                            properties.instanceCvsSpam,
                            properties.instanceCvsDate,
                            showcase,
                            branch,
                            validatedState);

                    log.info("Attempted to send failsafe " + validatedMessage +
							" for batches " + currentBatchStartTime + " (current) and " +
							earlierBatchStartTime + " " + earlierBatchType);
				}
			}
		}

		// Re-reads the state so the caller sees any change made by the send, such as "R" or "R!".
		return BatchRunDao.getState(currentBatchStartTime, showcase);
	}

	protected static void validateCommitRecord(Date batchStartTime, String branch)
			throws Exception
	{
		// Does nothing for batches already validated or for branches not approved.
		if (BatchRunDao.isBatchValidated(batchStartTime)) {
			return;
		}

		if (!TestRunnerLauncher.isBranchApproved(branch)) {
			return;
		}

		// Identify predecessor

		Date predecessorBatchTime = BatchRunDao.getPredecessorBatchStartTime(batchStartTime, branch);
		String failsafeReport = "";

		// Checks every valid showcase of the branch at this batch time. Showcases still in state T
		// are diffed again, and any that end unlaunched, failed or unreported are collected into
		// one report.
		List<String> showcases = ShowcaseSpecifier.getValidShowcases(branch, batchStartTime);
		log.info("Beginning validateCommitRecord for batch " + batchStartTime);

		for ( int i=0; i< showcases.size(); i++ ) {
			String showcase = showcases.get(i);
			String showcaseName = ShowcaseSpecifier.getPrintableShowcaseDescription(showcase);
			// Attaches an existing AWS log file for this showcase, if one is found, to any email
			// sent below.
			configureServerLogFile(showcase, batchStartTime);

			String state = BatchRunDao.getState(batchStartTime, showcase);
			// The first attempt diffs against the predecessor and sets state "R" if it succeeds.
			if ("T".equalsIgnoreCase(state)) {
				state = reportAndValidateBatch(
						batchStartTime,
						predecessorBatchTime,
						showcase,
						branch,
						"R",
						"differences email",
						"(predecessor)");
			}

			// If the predecessor diff did not change the state, it falls back to the latest
			// passing batch and sets "R!", which marks the email as best effort.
			if ("T".equalsIgnoreCase(state)) {
				Date latestComparableBatchTime = 
						BatchRunDao.getLatestPassingBatchStartTime(batchStartTime, showcase, branch, null);
				state = reportAndValidateBatch(
						batchStartTime,
						latestComparableBatchTime,
						showcase,
						branch,
						"R!",
						"best-effort differences email",
						"(earlier)");
			}

			// Showcases whose final state is none of these add no line. Two showcases, one never
			// launched and one in state L, give "A never launched<br>B failed before
			// completion<br>".
			if (state == null) {
				failsafeReport += showcaseName + " never launched<br>";
			} else if ("L".equalsIgnoreCase(state)) {
				failsafeReport += showcaseName + " failed before completion<br>";
			} else if ("T".equalsIgnoreCase(state)) {
				failsafeReport += showcaseName + " did not report test result differences<br>";
			}

			// Resets counters, lists and the attached log file, so each showcase's diff starts
			// fresh.
			clearTestResults();
		}

        // Sets the awsCrash status of the batch to true after every showcase has been checked,
        // whether or not a report is sent.
        BatchRunDao.updateBatchStatus(batchStartTime, "awsCrash", true);

        String status = BatchRunDao.getBatchProperty(batchStartTime, "completionStatus");
        // A failed JavaDoc build is reported only when no showcase produced a report line.
        if (failsafeReport.length() == 0 && "smartGwtEeJavaDocFailed".equals(status)) {
            failsafeReport = "SmartGWT EE JavaDoc build failed<br>";
        }

        if ( failsafeReport.length() > 0 ) {
            // Retrieving AWS instance Ids
            String currentInstanceId = BatchRunDao.getAwsInstanceId(batchStartTime);
            String predecessorInstanceId = BatchRunDao.getAwsInstanceId(predecessorBatchTime);

            // Report an error
            log.info("Sending a report of commit record for batch " + batchStartTime);
            // Passing an array hands the HTML report and both instance ids to the script as
            // separate arguments without splitting them on spaces.
            Process reportShell = Runtime.getRuntime().exec(new String[] {
            		"reportCommitDebug.sh",
					failsafeReport,
					currentInstanceId,
					predecessorInstanceId});
			// Blocks until the script exits. A non-zero code is only logged as a warning.
			int exitCode = reportShell.waitFor();

			if (exitCode != 0) {
				log.warn("Reporting of the commit record for batch " +
						batchStartTime + " has failed with code " + exitCode);
			}
        }

        log.info("Completed validateCommitRecord for batch " + batchStartTime);
    }

	/**
	 * Points serverLogFileName at a downloaded AWS log file named from the showcase and the
	 * instance id. If that file does not exist the field keeps its previous value.
	 */
	protected static void configureServerLogFile(String showcase, Date batchStartTime) {
		String awsId = BatchRunDao.getAwsInstanceId(batchStartTime);
		String fileName =  tmpDir + "/awslogs/" + 
				ShowcaseSpecifier.getShowcaseAsUrlParameter(showcase) + "-server-logs-" + awsId +
						".txt";
		try {
			if (new File(fileName).exists()) {
				serverLogFileName = fileName;
			}
		} catch (Exception e) {
			log.error("failed to find server log file " + fileName, e);
		}
	}

	/**
	 * Starts collection with a new empty list, discarding anything collected before.
	 */
	protected static void collectLocalResults() {
		localResults = new ArrayList<TestResult>();
	}
	
	/**
	 * Keeps the first result for each test key and drops later ones, preserving order. Keys a, b,
	 * a keep the first a and b. It does nothing when collection was never started.
	 */
	private static void filterLocalResults() {
	    if ( localResults == null ) {
	        return;
	    }

	    Map resultSet = new HashMap<String, TestResult>();
	    ArrayList<TestResult> filteredResults = new ArrayList<TestResult>();

	    for (TestResult tr : localResults) {
	        if (resultSet.get(tr.getTestKey()) == null) {
	            resultSet.put(tr.getTestKey(), tr);
	            filteredResults.add(tr);
	        }
	    }

	    localResults = filteredResults;
	}

	/**
	 * Indexes results by test key. A duplicate key replaces the earlier entry, so the last result
	 * wins, unlike filterLocalResults.
	 */
	protected static Map<String, TestResult> processBatch(List<TestResult> firstBatch) {
		Map<String, TestResult> result = new HashMap<String, TestResult>();
		for (TestResult testResult : firstBatch) {
			result.put(testResult.getTestKey(), testResult);
		}
		return result;
	}

	/**
	 * Looks up the entry stored under the file name plus "_1" and returns its result string. It
	 * returns null for a null map, a null file name or a missing entry.
	 */
	private static String getRootResult(Map<String, TestResult> results, String testFile) {
		if ( results == null || testFile == null ) {
			return null;
		}

		TestResult root = results.get(testFile + "_1");

		if ( root == null ) {
			return null;
		}

		return root.getResult();
	}

	/**
	 * Parses the timestamp as "yyyy-MM-dd HH:mm:ss" and delegates to the Date overload. A null
	 * timestamp means the most recent batches, and an unparseable one throws.
	 */
	private static List<BatchResults> lastBatchesForTimestamp(
		String timestamp,
		String showcase,
		String branch,
		int nRequired)
		throws Exception
	{
		Date targetBatch;

		if (timestamp == null) {
			targetBatch = null;
		} else {
			targetBatch = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp);
		}

		return lastBatchesForTimestamp(
			targetBatch, showcase, branch, nRequired);
	}

	/***
	 * Locate the most recent batches which started before the specified timestamp.
	 *
	 * @param targetBatch build to stop before in search for recently completed runs.
	 *                    If missing, uses the most recent batch.
	 * @param showcase    showcase to retrieve the test results for.
	 * @param branch      branch of content
	 * @param nRequired   how many batches should be gathered.
	 *
	 * @return list of batch results
	 *
	 * @throws Exception  database error.
	 */
	private static List<BatchResults> lastBatchesForTimestamp(
		Date targetBatch,
		String showcase,
		String branch,
		int nRequired)
		throws Exception
	{
		// Return value
		List<BatchResults> lastBatches = new ArrayList<BatchResults>();

		// Picks by closeness only when a target is given and at most two batches are wanted.
		// Otherwise it walks the BatchRun commit list below.
		if ((targetBatch != null) && (nRequired <= 2)) {
			log.info("looking for batch created at " + targetBatch);

			List<Date> batchTimes = TestResultDao.getLastBatchesTime(showcase, branch);

			// Fewer stored batch times than required gives an empty list, which callers treat as
			// no earlier batch.
			if (batchTimes.size() >= nRequired) {
				// When more than one batch is required, always collect the last batch
				// first, then the batch closest to the target time.
				int startIndex = 0;
				if (nRequired > 1) {
					Date last = batchTimes.get(0);

					List<TestResult> results = TestResultDao.getTestsForBatch(
						last, showcase, branch);
					lastBatches.add(new BatchResults(last, results));
					++startIndex;
				}

				Date closest = null;
				// With two batches required, index 0 is already taken, so the search starts at 1
				// and the two entries come from different indexes. Only a strictly closer time
				// replaces the current pick, so ties keep the earlier index.
				for (int i = startIndex; i < batchTimes.size(); ++i) {
					Date bt = batchTimes.get(i);
					// Closeness is the absolute gap in milliseconds. For a 10:00 target, 10:05 (5
					// minutes) loses to 09:58 (2 minutes).
					if (closest == null || Math.abs(targetBatch.getTime() - closest.getTime()) >
							Math.abs(targetBatch.getTime() - bt.getTime())) {
						closest = bt;
					}
				}

				List<TestResult> results = TestResultDao.getTestsForBatch(
					closest, showcase, branch);
				lastBatches.add(new BatchResults(closest, results));
			}
		} else {
			log.info("looking for last batch with " + config.getBatchRunDS() + " record");
            List<Date> commits = BatchRunDao.getBatchTimes(branch, null);
			
			// Without a target batch, only the most recent COMMIT_SEARCH_DEPTH
			// commits are searched for batches with results.
			int nCommitsToSearch = (targetBatch != null) ? commits.size() : Math.min(
                    commits.size(), COMMIT_SEARCH_DEPTH);

			for (int i = 0; i < nCommitsToSearch && (lastBatches.size() < nRequired); ++i) {
				Date batchStartTime = commits.get(i);

				// Skips commits that started after the target. Commits at or before it are kept.
				if ((targetBatch == null) || (targetBatch.compareTo(batchStartTime) >= 0)) {
					List<TestResult> results = TestResultDao.getTestsForBatch(
						batchStartTime, showcase, branch);

					// Without a target, batches with no results are skipped. With a target they
					// are still added, so histories keep a slot for every commit and
					// addHistoryForChanges can mark it "-" or "?".
					if (results.size() > 0 || targetBatch != null) {
						lastBatches.add(new BatchResults(batchStartTime, results));
					}
				}
			}
		}

		return lastBatches;
	}

	/**
	 * Builds, for each changed test, one past-result entry per historical batch at or before
	 * batchStartTime. It returns the index of the first batch already marked analysed, or -1. With
	 * nBatches of 2 or fewer, the closest-time search is used instead of the commit walk.
	 */
	protected static int addHistoryForChanges(Date batchStartTime,
							   String showcase,
							   String branch,
							   int nBatches,
							   List<TestResult> changes,
							   boolean skipLinks)
		throws Exception
	{
		List<BatchResults> historicalBatches = lastBatchesForTimestamp(
			batchStartTime,
			showcase,
			branch,
			nBatches);

		Map<String, TestResult> changeMap = processBatch(changes);

		for (TestResult testResult : changes) {
			// Clears earlier history so a test passed through twice, as a wobbler and then as a
			// change, is not extended twice.
			testResult.setPastResults(null);
		}

		int lastAnalyzedBatch = -1;

		for (int i = 0; i < historicalBatches.size() && changeMap.size() > 0; ++i) {
			BatchResults currentBatch = historicalBatches.get(i);
			// Changes still waiting for an entry in this batch. Removing a change once it matches
			// means a key repeated in the batch adds only one result.
			Set<TestResult> currentChanges = new HashSet(changeMap.values());
			Date currentBatchStartTime = currentBatch.getBatchStartTime();
			final boolean isAnalyzed = BatchRunDao.isBatchAnalyzed(
				currentBatchStartTime);

			// Records only the first analysed batch, counted from the newest.
			if (isAnalyzed && lastAnalyzedBatch < 0) {
				lastAnalyzedBatch = i;
			}

			for (TestResult testResult : currentBatch.getResults()) {
				String testFile = testResult.getTestFile();
				String key = testResult.getTestKey();
				TestResult change = changeMap.get(key);

				if (change != null && currentChanges.contains(change)) {
					// A link is built only for enabled tests when links are not skipped, coloured
					// green for a success and red otherwise.
					String openAnchor = (!testResult.isDisabled() && !skipLinks) ?
						Utils.linkify(
							branch,
							currentBatchStartTime,
							showcase,
							testFile,
							false,
							testResult.isSuccess() ? "green" : "red") :
						null;

					change.addPastResult(
						testResult.getResult(),
						openAnchor);

					currentChanges.remove(change);
				}
			}

			// Changes with no result in this batch get "-" when the showcase finished for that
			// batch and "?" when it did not, so every change gets exactly one entry per batch.
			String flag =
					BatchRunDao.isShowcaseDone(currentBatchStartTime, showcase) ? "-" : "?";

			for (TestResult testResult : currentChanges) {
				testResult.addPastResult(flag, null);
			}

		}

		for (TestResult testResult : changes) {
			// A change with no history after finalising has its notification count set to 0.
			boolean hasHistory = testResult.setPastResults();
			if (!hasHistory) {
				testResult.setNotificationCount(0);
			}
		}

		return lastAnalyzedBatch;
	}

	// Identify the current wobbler status for this test, given the last N results
	// and the current result count state.  Returns null if the status isn't determined.

	private static Boolean getCurrentWobblerStatus(
		String history,
		int countState,
		int notificationCount)
	{
		Boolean state;
		Integer resultLevel;

		// The sign of countState gives the starting state, positive for passing. Its size sets how
		// far the level already is from notificationCount.
		if (countState > 0) {
			state = true;
			resultLevel = notificationCount - countState;
		} else {
			state = false;
			resultLevel = notificationCount + countState;
		}

		// Walks from the last character back to index 0, where suppressWobblers puts the current
		// result. Characters other than F, O and P are skipped.
		for (int i = history.length() - 1; i >= 0; --i) {
			final char result = history.charAt(i);

			if (result == 'F' || result == 'O' || result == 'P') {
				boolean isPass = result == 'P';
				// A result against the current state raises the level, and reaching
				// notificationCount flips the state. A result agreeing with the state resets the
				// level. A status is returned only when the flip happens on the current result at
				// index 0. With countState 1, notificationCount 2 and history "F", the level goes
				// from 1 to 2 and the method returns false.
				if (state != isPass) {
					if (++resultLevel >= notificationCount) {
						state = isPass;
						resultLevel = 0;
						if (i == 0) return state;
					}
				} else {
					resultLevel = 0;
				}
			}
		}

		return null;
	}

	// Identify and suppress any problematic wobblers (flapping in/out between red & green).

	private static void suppressWobblers(List<TestResult> wobblers,
												int lastAnalyzedBatch)
	{
		// Called for the whole list before the loop reads each wobbler's past results and count
		// state.
		LastPassBatchDao.fetchLastPass(wobblers);

		for (TestResult testResult : wobblers) {
			String history = testResult.getPastResults();

			// Only consider the history up to the last analyzed batch.

			if (history.length() < lastAnalyzedBatch) {
				// This clamp changes the parameter itself, so later wobblers in the loop also use
				// the shorter limit. A limit of 5 with a 3-character history becomes 2 and keeps
				// the first two characters.
				lastAnalyzedBatch = history.length() - 1;
			}

			history = history.substring(0, lastAnalyzedBatch);

			// Results that are neither a success nor a failure add no letter, so the oldest
			// history entry sits at index 0.
			String currentResult = "";
			if (testResult.isSuccess()) {
				currentResult  = "P";
			} else if (testResult.isFailure()) {
				currentResult = "F";
			}

			history = currentResult + history;

			// A count state of zero skips the wobbler and leaves its place in both lists as it
			// was.
			int countState = testResult.getResultCountState();

			// Skip wobblers without a count state
			if (countState == 0) continue;

			Boolean status = getCurrentWobblerStatus(
                	history, countState, testResult.getNotificationCount());

            // True keeps or adds the wobbler in fixed, false keeps or adds it in regressions. Null
            // removes it from both, so an undecided wobbler is left out of the report.
            if (status != null && status == true) {
				if (!fixed.contains(testResult)) {
					fixed.add(testResult);
				}
            } else {
				fixed.remove(testResult);
			}

            if (status != null && status == false) {
				if (!regressions.contains(testResult)) {
					regressions.add(testResult);
				}
            } else {
				regressions.remove(testResult);
			}
		}
	}

	/**
	 * Treats firstBatch as the newer batch and secondBatch as the older. It fills the fixed and
	 * regression lists and updates the test and file counters.
	 */
	protected static void compareBatches(List<TestResult> firstBatch, List<TestResult> secondBatch) {

		Map<String, TestResult> secondBatchTests = processBatch(secondBatch);
		// Starts with every file in the newer batch and removes any file with a non-successful
		// result. File A with one pass and one failure plus file B passing gives 2 files in total
		// and 1 passed.
		Set<String> passedTestFileSet = new HashSet<String>();
		for (TestResult test : firstBatch) {
			passedTestFileSet.add(test.getTestFile());
		}
		totalTestFiles = passedTestFileSet.size();
		// Fetched at most once, and only when some test has no entry in the older batch.
		Map<String, String> lastResults = null;
		for ( TestResult first : firstBatch ) {
			++totalTests;
			String testName = first.getTestKey();
			TestResult second = secondBatchTests.get(testName);

			if (first != null && first.isSuccess()) {
				++passedTests;
			} else {
				passedTestFileSet.remove(first.getTestFile());
			}

			if ( first != null ) {

                if (second == null) {
                    if (lastResults == null) {
                        lastResults = LastPassBatchDao.getLastTestResults(secondBatch);
                    }

                    String lastResult = lastResults.get(first.getTestKey());

                    // Stands in for the missing older result with a TestResult holding only the
                    // last known result string, so the fix and regression checks can still run.
                    if (lastResult != null) {
                        second = new TestResult();
                        second.setResult(lastResult);
                    }
                }

				if (second == null) {
					// A test with no earlier result counts as fixed if it succeeded and as a
					// regression if it failed, and its details are marked as first-run. A result
					// that is neither is not reported.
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
				} else if (TestResult.isFix(first.getResult(), second.getResult())) {
					fixed.add(first);
					log.info("fixed: " + first.getTestTag());
				} else if (TestResult.isRegression(first.getResult(), second.getResult())) {
					regressions.add(first);
					log.info("regression: " + first.getTestTag());
                }
			}
		}
		passedTestFiles = passedTestFileSet.size();
	}

    /**
     * Builds the subject from a base, the change counts, the user, the first commit line and, when
     * logs can be parsed, an instance and pass summary. It also sets the From address.
     */
    private static void setEmailSubjectAndFromField(
			MailMessage msg,
			String mode,
			String showcase,
			boolean foundCommit,
			String user,
			Date batchStartTime,
			String commitMessage,
			String branch)
	{
		String subject = config.getMailSubject();
		// Without a configured subject, Utils builds the base and sets the From field itself.
		// Otherwise the sender address comes from the launcher.
		if (subject == null) {
			subject = Utils.getSubjectBaseAndSetFromFieldForEmail(msg, mode, showcase, branch);
		} else {
			msg.setFrom(((TestRunnerLauncher)config).getSenderEmail());
		}

		StringBuilder builder = new StringBuilder(subject);

		// Two regressions and one fix add "2 regressions 1 fixed ". No changes add "no changes ".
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
			// Cuts at the first newline only when it is not the first character, so a message that
			// starts with a newline is kept whole.
			if (fLineEnd > 0) 
				commitMessage = commitMessage.substring(0, fLineEnd);
			builder.append(" \"").append(commitMessage).append("\"");
		}

		// In Local mode with 3 of 4 files passing and no batch time, " [local 3/4]" is appended.
		// Otherwise the instance id is read from the sourceCommit record for the batch start time.
		if (config.canParseLog()) {    
		    String summary = passedTestFiles + "/" + totalTestFiles;
		    if (batchStartTime != null) {
		        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        summary = dateFormat.format(batchStartTime) + " " + summary;
		    }
		    try {
		        String instanceId = null;
		        if ("Local".equals(mode)) {

		            instanceId = "local";
		        } else {
		            DSRequest dsReq = new DSRequest("sourceCommit", "fetch");
		            dsReq.setCriteria("batchStartTime", batchStartTime);
		            Map sourceCommit = dsReq.execute().getDataMap();
		            instanceId = (String)sourceCommit.get("instanceId");
		        }
		        summary = instanceId + " " + summary;
		    } catch (Exception shouldNotHappen) {
		        log.error("Unable to obtain instanceId for batchStartTime: " + batchStartTime.toString());            	
		    }
		    builder.append(" [" + summary + "]");
		}
		msg.setSubject(builder.toString());
	}

    private static boolean addEmailRecipients(TemplatedMailMessage msg,
			String alertEmail,
			String repeatEmail,
			String ccEmail,
			boolean resultsChanged)
    {
        // A missing alert or repeat address is filled from the other one, so one configured
        // address serves both cases.
        if (alertEmail == null) {alertEmail = repeatEmail;}
        else if (repeatEmail == null) {repeatEmail = alertEmail;}
        String toEmail = (resultsChanged) ? alertEmail : repeatEmail;

        // An empty address or "." means no email. The method returns false and the caller sends
        // nothing.
        if (StringUtils.isEmpty(toEmail) || ".".equals(toEmail)) {
            log.warn("email enabled, but no valid to address was available "
                    + "for this batch run, based on your configuration - no email sent");
            return false;
        }

        msg.addRecipients(toEmail, Message.RecipientType.TO);

        // The cc address is added only when non-empty, and only after a valid To address was
        // found.
        if (!StringUtils.isEmpty(ccEmail)) {
            msg.addRecipients(ccEmail, Message.RecipientType.CC);
        }

        return true;
    }

    /**
     * Without a showcase, several tests per file are assumed unless usual tests are off. With a
     * showcase, the answer comes from isSmartGWTRunner.
     */
    private static boolean hasMultipleTestsPerFile(String showcase) {
		TestRunnerLauncher launcher = ((TestRunnerLauncher)config);

		if (showcase == null) {
			return !launcher.noUsualTests();
		}

		return new ShowcaseSpecifier(showcase).isSmartGWTRunner();
	}

    /**
     * Orders fixed and regressions by test file name, then by ascending test number within a file.
     */
    protected static void sortTestResults() {
        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object object1, Object object2) {
                TestResult testResult1 = (TestResult)object1;
                TestResult testResult2 = (TestResult)object2;

                if (testResult1.getTestFile().equals(testResult2.getTestFile())) {
                    return testResult1.getTestNumber() - testResult2.getTestNumber();
                } else {
                    return testResult1.getTestFile().compareTo(testResult2.getTestFile());
                }
            }
        };

        Collections.sort(fixed, comparator);
        Collections.sort(regressions, comparator);
    }

	/**
	 * Resets all counters and the attachment path, and replaces both lists with new ones, so lists
	 * already handed out are not changed. localResults is not touched.
	 */
	protected static void clearTestResults() {
		totalTests = 0;
		totalTestFiles = 0;

		passedTests = 0;
		passedTestFiles = 0;

		fixed = new ArrayList<TestResult>();
		regressions = new ArrayList<TestResult>();
		serverLogFileName = null;
	}

	protected static double getPassRatio() {
		// The local copy is a double, so the division below is not integer division. 3 passed of 4
		// gives 0.75, and zero tests give 0.0.
		double totalTests = TestRunner.totalTests;

		if (totalTests > 0.0) {
			return passedTests / totalTests;
		} else {
			return 0.0;
		}
	}

    /**
     * Installs the configuration for this class and passes it on to the helpers and DAOs that read
     * it. It must run before any method that uses config.
     */
    public static void setConfiguration(TestRunnerConfiguration config) {
        TestRunner.config = config;
        TestRunnerHelper.setConfiguration(config);
        TestShowcaseHelper.setConfiguration(config);
        BatchRunDao.setConfiguration(config);
        TestResultDao.setConfiguration(config);
    }
}
