package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Counterpart of {@link TestRunnerHelper} to support running the SGWT JUnit-testing system.
 *
 */
public class SgwtRunnerHelper extends ConfiguredBase {

    private static Logger log = new Logger(TestRunnerHelper.class.getName());
    /**
     * Falls back to /tmp when TMP_DIR is unset.
     */
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";
    /**
     * Static, and cleared at the start of each testAll call, so only an exception from that run
     * is rethrown.
     */
    private static RuntimeException fatalException;

    /**
     * Runs the specified batch of SGWT JUnit tests, taken from the /com/smartgwt/qa and
     * /com/smartgwt/qa2 folders under the test root.
     *
     * @param browser Browser to run in
     * @param scripts Test classes to run. See {@link SgwtRunnerHelper#getTestClasses(List)} for the way these get changed by
     * the time they reach the runner
     * @param showcase Showcase to target
     * @param callback Callback to handle test result reporting
     */
    public static void testAll(String browser, String[] scripts, ShowcaseSpecifier showcase, TestRunnerHelper.TestCallback callback) {
        fatalException = null;
        String testRootPath = config.getTestRoot(showcase);
        // gather test files from both the qa and qa2 packages under the test root
        List testFiles = ((TestRunnerLauncher)config).getTestScripts(scripts, null, "Test\\.java$", testRootPath+"/com/smartgwt/qa",
                testRootPath+"/com/smartgwt/qa2");
        // With no matching files, nothing runs and nothing is rethrown.
        if (testFiles != null && testFiles.size() > 0) {
            processUsualTests(testFiles, browser, callback, testRootPath, showcase);
        }
        
        // Failures in a span do not stop later spans. Only the last recorded exception is dumped
        // and rethrown once all spans have run.
        if (fatalException != null) {
            log.error("Test framework aborted due to exception!");
            Utils.dumpStringToFile(tmpDir +"/awstest.exception.txt", ExceptionUtils.getStackTrace(fatalException));
            throw fatalException;
        }
    }

    /**
     * Runs the SGWT test classes in the supplied list of files, in spans of
     * {@code getSgwtRunnerClassSpan()} classes per browser session.
     *
     * @param testFiles files to process
     * @param browser browser on which to run tests
     * @param callback callback class for the test results
     * @param testRootPath path to the test directory, mostly used to get a displayable test name from the absolute
     * file paths
     * @param showcase Showcase to target
     */
    @SuppressWarnings("deprecation")
    protected static void processUsualTests(List testFiles, String browser, TestRunnerHelper.TestCallback callback, String testRootPath, ShowcaseSpecifier showcase) {
        if (!"localhost".equals(config.getHttpTarget())) {
            log.warn("Attempting to run SGWT Java TestRunner tests on a remote machine. This is unpredictable because the list of tests to run is generated locally, yet the files are then loaded by the remote browser.  If the two hiearchies differ, tests may not load and may time out.");
        }
        String browserURL = config.getHttpBaseURL(showcase);
        String fileRootPath = config.getFileRoot();
        String serverFile = config.getShowcaseFile(showcase);
        TestRunnerWebDriver driver = new TestRunnerWebDriver(browser, browserURL);
        // Files are split into consecutive spans of this size. For example, 10 files with span 4
        // give [0,4), [4,8) and [8,10).
        int spanLength = config.getSgwtRunnerClassSpan();
        for (int fromIndex = 0; fromIndex < testFiles.size(); fromIndex += spanLength) {
            List<String> span = testFiles.subList(fromIndex,
                                                  Math.min(fromIndex + spanLength, testFiles.size()));
            String testClasses = StringUtils.join(getTestClasses(span), ":");
            try {
                // Each span gets a fresh browser session; finally stops it even when a test
                // throws.
                driver.start();
                for (Object object: span) {
                    // Drops the root path and its separator. For example, root "/r" and
                    // "/r/com/smartgwt/qa/XTest.java" give "com/smartgwt/qa/XTest.java".
                    String name = ((String)object).substring(testRootPath.length() + 1);
                    ((String)object).substring(fileRootPath.length() + 1);
                    // The first specifier in a span carries the colon-joined class list for the
                    // whole span. Later ones get null, because testClasses is cleared after each
                    // test.
                    TestSpecifier ts = new TestSpecifier(browserURL + serverFile, name, testClasses, showcase);
                    TestCaseResults tcr = TestRunnerHelper.test(ts, browser, driver, showcase, false);
                    callback.onTestResults(tcr);
                    // only the first test of a span passes the list of test classes
                    testClasses = null;
                }
            } catch (RuntimeException e) {
                fatalException = e;
            } finally {
                driver.stop();
            }
        }
    }
    
    
    /**
     * Returns the targeted test classes to be used in a single page's URL for loading
     * the test classes in a group.  This spits out something that looks like:
     * 
     *   com.smartgwt.qa.presentervsh.ADSChartTest
     *   
     * @param testFiles list of test files
     * @return list of test classes in a format expected by the runner
     */
    protected static String[] getTestClasses(List testFiles) {
        ArrayList<String> classes = new ArrayList<>();
        for (Object object: testFiles) {
            String className = (String)object;
            // The greedy prefix removes everything through the last "src/" (or just a leading
            // "/"), then the ".java" suffix. For example, "/w/src/com/smartgwt/qa/FooTest.java"
            // becomes "com.smartgwt.qa.FooTest".
            className = className.replaceFirst("^((.*src)?/)?", "")
                                .replaceFirst("\\.java$", "");
            classes.add(className.replaceAll("/", "."));
        }
        return classes.toArray(new String[classes.size()]);
    }
}
