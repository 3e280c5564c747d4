/*
 * Starts a test batch from command-line options or from a saved properties file, and either runs
 * the tests in this process or hands the batch to a remote AWS instance or Jenkins build. main
 * checks option combinations, and the static launch builds a launcher from a properties file or
 * reflectively from the runner class. The instance launch then fills in the script list, commit
 * and e-mail flags and batchStartTime, records the batch, and runs or delegates the tests. On a
 * remote platform it steps a per-showcase state through BatchRunDao. The launching side writes its
 * state with generatePropertiesFile, and getInstanceProperties reads that state back by instance
 * id.
 */
package com.belvenix.autotest;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.devenv.DevUtil;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;
import com.belvenix.util.AtomicFileWriter;
import com.belvenix.util.DataTools;
import com.belvenix.util.HttpUtil;
import com.belvenix.util.SimpleHttpResponse;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class TestRunnerLauncher extends TestRunnerConfiguration {

    /**
     * Retry count passed to AwsHelper.launchAwsServer by both the availability loop and the real
     * launch.
     */
    private static final int EC2_API_RETRY_LIMIT = 20;

	private static Logger log = new Logger(TestRunnerLauncher.class.getName());
    /**
     * Read once when the class loads; both the AWS properties file written here and the local read
     * in getInstanceProperties build their paths from it.
     */
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";
    private String url;
    private String browser;
    private String timestamp;
    private String mailHost;
    private boolean storeToDb;
    private boolean noSelenium;
    private boolean noUsualTests;
    private boolean batch;
    private boolean commit;
    private boolean launchAws;
    private boolean launchJenkins;
    private String ccEmail;
    private String alertEmail;
    private String repeatEmail;
    private String senderEmail;
    private boolean noEmail;
    private boolean onAwsServer;
    private boolean onJenkinsServer;
    /**
     * Always truncated to whole seconds before use and serialized as epoch milliseconds. It
     * identifies the batch in every BatchRunDao and TestRunner call, so it must not change once
     * the batch record exists.
     */
    private Date batchStartTime;
    private boolean maximize;
    /**
     * Tells an explicit false from the default false, so that screenshot capture and the browser
     * hint may turn maximizing on only when the user set nothing.
     */
    private boolean maximizeSpecified;
    private String username;
    private String cvsDate;
    private String cvsSpam;
    private String branch;
    private String[] scripts;

    /**
     * Usage text shown by main and by the option checks in the static launch whenever help is
     * printed.
     */
    protected final static String cmdLineSyntax = "[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
                                                  "Runs the Java TestRunner Framework using the options provided. " +
                                                  "If any extra arguments are supplied on the command line without associated options, they are interpreted as regex patterns "+
                                                  "to match against any test scripts underneath the test script root directory.";
    /**
     * Leaves every field at its default; the string fields then fall back to getOptionValue
     * through their getters.
     */
    protected TestRunnerLauncher() throws Exception {
	}

    /**
     * Only the flags are taken from the command line here; installOptionValues fills the rest in
     * launch. batch is the inverse of -s, so a separate browser per test means no shared batch
     * browser.
     */
    protected TestRunnerLauncher(CommandLine line) throws Exception {
	    url = line.getOptionValue("u");
        storeToDb = line.hasOption("p");
        noSelenium = line.hasOption("ns");
        noUsualTests = line.hasOption("nt");
        batch = !line.hasOption("s");
        launchAws = line.hasOption("l");
        launchJenkins = line.hasOption("j");
	    onAwsServer = false;
        onJenkinsServer = false;
	}

    /**
     * Rebuilds a launcher on a remote machine from the keys generatePropertiesFile wrote.
     * Interpolation is turned off so that values such as the commit log are read literally.
     */
    protected TestRunnerLauncher(String fileName, CommandLine ignored) throws IOException {
        Config config = new Config();
        config.setInterpolation(false);
        config.load(fileName);

        browser = config.getString("browser");
        alertEmail = config.getString("email");
        timestamp = config.getString("timestamp");
        mailHost = config.getString("mailHost");
        storeToDb = config.getBoolean("storeToDb", false);
        noSelenium = config.getBoolean("noSelenium", false);
        batch = config.getBoolean("batch", false);
        String milliseconds = config.getString("batchStartTime");
        // A missing batchStartTime key makes Long.parseLong throw NumberFormatException, so the
        // file must carry it.
        batchStartTime = new Date(Long.parseLong(milliseconds));
        username = config.getString("username");
        cvsDate = config.getString("cvsDate");
        cvsSpam = config.getString("cvsSpam");
        branch = config.getString("branch");
        String platform = config.getString("platform");
        // Only the value "jenkins" sets a platform flag here; onAwsServer stays false whatever the
        // file says.
        onJenkinsServer = "jenkins".equals(platform);
    }

    /**
     * Writes the launcher state for the remote side. Key names must match what the file
     * constructor and getInstanceProperties read back.
     */
    protected void generatePropertiesFile(String fileName) {
        PropertiesConfiguration config = new PropertiesConfiguration();
        // With '\0' as the delimiter, commas in recipient lists or in the commit log stay inside
        // one string value instead of being split into a list.
        config.setListDelimiter('\0');

        // '\0' serves as the list delimiter, so any NUL characters in the batch log are replaced with periods
        cvsSpam = cvsSpam.replaceAll("\0", ".");

        config.setProperty("browser", getBrowser());
        config.setProperty("email", getAlertEmail());
        config.setProperty("timestamp", timestamp);
        config.setProperty("mailHost", getMailHost());
        config.setProperty("storeToDb", storeToDb);
        config.setProperty("noSelenium", noSelenium);
        config.setProperty("sendEmail", shouldSendEmail());

        config.setProperty("batch", batch);
        config.setProperty("batchStartTime", batchStartTime.getTime());
        config.setProperty("username", getUserName());
        config.setProperty("cvsDate", cvsDate);
        config.setProperty("branch", getBranch());
        config.setProperty("cvsSpam", cvsSpam);
        // The lifespan limit is chosen by the launch target: the AWS value for -l and the Jenkins
        // value otherwise.
        config.setProperty("maxLifespan", launchAws ?
                                          getAwsMaximumLifespan() : getJenkinsMaximumLifespan());

        // The platform key is left out entirely when neither launch target was chosen.
        String platform = launchAws ? "aws" : (launchJenkins ? "jenkins" : null);
        if (platform != null) {
            config.setProperty("platform", platform);
        }

        Writer writer = null;
        try {
            // Failures are logged and not thrown, so the caller carries on even when no file was
            // written.
            writer = new AtomicFileWriter(fileName);
            config.save(writer);
        }
        catch (ConfigurationException e) {
            log.error("serialization of the TestRunnerLauncher state has failed", e);
        }
        catch (IOException e) {
            log.error("serialization of the TestRunnerLauncher state has failed", e);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns at once for an unapproved branch, which handleAwsLaunch then skips. Otherwise it
     * blocks until launchAwsServer returns an id, calling it with a null batch time, whereas
     * handleAwsLaunch passes batchStartTime.
     */
    private void waitForAwsInstance() throws Exception {
        if (!isBranchApproved(getBranch())) {
            return;
        }
        for (;;) {
            log.info("Checking AWS server availability to run SC/SGWT test suites");
            String instanceId = AwsHelper.launchAwsServer(EC2_API_RETRY_LIMIT, null);
            if (null != instanceId) {
                log.info("An AWS server is available to test the current batch");
                break;
            }
            log.info("Couldn't launch an AWS instance; waiting before retrying");
            // Waits 1000 * 60 = 60000 ms between attempts.
            Utils.sleep(1000 * 60);
            // The start time is moved to the current second after each wait, so the batch is
            // stamped with the time an instance became available, not with the first attempt.
            batchStartTime = DateUtils.truncate(new Date(), Calendar.SECOND);
        }
    }

    private void handleAwsLaunch() throws Exception {
        if (!isBranchApproved(getBranch())) {
            log.info("Skipping all tests for batch " + batchStartTime + " since testing is not supported for branch " + getBranch());
            return;
        }
        // A fatal batch error is recorded against the batch before the launch is tried, so it is
        // stored even if the launch then fails.
        if (getFatalBatchError() != null) {
            BatchRunDao.updateBatchStatus(batchStartTime, getFatalBatchError(), false);
        }
        log.info("launching AWS server to test SC/SGWT test suites");
        String instanceId = AwsHelper.launchAwsServer(EC2_API_RETRY_LIMIT, batchStartTime);
        if (null != instanceId) {
            // The file is named after the instance id that BatchRunDao.getAwsInstanceId later
            // returns for this batch. That lets getInstanceProperties find it from the batch start
            // time alone.
            String fileName = tmpDir + "/TestRunnerLauncher-" + instanceId + ".properties";

            log.info("serializing TestRunnerLauncher state to " + fileName);

            generatePropertiesFile(fileName);
            // Pauses for getAwsLaunchDelay() after the file is written, before returning.
            Utils.sleep(getAwsLaunchDelay());
        }
        else {
            // Should not happen, since waitForAwsInstance() verified that an instance was available
            log.error("A serious error has occurred. We verified an AWS instance was available for " + batchStartTime + ", yet the launch failed.");
        }
    }

    /**
     * Same order as handleAwsLaunch: branch check, fatal-error status, launch, then serializing
     * state under the returned id. There is no availability loop and no delay afterwards.
     */
    private void handleJenkinsLaunch() throws Exception {
        if (!isBranchApproved(getBranch())) {
            log.info("Skipping all tests for batch " + batchStartTime + " since testing is not supported for branch " + getBranch());
            return;
        }
        if (getFatalBatchError() != null) {
            BatchRunDao.updateBatchStatus(batchStartTime, getFatalBatchError(), false);
        }
        log.info("launching Jenkins executor to test SC/SGWT test suites");
        String instanceId = JenkinsHelper.launchJenkinsBuild(batchStartTime);
        if (null != instanceId) {
            String fileName = "/tmp/TestRunnerLauncher-" + instanceId + ".properties";

            log.info("serializing TestRunnerLauncher state to " + fileName);

            generatePropertiesFile(fileName);
        }
        else {
            log.error("A serious error has occurred while trying to launch a Jenkins instance for " + batchStartTime + ".");
        }
    }

    // Reads the commit log from stdin and extracts the date, user and branch from its headers
    protected void setOptionsFromStdIn(CommandLine ignored) throws Exception {
        // Expects a mail-style message, with header lines, a blank line, then the body. For a
        // header containing "Date: D\n" and "Return-Path: <dev@host>", cvsDate becomes D and
        // username becomes "dev".
        cvsSpam = Utils.getCvsSpamFromSystemIn();
        String spamHeader = StringUtils.substringBefore(cvsSpam, "\n\n");
        // Cutting at the header length leaves the blank-line separator at the start of the body,
        // and trim removes it.
        String spamBody = cvsSpam.substring(spamHeader.length()).trim();
        cvsDate = StringUtils.substringBetween(spamHeader, "Date: ",         "\n");
        username = StringUtils.substringBetween(spamHeader, "Return-Path: <", ">");
        // The branch is parsed from the whole message before the field is replaced by the body
        // alone at the end, so this order matters.
        branch = Utils.getCommitBranchFromCvsSpam(cvsSpam);
        // Keeps only the part before '@'. A missing Return-Path header leaves username null, and
        // StringUtils keeps it null instead of throwing.
        username = StringUtils.substringBefore(username, "@");
        cvsSpam = spamBody;
    }

    protected void configureMailHost() {
		// Runs only when a mail host is known from the field or the options; the SMTP host key is
		// passed to setIfNull.
		if (null != getMailHost())
    		TemplatedMailMessage.config.setIfNull("mail.system.mail.smtp.host", getMailHost());
    }

    /**
     * The instance entry point. It runs once per launcher, after construction and before anything
     * reads TestRunner's configuration.
     */
    protected void launch(String showcase, CommandLine line) throws Exception {
        if (line != null) {
            // Option values are installed before initFileRoot and getFiles run, so those calls see
            // the command-line settings.
            installOptionValues(line);
            String[] restArgs = line.getArgs();
            if (restArgs != null && restArgs.length > 0) {
                // extra arguments select a subset of the local test scripts and
                // take precedence over any configured list of files
                scripts = restArgs;
            }
        }

        initFileRoot();
        
        // A configured file list is used only when no extra arguments were given; it is split on
        // runs of whitespace.
        if (scripts == null && getFiles() != null) {
            scripts = getFiles().split("[\\s]+");
        }

        // Naming scripts explicitly while targeting a showcase turns off the usual example-tree
        // tests.
        if (scripts != null && showcase != null) {
            noUsualTests = true;
        }

        if (autoResolveCommit()) {
            // Chained assignment: both flags become true only when no script subset was chosen. A
            // full run is committed and persisted, while a run of selected scripts is neither.
            commit = storeToDb = scripts == null;
        }
        // Screenshot capture turns maximizing on unless -x or -nx set it explicitly.
        if (!maximizeSpecified && shouldCaptureScreenshot()) {
            maximize = true;
        }
        // Only the launching side reads stdin and stamps the batch; a remote side keeps the log
        // and the time from its properties file.
        if (!onAwsServer && !onJenkinsServer) {
            // Precedence reads this as commit || (storeToDb && shouldSendEmail()). A committed
            // run, or a persisted run that sends mail, needs the commit log from stdin.
            if (commit || storeToDb && shouldSendEmail())
                setOptionsFromStdIn(line);
            // Truncation drops milliseconds, so a run starting 5.987 s past the minute is keyed at
            // 5.000 s.
            batchStartTime = DateUtils.truncate(new Date(), Calendar.SECOND);
        }
        // Registered before waitForAwsInstance and the TestRunner calls below, which run against
        // this configuration.
        TestRunner.setConfiguration(this);
        if (launchAws) {
            waitForAwsInstance();
        }
        else if (launchJenkins) {
            batchStartTime = DateUtils.truncate(new Date(), Calendar.SECOND);
        }
        if (commit) {
        	// Refuses to write to the "sourceCommit" batch data source from a purely local run
        	// that is neither remote nor launching a remote run.
        	if ("sourceCommit".equals(getBatchRunDS()) && !onAwsServer && !onJenkinsServer && !launchAws && !launchJenkins) {
        		log.error("It looks like you're trying to create an official SourceCommit record for your local run of TestRunner! This is not allowed as it will corrupt our test results. If you're using the TestRunner main class for the productized TestRunner to test that feature, you mustn't use it in a devenv as it will pick up the official sourceCommit/autoTestResult SQL databases pointing at build-server.example");
        		return;
        	}
        	// The batch record is created before any handoff, so the AWS and Jenkins handlers can
        	// update its status and store their instance id against it.
        	TestRunner.createBatchRunRecord(batchStartTime, cvsSpam, getUserName(), getBranch(), canParseLog());
        }
        // Launching a remote run ends the work here; the tests themselves run on the launched
        // machine.
        if (launchAws) {
            handleAwsLaunch();
            return;
        }
        else if (launchJenkins) {
            handleJenkinsLaunch();
            return;
        }
        // Passes null as the expected current state, then marks this showcase "l" before any test
        // runs.
        if (onAwsServer || onJenkinsServer) {
            BatchRunDao.assertState(batchStartTime, showcase, null);
            BatchRunDao.setState(batchStartTime, showcase, "l");
        }
        try {
            TestRunner.collectLocalResults();
            // A -u URL runs the single-URL test; otherwise the full suite runs, restricted to
            // scripts when given.
            if (url == null) {
                TestRunner.testAll(batchStartTime, getBrowser(), storeToDb, noSelenium, noUsualTests(), batch, showcase, getBranch(), scripts);
            } else {
                TestRunner.testUrl(batchStartTime, url, getBrowser(), storeToDb, showcase, getBranch());
            }

            // Passes "l" as the expected state and moves the showcase to "t" once the tests have
            // returned normally.
            if (onAwsServer || onJenkinsServer) {
                BatchRunDao.assertState(batchStartTime, showcase, "l");
                BatchRunDao.setState(batchStartTime, showcase, "t");
            }
            if (shouldSendEmail()) {
                configureMailHost();
                log.info("sending email with differences to recipients");
                // Persisted runs send the database-backed differences mail with the batch details;
                // local runs send the local variant.
                if (storeToDb) {
                    TestRunner.sendDifferencesEmail(getAlertEmail(), getRepeatEmail(),
                            getCcEmail(), getUserName(), timestamp, cvsSpam, cvsDate, showcase,
                            getBranch(), batchStartTime, onAwsServer || onJenkinsServer);
                } else {
                    TestRunner.sendLocalDifferencesEmail(getAlertEmail(),
                            getRepeatEmail(), getCcEmail(), timestamp, showcase, getBranch());
                }
            }
        } finally {
            // Runs even when the tests threw. The showcase ends as "T" after a normal run, or as
            // "L" if it failed after being marked "l".
            if (onAwsServer || onJenkinsServer) {
                String currentState = BatchRunDao.getState(batchStartTime, showcase);
                BatchRunDao.setState(batchStartTime, showcase, currentState.toUpperCase());
            }
            String lastShowcase = ShowcaseSpecifier.getLastShowcase();
            // Read as commit || (onAwsServer && last showcase). On an AWS server the batch record
            // is completed only by the run for the final showcase.
            if (commit || onAwsServer && lastShowcase.equals(showcase)) {
                TestRunner.completeBatchRunRecord(batchStartTime);
            }
        }
	}

    /**
     * With a file list configured, identifiers are passed to the path lookup; otherwise they are
     * passed as regexes. Results from each root are appended in root order, and duplicates across
     * roots are kept.
     */
    protected List<String> getTestScripts(String[] identifiers, String suffixRegEx, String ... testRootPaths) {
        List<String> allScripts = new ArrayList<String>();
        for (String testRootPath :  testRootPaths) {
            List<String> pathScripts = getFiles() != null
                                        ? Utils.getFilesSpecifiedByPath(testRootPath, identifiers, suffixRegEx)
                                        : Utils.getFilesMatchingRegExs(testRootPath, identifiers, suffixRegEx);
            allScripts.addAll(pathScripts);
        }
        return allScripts;
    }

    /**
     * DOTALL lets the message span lines, and the greedy group runs from the first opening tag to
     * the last closing tag. With no match it returns "".
     */
    protected String extractCommitMessage(String batchLog) {
        Pattern p = Pattern.compile("<pre class=\"comment\">(.*)</pre>", Pattern.DOTALL);
        Matcher m = p.matcher(batchLog);
        if (m.find()) {
            return m.group(1).trim();
        }
        return "";
    }

    public void setUserName(String userName) {
        this.username = userName;
    }

    /**
     * An explicit value wins; otherwise getOptionValue is called with the key from
     * Utils.getCurrentMethodName(). The getters below follow the same pattern.
     */
    protected String getUserName() {
        if (username != null)
            return username;
        return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setBatchLog(String message) {
        this.cvsSpam = message;
    }

    protected String getBatchLog() {
        return cvsSpam;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    protected String getBranch() {
        if (branch != null)
            return branch;
        return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    protected String getMailHost() {
        if (mailHost != null) {
            return mailHost;
        }
        return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setMaximizeBrowser(boolean maximize) {
        this.maximize = maximize;
        maximizeSpecified = true;
    }

    /**
     * True when maximizing is on, or when nothing was specified and the caller hints yes. An
     * explicit false overrides the hint.
     */
    protected boolean shouldMaximizeBrowser(boolean hint) {
        return maximize || !maximizeSpecified && hint;
    }

    protected boolean shouldMaximizeBrowser() {
        return maximize;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Stored as month-day-year, an underscore, then 24-hour hour:minute, the same string form the
     * String overload takes.
     */
    public void setTimestamp(Date timestamp) {
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy_HH:mm");
        this.timestamp = dateFormat.format(timestamp);
    }

    public void setBrowser(String browser) {
        // A null browser keeps the current value, so getBrowser can still fall back to the
        // options.
        if (browser != null) {
            this.browser = browser;
        }
    }

    protected String getBrowser() {
        if (browser != null) {
            return browser;
        }
        return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setBatchCommit(boolean commit) {
        this.commit = commit;
    }

    protected void setStoreToDb(boolean storeToDb) {
        this.storeToDb = storeToDb;
    }

    public void setAlertEmail(String[] recipients) {
        // Recipients are kept as one comma-separated string; getSenderEmail takes its domain from
        // the first entry.
        alertEmail = StringUtils.join(recipients, ",");
    }

    public void setAlertEmail(String recipient) {
        alertEmail = recipient;
    }

    protected String getAlertEmail() {
        if (alertEmail != null)
            return alertEmail;
        return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setRepeatEmail(String[] recipients) {
        repeatEmail = StringUtils.join(recipients, ",");
    }

    public void setRepeatEmail(String recipient) {
        repeatEmail = recipient;
    }

    /**
     * With persisted results and a known user, the address derived by getEmailForUser replaces any
     * configured repeat address.
     */
    protected String getRepeatEmail() {
        if (repeatEmail != null)
            return repeatEmail;
        String result = (String) getOptionValue(Utils.getCurrentMethodName());
        if (useDefaultMailAddresses() && getUserName() != null) {
            return getEmailForUser(getUserName());
        }
        return result;
    }

    public void setCcEmail(String[] recipients) {
        ccEmail = StringUtils.join(recipients, ",");
    }

    public void setCcEmail(String recipient) {
        ccEmail = recipient;
    }

    protected String getCcEmail() {
        if (ccEmail != null)
            return ccEmail;
        // The third argument is true only when default mail addresses are not in use, which is the
        // case for non-persisted runs.
        return (String) getOptionValue(Utils.getCurrentMethodName(), null, !useDefaultMailAddresses(), null);
    }

    public void setSenderEmail(String sender) {
        senderEmail = sender;
    }

    protected String getSenderEmail() {
        if (senderEmail != null)
            return senderEmail;

        String recipients = getAlertEmail();
        if (recipients == null)
            recipients = getRepeatEmail();
        if (recipients == null)
            recipients = getCcEmail();
        if (recipients == null)
            return null;
        String domain = recipients.replaceFirst("^[^@,]*@([^,]+).*$", "$1");
        return "testrunner@" + domain;
    }

    protected String getEmailForUser(String user) {
        // Users listed here receive mail outside the company domain;
        // everyone else gets their username at the company domain.
        String[] GMAIL_USERS = new String[] {"first.user", "second.user"};
        // This account maps to the cc recipients instead of a personal address.
        if ("smartgwt.dev".equals(user)) {
            return getCcEmail();
        }
        // Usernames on the local list get an address at an external mail domain; any other name
        // gets the company domain appended.
        if (ArrayUtils.indexOf(GMAIL_USERS, user) >= 0) {
            return user + "@gmail.com";
        } else {
            return user + "@company.example";
        }
    }

    public void setNoEmail() {
        noEmail = true;
    }

    /**
     * -ne wins over every recipient source. With persisted results and a known user,
     * getRepeatEmail alone is enough to enable mail.
     */
    protected boolean shouldSendEmail() {
        if (noEmail) {
            return false;
        }
        return getAlertEmail() != null
               || getRepeatEmail() != null
               || getCcEmail() != null;
    }


    protected boolean noUsualTests() {
        return noUsualTests;
    }

    /**
     * Default addresses are used only for runs that persist results.
     */
    protected boolean useDefaultMailAddresses() {
        return storeToDb;
    }

    /**
     * Always false here, so launch keeps commit and storeToDb as the options set them.
     */
    protected boolean autoResolveCommit() {
        return false;
    }

    protected boolean onAwsServer() {
		return onAwsServer;
    }

    protected boolean onJenkinsServer() {
		return onJenkinsServer;
    }

    /**
     * Registers this launcher's options, then appends those of TestRunnerConfiguration.
     */
    protected static void addOptions(Options options) {
        options.addOption("h", "help", false, "Show usage message and exit");
		options.addOption("c", "batch-commit", false, "Create a record for this batch run in the batchRun database; overrides any default behavior from other options");
		options.addOption("nc", "no-batch-commit", false, "Don't create a record for this batch run in the batchRun database; overrides any default behavior from other options");
		options.addOption("p", "persist-results", false, "Store results to testResult database; overrides any default behavior");
        options.addOption("ns", "no-selenium", false, "Do not run selenium HTML script tests");
        options.addOption("nt", "no-tests", false, "Do not run example tree tests");
        options.addOption("e", "alert-email", true, "Recipient(s) to email if fixes or regressions have occurred in batch");
        options.addOption("cc", "cc-email", true, "Recipient(s) to cc email for all batch reports");
        options.addOption("ne", "no-email", false, "Don't send email. This prevents email from being sent even if email addresses are defined, say in server.properties");
		options.addOption("m", "mail-host", true, "Mail host to use (if not configured in server.properties");
		options.addOption("mt", "mail-template", true, "Velocity template file used to generate email body");
		options.addOption("gp", "gwt-dev-port", true, "Specifies port at which the Google code server is listening - activates dev mode");
        options.addOption("sm", "save-messages", false, "Save developer console messages for each failed test case in its database record");
        options.addOption("cs", "screenshot", false, "Capture a screenshot to the database record if a Selenium test case fails");
        options.addOption("vm", "server-log-mode", true, "Specify the server logging mode for failed test cases. Logs are attached to test report emails. By default only done in some cases. Options are 'all', 'some', or 'none'.");
        options.addOption("vo", "server-log-out", true, "Specify output method for server logs. Only has an effect if server-log-mode is some or all. Options are 'email', 'datasource', or 'both'.");
        options.addOption("x", "maximize", false, "Maximize the browser when running Selenium tests");
        options.addOption("nx", "no-maximize", false, "Don't maximize the browser when running Selenium tests");
        options.addOption("t", "timestamp", true, "Timestamp of batch to compare results");
        options.addOption("br", "branch", true, "Branch to compare against");
        options.addOption("sc", "showcase", true, "Feature Explorer showcase or other special test type to target");
        options.addOption("u", "url", true, "Url for test to run");
        options.addOption("b", "browser", true, "Browser to be used for testing");
        options.addOption("s", "separate-browser", false, "Run separate browser for each test");
        options.addOption("l", "launch-aws", false, "Launch AWS instance that will run TestRunner across all test suites");
        options.addOption("j", "launch-jenkins", false, "Launch Jenkins instance that will run TestRunner across all test suites");
        options.addOption("pf", "property-file", true, "Specifies path to the auto-generated file containing settings for a number of test suite options; used to launch TestRunner on an AWS/Jenkins instance");
        options.addOption("hd", "history-depth", true, "Specifies number of past batches to scan for historical test results to include in reported changes");
        TestRunnerConfiguration.addOptions(options);
    }

    /**
     * Checks option combinations before any launcher exists; each conflict prints help with a
     * reason and returns without running.
     */
    protected static void launch(String showcase, CommandLine line, String cmdSyntax, Options options,
                               Class runnerClass) throws Exception {
        String[] restArgs = line.getArgs();
        // Extra arguments are read as script patterns, so they may not be combined with explicit
        // files or with -ns plus -sc.
        if (restArgs != null && restArgs.length > 0) {
            if (line.hasOption("ns") && line.hasOption("sc")) {
                Utils.outputHelp(cmdSyntax, options, "Cannot pass Selenium HTML script file patterns as extra arguments if -ns and -sc options have also been specified");
                return;
            } else if (line.hasOption("f")) {
                Utils.outputHelp(cmdSyntax, options, "Cannot pass test script file patterns as extra arguments if the -f option has been used to specify explicit files");
                return;
            }
        }
        if (line.hasOption("c") && line.hasOption("nc")) {
            Utils.outputHelp(cmdSyntax, options,
                "You have specified mutually exclusive options -c and -nc. Please decide whether you want to commit the batch results");
            return;
        }
        if (line.hasOption("x") && line.hasOption("nx")) {
            Utils.outputHelp(cmdSyntax, options,
                "You have specified mutually exclusive options -x and -nx. Please decide whether you want to maximize Selenium tests");
            return;
        }
        if (line.hasOption("lg") && line.hasOption("lp")) {
            Utils.outputHelp(cmdSyntax, options,
                "You have specified mutually exclusive options -lg and -lp. Please decide whether to pipe the batch log message to stdin or pass it as a command line argument");
            return;
        }
        if (line.hasOption("l") && line.hasOption("j")) {
            Utils.outputHelp(cmdSyntax, options,
                    "You have specified mutually exclusive options -l and -j. Please decide whether you want this to run on aws or jenkins");
            return;
        }
        // A properties file carries the persistence, commit and branch settings, so -p, -c and -br
        // may not also be given.
        if (line.hasOption("pf")) {
            if (line.hasOption("p") || line.hasOption("c") || line.hasOption("br")) {
                Utils.outputHelp(cmdSyntax, options, "The -pf option may not be used with -p, -c, or -br");
                return;
            }
            String fileName = line.getOptionValue("pf");
            try {
                TestRunnerLauncher launcher = new TestRunnerLauncher(fileName, line);
                launcher.launch(showcase, line);
            }
            catch (ConfigurationException c) {
                log.error("unable to construct a TestRunnerLauncher from file " + fileName);
                log.error(c);
            }
        } else {
            // Applies only to the base runner class. With -c, or with -p plus -e, launch reads the
            // commit log from stdin, and the branch parsed there replaces -br.
            if (line.hasOption("br") && (line.hasOption("c") || line.hasOption("p") && line.hasOption("e"))
                    && runnerClass == TestRunnerLauncher.class) {
                Utils.outputHelp(cmdSyntax, options, "The -br option may not be used when expecting cvsSpam on stdin");
                return;
            }
            Class[] paramTypes = new Class[] { CommandLine.class };
            // The runner class must declare a constructor taking only a CommandLine; otherwise the
            // lookup throws NoSuchMethodException.
            Constructor csr = runnerClass.getDeclaredConstructor(paramTypes);
            TestRunnerLauncher launcher = (TestRunnerLauncher) csr.newInstance(line);
            launcher.launch(showcase, line);
        }
    }

    protected static boolean isBranchApproved(String branch) {
        // A branch is approved only when it appears in the list DevUtil.findBranches returns for
        // "autoTest".
        return DevUtil.findBranches("autoTest", 1).contains(branch);
    }

    /**
     * Holds the values one remote instance's properties file carried for a batch.
     */
    protected static class InstanceProperties {
        public String instanceEmail;
        public Date instanceBatchTime;
        public String instanceCvsSpam;
        public String instanceCvsDate;
        public String instanceUsername;
    }

    /**
     * Finds the instance id recorded for the batch, then reads its properties file over HTTP when
     * remote, or from tmpDir otherwise. Returns null after logging when there is no id or when any
     * step fails.
     */
    public static InstanceProperties getInstanceProperties(Date batchStartTime, boolean remote) {
        String awsInstance = BatchRunDao.getAwsInstanceId(batchStartTime);
        if (awsInstance == null) {
            log.error("unable to locate a valid AWS instance ID using batch " + batchStartTime);
            return null;
        }
        String exceptionMessage = " received while trying to read properties from the configuration file for AWS instance " + awsInstance;
        try {
            PropertiesConfiguration config = new PropertiesConfiguration();
            // Uses the same '\0' delimiter the writer used, so recipient lists and commit logs
            // come back as single strings.
            config.setListDelimiter('\0');
            String propertiesFileName = "TestRunnerLauncher-" + awsInstance + ".properties";
            if (remote) {
                String url = Config.getGlobal().getString("autotest.instancePropertiesURL", "http://build-server.example/tmp/") + propertiesFileName;
                // The request is built with numRetriesFileNotFound set to 12 for the case where
                // the file is not there yet.
                SimpleHttpResponse httpResponse = HttpUtil.httpGet(url, DataTools.buildMap(new Object[] {"numRetriesFileNotFound", new Integer(12)}));
                // A non-success response is turned into an IOException, so it reaches the shared
                // logging and null return below.
                if (!httpResponse.isSuccess())
                    throw new IOException("Unable to load config from " + url + " server returned: " + httpResponse.getBodyAsString());
                config.load(new java.io.StringReader(httpResponse.getBodyAsString()));
            } else {
                String fileName = tmpDir + "/" + propertiesFileName;
                config.load(fileName);
            }

            InstanceProperties properties = new InstanceProperties();

            String milliseconds = (String) config.getProperty("batchStartTime");
            properties.instanceEmail = (String) config.getProperty("email");
            properties.instanceBatchTime = new Date(Long.parseLong(milliseconds));
            properties.instanceCvsSpam = (String) config.getProperty("cvsSpam");
            properties.instanceCvsDate = (String) config.getProperty("cvsDate");
            properties.instanceUsername = (String) config.getProperty("username");

            return properties;
        }
        catch (IOException e) {
            log.error("IOException" + exceptionMessage + ": ", e);
        }
        catch (ConfigurationException e) {
            log.error("ConfigurationException" + exceptionMessage + ": ", e);
        }
        catch (InterruptedException e) {
            log.error("InterruptedException" + exceptionMessage + ": ", e);
        }
        catch (Exception e) {
            log.error("Exception" + exceptionMessage + ": ", e);
        }
        return null;
    }

	/**
	 * ISCInit.go runs before the options are parsed. Only a missing required option is caught;
	 * other parse errors are thrown out of main.
	 */
	public static void main(String[] args) throws Exception {
        ISCInit.go(TestRunnerLauncher.class.getName());
        CommandLineParser parser = new DefaultParser();
		Options options = new Options();
        addOptions(options);
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
        }
        catch (MissingOptionException moe) {
            Utils.outputHelp(cmdLineSyntax, options, moe.getMessage());
            return;
        }
        // Help ends the process with status 0 and starts no run.
        if (line.hasOption("h")) {
            Utils.outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }
        String showcase = line.getOptionValue("sc");
        if (showcase != null && !ShowcaseSpecifier.isShowcaseValid(showcase)) {
            String[] showcases = ShowcaseSpecifier.possibleShowcases;
            String errorMessage = "Valid values for --showcase are: ";
            // Lists every accepted showcase, each followed by a space, in the error text.
            for (int i = 0; i < showcases.length; i++) {
                String possibleShowcase = showcases[i];
                errorMessage = errorMessage + possibleShowcase + " ";
            }
            Utils.outputHelp(cmdLineSyntax, options, errorMessage);
            return;
        }
        // Launching on AWS or Jenkins requires -c, since the remote run updates the batch record
        // that -c creates.
        if (line.hasOption("l") && !line.hasOption("c")) {
            Utils.outputHelp(cmdLineSyntax, options, "The -l option requires the -c option");
            return;
        }
        if (line.hasOption("j") && !line.hasOption("c")) {
            Utils.outputHelp(cmdLineSyntax, options, "The -j option requires the -c option");
            return;
        }
        if (line.hasOption("ot") && line.hasOption("sc")) {
            Utils.outputHelp(cmdLineSyntax, options, "The -ot option is incompatible with the -sc option");
            return;
        }
        // Showcase suites need a single shared browser, which -s would turn off.
        if (showcase != null && line.hasOption("s")) {
            Utils.outputHelp(cmdLineSyntax, options, "The SmartGWTRunner suite and Showcase suites must be run in a single browser and are incompatible with -s");
            return;
        }
        launch(showcase, line, cmdLineSyntax, options, TestRunnerLauncher.class);
	}
}
