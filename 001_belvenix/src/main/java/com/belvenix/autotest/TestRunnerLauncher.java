package com.belvenix.autotest;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.devenv.DevUtil;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;
import com.belvenix.sql.DBType;
import com.belvenix.tools.SQLImport;
import com.belvenix.util.DataTools;
import com.belvenix.util.HttpUtil;
import com.belvenix.util.SimpleHttpResponse;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * This class is the command line entry point for executing HTML-based test
 * cases in the Selenium IDE framework. Additionally, it can execute tree tests
 * within the example tree structure.
 */
public class TestRunnerLauncher extends TestRunnerConfiguration {
    private final static int EC2_API_RETRY_LIMIT = 20;

    private static Logger log = new Logger(TestRunnerLauncher.class.getName());

    /**
     * URL for a single test to run
     */
    private String url;

    /**
     * Browser to test against
     */
    private String browser;

    /**
     * Human-readable timestamp
     */
    private String timestamp;

    /**
     * Email SMTP host to send results to.
     */
    private String mailHost;

    /**
     * State variable used to track whether to store results to database
     */
    private boolean storeToDb;

    /**
     * State variable used to skip Selenium HTML script tests
     */
    private boolean noSelenium;

    /**
     * State variable that allows user to control whether example tree tests
     * across various examples and local tests should be run at all.
     */
    private boolean noUsualTests;

    /**
     * State variable that allows user to control whether browser should be
     * restarted after each test case.
     */
    private boolean batch;

    /**
     * State variable that allows user to control whether results will be
     * committed to the DB
     */
    private boolean commit;

    /**
     * State variable that allows user to control whether or not a Jenkins
     * instance is launched to run test suites
     */
    private boolean launchJenkins;

    /**
     * List of email addresses who should always receive regression result
     * reports, comma separated.
     */
    private String ccEmail;

    /**
     * List of email addresses who should receive regression result reports only
     * if there is a fix or regression.
     */
    private String alertEmail;

    /**
     * List of email addresses who should receive regression result reports only
     * if there are differences and if there is an alert email. This way the
     * whole engineering team can get emailed separately from the diffs
     * themselves being emailed.
     */
    private String repeatEmail;

    /**
     * Email address used as the "From" field for regression emails, constructed
     * using the first available recipient address if not set explicitly.
     */
    private String senderEmail;

    private boolean noEmail;

    /**
     * For tests that depend on this, indicates we're running in an Jenkins instance launched by TestRunner
     */
    private boolean onJenkinsServer;

    /**
     * Start time of this batch run.
     */
    private Date batchStartTime;

    /**
     * User name for password protected targets
     */
    private String targetUsername;

    /**
     * Password for password protected targets.
     */
    private String targetPassword;

    /**
     * State flag indicating whether browsers should be maximized.
     */
    private boolean maximize;

    /**
     * State flag indicating whether browsers were explicitly set to maximize or
     * not on the command line, only relevant for Selenium tests.
     */
    private boolean maximizeSpecified;

    /**
     * Whether WebDriver should be launched in legacy mode; null means the
     * configured option value is used.
     */
    private Boolean driverLegacyMode;

    private String username;
    private String cvsDate;
    private String cvsSpam;
    private String branch;
    private String[] scripts;

    protected static final String cmdLineSyntax = "[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
            "Runs the Java TestRunner Framework using the options provided. If any extra arguments are supplied on " +
            "the command line without associated options, they are interpreted as regex patterns to match against any " +
            "test scripts underneath the test script root directory.";

    protected TestRunnerLauncher() throws Exception {
    }

    protected TestRunnerLauncher(final CommandLine line) throws Exception {
        this.url = line.getOptionValue("u");
        this.storeToDb = line.hasOption("p");
        this.noSelenium = line.hasOption("ns");
        this.noUsualTests = line.hasOption("nt");
        // Batch mode, one browser for all tests, is the default; -s turns it off.
        this.batch = !line.hasOption("s");
        this.launchJenkins = line.hasOption("j");
        // Jenkins mode is detected only by the presence of this variable, whatever its value.
        this.onJenkinsServer = System.getenv("ON_JENKINS_SERVER") != null;
    }

    protected TestRunnerLauncher(final String fileName, final CommandLine line) throws IOException {
        final Config config = new Config();
        config.setInterpolation(false);
        config.load(fileName);

        this.browser = config.getString("browser");
        this.alertEmail = config.getString("email");
        this.timestamp = config.getString("timestamp");
        this.mailHost = config.getString("mailHost");
        this.storeToDb = config.getBoolean("storeToDb", false);
        this.noSelenium = config.getBoolean("noSelenium", false);
        // XXX ignore "sendEmail"
        this.batch = config.getBoolean("batch", false);
        final String milliseconds = config.getString("batchStartTime");
        // A missing batchStartTime makes parseLong throw, so a property file without it cannot
        // build a launcher.
        this.batchStartTime = new Date(Long.parseLong(milliseconds));
        this.targetUsername = config.getString("targetUsername");
        this.targetPassword = config.getString("targetPassword");
        this.username = config.getString("username");
        this.cvsDate = config.getString("cvsDate");
        this.cvsSpam = config.getString("cvsSpam");
        this.branch = config.getString("branch");

        String platform = config.getString("platform");
        // Jenkins mode is taken only from the property file's platform value, not from the
        // environment variable used by the other constructor.
        if ("jenkins".equals(platform)) {
            onJenkinsServer = true;
        } else {
            onJenkinsServer = false;
        }
    }

    protected void generatePropertiesFile(String fileName) {
        final Config config = new Config();
        config.setInterpolation(false);
        // Every NUL character in the log becomes "." before it is stored; this also replaces
        // cvsSpam on the instance itself, not just in the written file. A null cvsSpam throws
        // here.
        cvsSpam = cvsSpam.replaceAll("\0", ".");
        config.put("browser", getBrowser());
        config.put("email", getAlertEmail());
        config.put("timestamp", timestamp);
        config.put("mailHost", getMailHost());
        config.put("storeToDb", storeToDb);
        config.put("noSelenium", noSelenium);
        config.put("sendEmail", shouldSendEmail());
        config.put("batch", batch);
        config.put("batchStartTime", batchStartTime.getTime());
        config.put("username", getUserName());
        config.put("cvsDate", cvsDate);
        config.put("branch", getBranch());
        config.put("cvsSpam", cvsSpam);
        config.put("targetUsername", getTargetUserName());
        config.put("targetPassword", getTargetPassword());
        config.put("maxLifespan", getJenkinsMaximumLifespan());

        String platform = (launchJenkins) ? "jenkins" : null;
        if (platform != null) {
            config.put("platform", platform);
        }

        try {
            config.store(fileName);
            log.info("serialization of the TestRunnerLauncher state succeeded");
        } catch (IOException ioe) {
            log.error("serialization of the TestRunnerLauncher state has failed", ioe);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @handleJenkinsLaunch()
    //
    //  @description        Launches the Jenkins build for this batch if its branch is
    //                      approved for testing, and serializes the launcher state to
    //                      a properties file named after the launched instance.
    //
    //  @return:void
    ////////////////////////////////////////////////////////////////////////////////////
    private void handleJenkinsLaunch() throws Exception {

        // Branches not listed for "autoTest" are skipped without launching anything.
        if (!isBranchApproved(getBranch())) {
            log.info("Skipping all tests for batch " + batchStartTime + " since testing is not supported for branch "
                    + getBranch());
            return;
        }
        // A fatal error already recorded for the batch is saved to its status before Jenkins is
        // launched.
        if (getFatalBatchError() != null) {
            BatchRunDao.updateBatchStatus(batchStartTime, getFatalBatchError(), false);
        }
        log.info("launching Jenkins executor to test SC/SGWT test suites");
        final String instanceId = JenkinsHelper.launchJenkinsBuild(batchStartTime);
        if (null != instanceId) {
            // The file name includes the instance id so that getInstanceProperties can find it
            // later from the id stored for the batch.
            final String fileName = "/shared/autotest/TestRunnerLauncher-" + instanceId + ".properties";
            try {
                log.info("serializing TestRunnerLauncher state to " + fileName);
                generatePropertiesFile(fileName);
                log.info("serialization of TestRunnerLauncher state complete");
            } catch (final Exception e) {
                log.error("unable to serialize TestRunnerLauncher state", e);
            }
        } else {
            log.error("A serious error has occurred while trying to launch a Jenkins instance for " + batchStartTime
                    + ".");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @setOptionsFromStdIn()
    //
    //  @description        Reads the commit log message from stdin and extracts the
    //                      commit date, user name and branch from its header; the
    //                      remaining body is kept as the batch log.
    //
    //  @param line:CommandLine - contains all of the options passed on the command line
    //
    //  @return:void
    ////////////////////////////////////////////////////////////////////////////////////
    protected void setOptionsFromStdIn(final CommandLine line) throws Exception {
        cvsSpam = Utils.getCvsSpamFromSystemIn();
        // The header ends at the first blank line; with no blank line, substringBefore returns the
        // whole text and the body is empty.
        final String spamHeader = StringUtils.substringBefore(cvsSpam, "\n\n");
        final String spamBody = cvsSpam.substring(spamHeader.length()).trim();
        cvsDate = StringUtils.substringBetween(spamHeader, "Date: ", "\n");
        // Gives null when the header has no Return-Path line; substringBefore below then also
        // yields null.
        username = StringUtils.substringBetween(spamHeader, "Return-Path: <", ">");
        // dig the branch out of the cvsSpam
        branch = Utils.getCommitBranchFromCvsSpam(cvsSpam);
        // keep only the part of the address before '@'
        username = StringUtils.substringBefore(username, "@");
        // Only the body is kept as the batch log, so the header fields parsed above are not
        // repeated in it.
        cvsSpam = spamBody;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @configureMailHost()
    //
    //  @description        Installs the mail host as the SMTP host for outgoing mail,
    //                      unless an SMTP host has already been configured.
    //
    //  @return:void
    ////////////////////////////////////////////////////////////////////////////////////
    protected void configureMailHost() {
        if (null != getMailHost()) {
            // setIfNull keeps any SMTP host that was configured earlier.
            TemplatedMailMessage.config.setIfNull("mail.system.mail.smtp.host", getMailHost());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @launch()
    //
    //  @description        Once any required set up activities have been performed, activate
    //                      the test runner with the specified suite, if any
    //
    //  @param suiteName:String - the name of the test suite being launched
    //
    //  @param line:CommandLine - contains all of the options passed on the command line
    //
    //  @return:void
    ////////////////////////////////////////////////////////////////////////////////////
    protected void launch(final String suiteName, final CommandLine line) throws Exception {
        if (line != null) {
            installOptionValues(line);

            // If there are any extra scripts arguments, take them over from options from config file
            final String[] restArgs = line.getArgs();
            // Extra arguments replace any scripts loaded from a property file.
            if (restArgs != null && restArgs.length > 0) {
                scripts = restArgs;
            }
        }

        initFileRoot();
        // even if we're not running from config, if -f was used use the value
        if (this.scripts == null && this.getFiles() != null) {
            this.scripts = this.getFiles().split("[\\s]+");
        }
        // If showcases are going to run, then we need to enforce that other
        // tests aren't run.
        if (this.scripts != null && ShowcaseSpecifier.isShowcaseValid(suiteName)) {
            this.noUsualTests = true;
        }

        // commit and store results only when no explicit scripts were chosen
        if (autoResolveCommit()) {
            // Chained assignment: both commit and storeToDb become true only when no scripts were
            // selected, so a partial run never records or persists a batch.
            this.commit = this.storeToDb = this.scripts == null;
        }

        // maximize the browser by default when capturing screenshots
        if (!maximizeSpecified && shouldCaptureScreenshot()) {
            this.maximize = true;
        }
        // read from stdin, if either -c or an emailed run
        if (!onJenkinsServer && (commit || (storeToDb && shouldSendEmail())))
            setOptionsFromStdIn(line);

        // on Jenkins the batch start time comes from the property file, except for Reify Cloud runs
        if (!onJenkinsServer || BuilderSpecifier.isReifyCloud(suiteName))
            batchStartTime = DateUtils.truncate(new Date(), Calendar.SECOND);

        // The configuration is installed before the commit check and the Jenkins launch, because
        // the TestRunner calls after this point read it.
        TestRunner.setConfiguration(this);

        if (commit) {
            // Official batch tables may only be written from a Jenkins run or while launching one;
            // a local commit returns before any record is created.
            if (("sourceCommit".equals(this.getBatchRunDS()) || "reifyBatch".equals(this.getBatchRunDS()))
                    && !onJenkinsServer && !launchJenkins) {
                log.error("It looks like you're trying to create an official SourceCommit record for your " +
                        "local run of TestRunner! This is not allowed as it will corrupt our test results. " +
                        "If you're using the TestRunner main class for the productized TestRunner to test that " +
                        "feature, you mustn't use it in a devenv as it will pick up the official sourceCommit/autoTestResult " +
                        "SQL databases pointing at testhost");
                return;
            }

            TestRunner.createBatchRunRecord(batchStartTime, cvsSpam, getUserName(), suiteName, getBranch(),
                    canParseLog(suiteName));

            if (onJenkinsServer && BuilderSpecifier.isReifyCloud(suiteName)) {
                BatchRunDao.registerAwsInstanceId(batchStartTime, System.getenv("BUILD_ID"));
            }
        }

        if (launchJenkins) {
            // Launching Jenkins ends this process's work; the tests run on the launched instance
            // using the serialized properties.
            handleJenkinsLaunch();
            return;
        }
        if (onJenkinsServer) {
            // the suite must not have a state yet before this run claims it
            BatchRunDao.assertState(batchStartTime, suiteName, null);
            BatchRunDao.setState(batchStartTime, suiteName, "l");
        }

        try {
            TestRunner.collectLocalResults();
            if (url == null) {
                TestRunner.testAll(batchStartTime, getBrowser(), storeToDb, noSelenium, noUsualTests(), batch, suiteName,
                        getBranch(), scripts);
            } else {
                TestRunner.testUrl(batchStartTime, url, getBrowser(), storeToDb, suiteName, getBranch());
            }

            if (onJenkinsServer) {
                // the state must still be the one this run set before it is advanced
                BatchRunDao.assertState(batchStartTime, suiteName, "l");
                BatchRunDao.setState(batchStartTime, suiteName, "t");
            }

            if (shouldSendEmail()) {
                configureMailHost();
                log.info("sending email with differences to recipients");
                if (storeToDb)
                    TestRunner.sendDifferencesEmail(getAlertEmail(), getRepeatEmail(), getCcEmail(), getUserName(),
                            timestamp, cvsSpam, cvsDate, suiteName, getBranch(), batchStartTime, this.onJenkinsServer);
                else
                    TestRunner.sendLocalDifferencesEmail(getAlertEmail(), getRepeatEmail(), getCcEmail(), timestamp,
                            suiteName, getBranch());
            }

        } finally {
            if (onJenkinsServer) {
                // mark the current state as finished by upper-casing it
                String currentState = BatchRunDao.getState(batchStartTime, suiteName);
                // Runs in finally, so the state is upper-cased even when a test throws; "l"
                // becomes "L" if the run failed before reaching "t", and "t" becomes "T"
                // otherwise. A null state from getState throws here.
                BatchRunDao.setState(batchStartTime, suiteName, currentState.toUpperCase());
            }
            // The batch record is completed whether or not testing threw, since it was created
            // above whenever commit is set.
            if (commit) {
                TestRunner.completeBatchRunRecord(batchStartTime);
            }
            String dbName = Config.getGlobal().getString("sql.defaultDatabase");
            // HSQLDB is shut down explicitly so that pending changes reach disk before the process
            // exits.
            if (dbName != null && DBType.forDb(dbName) == DBType.HSQLDB) {
                log.info("Attempting to commit all changes to the HSQLDB");
                SQLImport.shutdownDB(dbName);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @getTestScripts()
    //
    //  @description        Returns a full list of files containing HTML based Selenium
    //                      IDE test scripts, collected from each of the given root
    //                      directories.
    //
    //  @param identifiers:String[] - if test case files are specified at the
    //                              command line (without the use of the --files option)
    //                              they'll appear here
    //
    //  @param subdirRegEx:String  - a regular expression that specifies which
    //                               subdirectories under the test script root directory
    //                               should be searched recursively. The search is
    //                               anchored to the beginning of the subdirectory path
    //                               string.
    //
    //  @param suffixRegEx:String - a regular expression that specifies a pattern for
    //                              the suffix of the file name that is to be matched.
    //
    //  @param testRootPaths:String... - the full path names of the directories
    //                                   under which test cases are searched
    //  @return:List<String> - the matching test script files
    ////////////////////////////////////////////////////////////////////////////////////
    protected List<String> getTestScripts(final String[] identifiers, final String subdirRegEx, final String suffixRegEx,
            final String... testRootPaths) {

        String suiteRegEx = ".*" + suffixRegEx;

        // Obtain a list of all the test cases matching the subdirRegEx and suffixRegEx
        final List<String> allScripts = new ArrayList<>();
        for (String testRootPath : testRootPaths) {
            String pathRegEx = suiteRegEx;
            if (subdirRegEx != null) {
                // Escapes regex metacharacters in the root path so it matches literally
                pathRegEx = "^" + testRootPath.replaceAll("([()\\[{*.+^$\\?|])", "\\\\$1") + subdirRegEx + suiteRegEx;
            }
            List<String> pathScripts = (getFiles() != null)
                    ? Utils.getFilesSpecifiedByPath(testRootPath, identifiers, pathRegEx)
                    : Utils.getFilesMatchingRegExs(testRootPath, identifiers, pathRegEx);

            allScripts.addAll(pathScripts); // allows duplicates
        }
        return allScripts;
    }

    protected String extractCommitMessage(final String batchLog) {
        if (batchLog == null)
            return null;
        // DOTALL so the comment may span several lines
        final Pattern p = Pattern.compile("<pre class=\"comment\">(.*)</pre>", Pattern.DOTALL);
        final Matcher m = p.matcher(batchLog);
        if (m.find())
            return m.group(1).trim();
        else
            return "";
    }

    @Override
    public void setUserName(String userName) {
        this.username = userName;
    }

    protected String getUserName() {
        if (this.username != null)
            return this.username;
        else
            return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    @Override
    public String getReifyCloudTarget() {
        // returns the key for the current Target or null if we're not testing
        // ReifyCloud
        Pattern p = Pattern.compile("create-([a-z]+).reify.com");
        Matcher m = p.matcher(this.getHttpTarget());

        return m.matches() ? m.group(1) : null;
    }

    public void setTargetUserName(String userName) {
        this.targetUsername = userName;
    }

    protected String getTargetUserName() {
        if (this.targetUsername != null)
            return this.targetUsername;
        else
            return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setTargetPassword(String password) {
        this.targetPassword = password;
    }

    protected String getTargetPassword() {
        if (this.targetPassword != null)
            return this.targetPassword;
        else
            return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setBatchLog(String message) {
        this.cvsSpam = message;
    }

    protected String getBatchLog() {
        return this.cvsSpam;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    protected String getBranch() {
        if (this.branch != null)
            return this.branch;
        else
            return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    protected String getMailHost() {
        if (this.mailHost != null)
            return this.mailHost;
        else
            return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setMaximizeBrowser(boolean maximize) {
        this.maximize = maximize;
        // calling this method counts as an explicit choice about maximization
        this.maximizeSpecified = true;
    }

    @Override
    protected boolean shouldMaximizeBrowser(boolean hint) {
        // An explicit setting wins; the hint is used only when maximization was never specified.
        return maximize || !maximizeSpecified && hint;
    }

    protected boolean shouldMaximizeBrowser() {
        return maximize;
    }

    public void setWebDriverLegacyMode(boolean legacyMode) {
        this.driverLegacyMode = legacyMode;
    }

    protected boolean getWebDriverLegacyMode() {
        // Falls back to the option value when neither setter has been called; a null option value
        // would throw when unboxed.
        return driverLegacyMode != null ? driverLegacyMode : (Boolean) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestamp(Date timestamp) {
        // For example, 3 Jan 2024 14:05 is stored as "01-03-2024_14:05".
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy_HH:mm");
        this.timestamp = dateFormat.format(timestamp);
    }

    /**
     * Set web browser to be launched for both SC and SGWT testing.
     * 
     * @param browser the value of browser to run the tests on; null is ignored.
     * 
     */
    public void setBrowser(final String browser) {
        if (browser != null)
            this.browser = browser;
    }

    protected String getBrowser() {
        if (this.browser != null)
            return this.browser;
        else
            return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setBatchCommit(boolean commit) {
        this.commit = commit;
    }

    protected void setStoreToDb(boolean storeToDb) {
        this.storeToDb = storeToDb;
    }

    public void setAlertEmail(String[] recipients) {
        this.alertEmail = StringUtils.join(recipients, ",");
    }

    public void setAlertEmail(String recipient) {
        this.alertEmail = recipient;
    }

    protected String getAlertEmail() {
        if (this.alertEmail != null)
            return this.alertEmail;
        else
            return (String) getOptionValue(Utils.getCurrentMethodName());
    }

    public void setRepeatEmail(String[] recipients) {
        this.repeatEmail = StringUtils.join(recipients, ",");
    }

    public void setRepeatEmail(String recipient) {
        this.repeatEmail = recipient;
    }

    protected String getRepeatEmail() {
        if (this.repeatEmail != null) {
            return this.repeatEmail;
        }
        String result = (String) getOptionValue(Utils.getCurrentMethodName());
        // With database storage on and a known user, the committing user's address replaces any
        // configured repeat address.
        if (useDefaultMailAddresses() && getUserName() != null) {
            result = getEmailForUser(getUserName());
        }
        return result;
    }

    public void setCcEmail(String[] recipients) {
        this.ccEmail = StringUtils.join(recipients, ",");
    }

    public void setCcEmail(String recipient) {
        this.ccEmail = recipient;
    }

    protected String getCcEmail() {
        if (this.ccEmail != null) {
            return this.ccEmail;
        }
        // Default cc addresses apply only when results are not stored to the database.
        return (String) getOptionValue(Utils.getCurrentMethodName(), null, !useDefaultMailAddresses(), null);
    }

    public void setSenderEmail(String sender) {
        this.senderEmail = sender;
    }

    protected String getSenderEmail() {
        if (this.senderEmail != null) {
            return this.senderEmail;
        }
        // default value is based on the domain of the first available recipients
        String recipients = getAlertEmail();
        if (recipients == null) {
            recipients = getRepeatEmail();
        }
        if (recipients == null) {
            recipients = getCcEmail();
        }
        if (recipients == null) {
            return null;
        }
        // use 0th email address to build sender email
        final String domain = recipients.replaceFirst("^[^@,]*@([^,]+).*$", "$1");
        return "testrunner@" + domain;
    }

    protected String getEmailForUser(String user) {

        String[] GMAIL_USERS = { "first.user", "second.user" };
        // This account maps to the cc list instead of a personal address, so the result may be
        // null.
        if ("smartgwt.dev".equals(user))
            return getCcEmail();
        if (ArrayUtils.indexOf(GMAIL_USERS, user) >= 0)
            return user + "@gmail.com";
        // assume the company domain unless overridden above
        return user + "@company.example";
    }

    /**
     * Suppresses all email from this run.
     */
    public void setNoEmail() {
        noEmail = true;
    }

    protected boolean shouldSendEmail() {
        if (noEmail)
            return false;
        // Email goes out if any recipient list is set, unless -ne or setNoEmail suppressed it.
        if (getAlertEmail() != null || getRepeatEmail() != null || getCcEmail() != null) {
            return true;
        }
        return false;
    }

    protected boolean noUsualTests() {
        return noUsualTests;
    }

    /**
     * Whether default mail addresses are derived for the committing user; true
     * when results are stored to the database.
     */
    protected boolean useDefaultMailAddresses() {
        return storeToDb;
    }

    /**
     * Whether commit and result storage should be resolved automatically from
     * whether explicit test scripts were chosen. Subclasses may override; the
     * default is false.
     */
    protected boolean autoResolveCommit() {
        return false;
    }

    /**
     * Used to determine whether this TestRunner instance is running on a
     * Jenkins testing instance
     *
     */
    protected boolean onJenkinsServer() {
        return onJenkinsServer;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @addOptions()
    //
    //  @description        Adds the command line options supported by this launcher,
    //                      followed by those of TestRunnerConfiguration.
    //
    //  @param options:Options - the set of options accepted on the command line
    //
    //  @return:void
    ////////////////////////////////////////////////////////////////////////////////////
    protected static void addOptions(final Options options) {
        options.addOption("h", "help", false, "Show usage message and exit");
        options.addOption("c", "batch-commit", false, "Create a record for this batch run in the batchRun database; "
                + "overrides any default behavior from other options");
        options.addOption("nc", "no-batch-commit", false, "Don't create a record for this batch run in the batchRun "
                + "database; overrides any default behavior from other options");
        options.addOption("p", "persist-results", false,
                "Store results to testResult database; overrides any default behavior");
        options.addOption("ns", "no-selenium", false, "Do not run selenium HTML script tests");
        options.addOption("nt", "no-tests", false, "Do not run example tree tests");
        options.addOption("e", "alert-email", true,
                "Recipient(s) to email if fixes or regressions have occurred in batch");
        options.addOption("cc", "cc-email", true, "Recipient(s) to cc email for all batch reports");
        options.addOption("ne", "no-email", false, "Don't send email. This prevents email from being sent even if "
                + "email addresses are defined, say in server.properties");
        options.addOption("m", "mail-host", true, "Mail host to use (if not configured in server.properties");
        options.addOption("mt", "mail-template", true,
                "Velocity template file used to generate email body");

        options.addOption("gp", "gwt-dev-port", true,
                "Specifies port at which the Google code server is listening - activates dev mode");

        options.addOption("sm", "save-messages", false, "Save developer console messages "
                + "for each failed test case in its database record");

        options.addOption("cs", "screenshot", false, "Capture a screenshot to the database record "
                + "if a Selenium test case fails");
        options.addOption("vm", "server-log-mode", true,
                "Specify the server logging mode for failed test cases. Logs are "
                        + "attached to test report emails. By default only done in some cases. Options are 'all', 'some', or 'none'.");
        options.addOption("vo", "server-log-out", true, "Specify output method for server logs. Only has an effect "
                + "if server-log-mode is some or all. Options are 'email', 'datasource', or 'both'.");
        options.addOption("x", "maximize", false, "Maximize the browser when running Selenium tests");
        options.addOption("nx", "no-maximize", false, "Don't maximize the browser when running Selenium tests");
        options.addOption("t", "timestamp", true, "Timestamp of batch to compare results");
        options.addOption("br", "branch", true, "Branch to compare against");
        options.addOption("sc", "showcase", true, "Feature Explorer showcase or other special test type to target");
        options.addOption("r", "reify-mode", true, "Reify target mode to use");
        options.addOption("tu", "target-username", true, "User login name for target URL");
        options.addOption("tp", "target-password", true, "Password to use for target URL");
        options.addOption("u", "url", true, "Url for test to run");
        options.addOption("b", "browser", true, "Browser to be used for testing");
        options.addOption("s", "separate-browser", false, "Run separate browser for each test");
        options.addOption("l", "legacy-mode", false,
                "Launch WebDriver in legacy mode so older browsers still work; "
                        + "only has an impact for Firefox");
        options.addOption("nl", "no-legacy-mode", false,
                "Launch WebDriver in W3C mode requiring newer browsers and a "
                        + "separate driver for Firefox");
        options.addOption("j", "launch-jenkins", false, "Launch Jenkins instance that will run TestRunner across "
                + "all test suites");
        options.addOption("pf", "property-file", true,
                "Specifies path to the auto-generated file containing settings for a number of test suite options; "
                        + "used to launch TestRunner on an Jenkins instance");
        options.addOption("hd", "history-depth", true,
                "Specifies number of past batches to scan for historical test results to include in reported changes");
        TestRunnerConfiguration.addOptions(options);

    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @launch()
    //
    //  @description        Validates the option combinations, then creates the
    //                      launcher (from a property file or via runnerClass) and
    //                      activates the test runner with the specified suite, if any
    //
    //  @param suiteName:String - the name of the test suite being launched
    //
    //  @param line:CommandLine - contains all of the options passed on the command line
    //
    //  @param cmdLineSyntax:String - the full usage string of the command line executable
    //                                that's calling instantiating this class
    //
    //  @param options:Options - the set of options accepted on the command line
    //
    //  @param runnerClass:Class - the TestRunner class to be instantiated and launched
    //
    //  @return:void
    ////////////////////////////////////////////////////////////////////////////////////
    protected static void launch(final String suiteName, final CommandLine line, final String cmdLineSyntax,
            final Options options, final Class runnerClass) throws Exception {
        // if user supplied any arguments on command line which can be
        // interpreted as test scripts, we will treat these as patterns to search for
        // underneath the test script root directory
        final String[] restArgs = line.getArgs();
        if (restArgs != null && restArgs.length > 0) {
            // Extra patterns are rejected when they cannot apply: with -ns and -sc together, or
            // when -f names explicit files.
            if (line.hasOption("ns") && line.hasOption("sc")) {
                Utils.outputHelp(cmdLineSyntax, options,
                        "Cannot pass Selenium HTML script file patterns as extra arguments if -ns and -sc options "
                                + "have also been specified");
                return;
            } else if (line.hasOption("f")) {
                Utils.outputHelp(cmdLineSyntax, options, "Cannot pass test script file patterns as extra arguments if "
                        + "the -f option has been used to specify explicit files");
                return;
            }
        }

        if ((line.hasOption("c") && line.hasOption("nc"))) {
            Utils.outputHelp(cmdLineSyntax, options,
                    "You have specified mutually exclusive options -c and -nc. "
                            + "Please decide whether you want to commit the batch results");
            return;
        }

        if ((line.hasOption("x") && line.hasOption("nx"))) {
            Utils.outputHelp(cmdLineSyntax, options,
                    "You have specified mutually exclusive options -x and -nx. "
                            + "Please decide whether you want to maximize Selenium tests");
            return;
        }

        if ((line.hasOption("l") && line.hasOption("nl"))) {
            Utils.outputHelp(cmdLineSyntax, options,
                    "You have specified mutually exclusive options -l and -nl. "
                            + "Please decide whether you want to use WebDriver Legacy Mode");
            return;
        }

        if ((line.hasOption("lg") && line.hasOption("lp"))) {
            Utils.outputHelp(cmdLineSyntax, options,
                    "You have specified mutually exclusive options -lg and -lp. "
                            + "Please decide whether to pipe the batch log message to stdin or pass it as a command line argument");
            return;
        }

        if (line.hasOption("pf")) {
            // A property file already carries the persistence, commit and branch settings, so
            // these options would conflict with it.
            if (line.hasOption("p") || line.hasOption("c") || line.hasOption("br")) {
                Utils.outputHelp(cmdLineSyntax, options, "The -pf option may not be used with -p, -c, or -br");
                return;
            }
            final String fileName = line.getOptionValue("pf");
            try {
                final TestRunnerLauncher launcher = new TestRunnerLauncher(fileName, line);
                launcher.launch(suiteName, line);
            } catch (final IOException c) {
                log.error("unable to construct a TestRunnerLauncher from file " + fileName);
                log.error(c);
                return;
            }
        } else {
            // Committing, or persisting with email, reads the branch from the log on stdin, so -br
            // would be overridden; Reify Cloud and subclasses are exempt.
            if (((line.hasOption("c") || (line.hasOption("p") && line.hasOption("e"))) && line.hasOption("br")
                    && runnerClass == TestRunnerLauncher.class && !BuilderSpecifier.isReifyCloud(suiteName))) {
                Utils.outputHelp(cmdLineSyntax, options, "The -br option may not be used when expecting cvsSpam on stdin");
                return;
            }
            // The runner class must declare a constructor that takes a CommandLine.
            final TestRunnerLauncher launcher = (TestRunnerLauncher) runnerClass.getDeclaredConstructor(CommandLine.class)
                    .newInstance(line);
            launcher.launch(suiteName, line);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @isBranchApproved()
    //
    //  @description        Determine whether a request was made to test a sanctioned
    //                      branch, as listed for "autoTest"
    //
    //  @param branch:String    - the branch name originating the request
    //
    //  @return:boolean - true if this branch should be tested
    ////////////////////////////////////////////////////////////////////////////////////
    protected static boolean isBranchApproved(final String branch) {
        // Only the listed "autoTest" branches pass; a null branch passes only if the list itself
        // contains null.
        return DevUtil.findBranches("autoTest", 1).contains(branch);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @InstanceProperties()
    //
    //  @description        a data class that is used to return a complex result
    // from a single call
    ////////////////////////////////////////////////////////////////////////////////////
    protected static class InstanceProperties {
        public String instanceEmail;
        public Date instanceBatchTime;
        public String instanceCvsSpam;
        public String instanceCvsDate;
        public String instanceUsername;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //  @getInstanceProperties()
    //
    //  @description        Obtains the values originally passed to the test runner at the
    //                      time the Jenkins instance was launched. Useful for running
    //                      test metrics against the correct set of result files.
    //
    //  @param batchStartTime:Date - the time that the batch in question was originally
    //                          launched.
    //
    //  @param remote:boolean - true to load the properties file over HTTP, false to
    //                          read it from the local data directory
    //
    //  @return:InstanceProperties - the properties read from the instance's properties
    //                               file, or null if they could not be read
    ////////////////////////////////////////////////////////////////////////////////////
    public static InstanceProperties getInstanceProperties(final Date batchStartTime, final boolean remote) {

        final String awsInstance = BatchRunDao.getAwsInstanceId(batchStartTime);
        if (awsInstance == null) {
            log.error("unable to locate a valid Jenkins instance ID using batch " + batchStartTime);
            return null;
        }
        final String exceptionMessage = " received while trying to read properties from the configuration file for AWS instance "
                + awsInstance;
        try {
            final Config config = new Config();
            config.setInterpolation(false);
            String propertiesFileName = "TestRunnerLauncher-" + awsInstance + ".properties";
            if (remote) {
                // The file written to the shared directory by handleJenkinsLaunch is read here
                // over HTTP, with retries while it does not exist yet.
                final String url = "http://testhost.example/shared/autotest/" + propertiesFileName;
                SimpleHttpResponse httpResponse =
                        HttpUtil.httpGet(url, DataTools.buildMap(new Object[]{"numRetriesFileNotFound", 12}));
                if (!httpResponse.isSuccess()) {
                    throw new IOException("Unable to load config from " + url + " server returned: " + httpResponse.getBodyAsString());
                }
                config.load(httpResponse.getBody());
            } else {
                final String dataDir;
                // TMP_DIR, when set, replaces the shared directory for local reads.
                if (System.getenv("TMP_DIR") != null) {

                    dataDir = System.getenv("TMP_DIR");
                } else {
                    dataDir = "/shared/autotest";
                }

                final String fileName = dataDir + "/" + propertiesFileName;

                config.load(fileName);
            }

            final InstanceProperties properties = new InstanceProperties();
            final String milliseconds = config.getString("batchStartTime");
            properties.instanceEmail = config.getString("email");
            properties.instanceBatchTime = new Date(Long.parseLong(milliseconds));
            properties.instanceCvsSpam = config.getString("cvsSpam");
            properties.instanceCvsDate = config.getString("cvsDate");
            properties.instanceUsername = config.getString("username");

            // Any failure is logged and turned into a null return, so callers must check for null.
            return properties;
        } catch (final IOException e) {
            log.error("IOException" + exceptionMessage + ": ", e);
        } catch (final InterruptedException e) {
            log.error("InterruptedException" + exceptionMessage + ": ", e);
        } catch (final Exception e) {
            log.error("Exception" + exceptionMessage + ": ", e);
        }
        return null;
    }

    protected static void startReifyCloudBatch() {
        // Routes batch and result records to the Reify tables for this thread only;
        // endReifyCloudBatch must pop this, and the pushes and pops must stay paired.
        Config.getGlobal().pushThreadLocal(DataTools.buildMap(new Object[]{"autotest.batchRunDS", "reifyBatch",
                "datasources.batchRun.config.xpath.set", Arrays.asList("tableName", "reifyBatch"),
                "datasources.autoTestResult.config.xpath.set", Arrays.asList("tableName", "reifyTestResult")}));
    }

    protected static void endReifyCloudBatch() {
        Config.getGlobal().popThreadLocal();
    }

    public static void main(final String[] args) throws Exception {
        ISCInit.go(TestRunnerLauncher.class.getName());
        final CommandLineParser parser = new DefaultParser();
        final Options options = new Options();
        addOptions(options);

        CommandLine line = null;
        try {
            line = parser.parse(options, args);
        } catch (final MissingOptionException moe) {
            Utils.outputHelp(cmdLineSyntax, options, moe.getMessage());
            return;
        }

        if (line.hasOption("h")) {
            Utils.outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }

        if (line.hasOption("sc") && line.hasOption("r")) {
            Utils.outputHelp(cmdLineSyntax, options, "The -sc and -r options are incompatible");
            return;
        }

        // Do a once-over to see if the Showcase Specifier is sane.
        String suiteName = line.getOptionValue("sc");
        if (suiteName != null && !ShowcaseSpecifier.isShowcaseValid(suiteName)) {
            String errorMessage = "Valid values for --showcase are: "
                    + StringUtils.join(ShowcaseSpecifier.possibleShowcases, " ");
            Utils.outputHelp(cmdLineSyntax, options, errorMessage);
            return;
        }

        if (line.hasOption("r")) {
            // The -r value is prefixed to form the suite name, e.g. "-r cloud" gives "reifycloud".
            suiteName = "reify" + line.getOptionValue("r");
            if (!BuilderSpecifier.isBuilderValid(suiteName)) {
                String errorMessage = "Valid values for --visual-builder are: "
                        + StringUtils.join(BuilderSpecifier.builderShortcuts, " ");
                Utils.outputHelp(cmdLineSyntax, options, errorMessage);
                return;
            }

            if (BuilderSpecifier.isReifyCloud(suiteName)) {
                startReifyCloudBatch();
            }
        }

        // -j needs -c so the launched instance has a batch record to report into.
        if (line.hasOption("j") && !line.hasOption("c")) {
            Utils.outputHelp(cmdLineSyntax, options, "The -j option requires the -c option");
            return;
        }

        if (line.hasOption("ot") && line.hasOption("sc")) {
            Utils.outputHelp(cmdLineSyntax, options, "The -ot option is incompatible with the -sc option");
            return;
        }

        // Showcase suites need a single shared browser, so per-test browsers (-s) are refused.
        if ((ShowcaseSpecifier.isShowcaseValid(suiteName) && line.hasOption("s"))) {
            Utils.outputHelp(cmdLineSyntax, options,
                    "The SmartGWTRunner suite and Showcase suites must be " + "run in a single browser and are "
                            + "incompatible with -s");
            return;
        }

        TestRunnerLauncher.launch(suiteName, line, TestRunnerLauncher.cmdLineSyntax, options,
                TestRunnerLauncher.class);
        // Exits explicitly so that threads still running cannot keep the JVM alive after the run.
        System.exit(0);
    }

}
