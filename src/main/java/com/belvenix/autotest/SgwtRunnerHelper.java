package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class SgwtRunnerHelper extends ConfiguredBase {

    private static Logger log = new Logger(TestRunnerHelper.class.getName());
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";
    /**
     * Holds the most recent fatal exception. It is static and is cleared at the start of each
     * testAll call.
     */
    private static RuntimeException fatalException = null;

    /**
     * Run the given tests on the given published location (via showcaseSpecifier)
     * @param browser to use
     * @param scripts to run
     * @param showcase to use
     * @param callback to pass results to
     */
    public static void testAll(String browser, String[] scripts, ShowcaseSpecifier showcase, TestRunnerHelper.TestCallback callback) {

        fatalException = null;
        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
        seleniumServerHelper.startSeleniumServer();

        String testRootPath = config.getTestRoot(showcase);
        // Collects files ending in Test.java under the two qa source roots.
        List testFiles = ((TestRunnerLauncher)config).getTestScripts(scripts, "Test\\.java$", testRootPath + "/com/smartgwt/qa", testRootPath + "/com/smartgwt/qa2");
        if (testFiles != null && testFiles.size() > 0) {
            processUsualTests(testFiles, browser, callback, testRootPath, showcase);
        }

        // The server is stopped before any rethrow. An exception thrown by code above, though,
        // would skip this stop.
        seleniumServerHelper.stopSeleniumServer();

        // If there was a fatal error, re-throw it so the runner catches it
        if (fatalException != null) {
            log.error("Test framework aborted due to exception!");
            Utils.dumpStringToFile(tmpDir + "/awstest.exception.txt", ExceptionUtils.getStackTrace(fatalException));
            throw fatalException;
        }
    }

    /**
     * Run the usual tests
     * @param testFiles test source files to run
     * @param browser browser to use
     * @param callback to pass results to
     * @param testRootPath root directory of the test sources
     * @param showcase to use
     */
    protected static void processUsualTests(List testFiles, String browser,
                                 TestRunnerHelper.TestCallback callback, String testRootPath, ShowcaseSpecifier showcase) {


        String httpTarget = config.getHttpTarget();
        if(!"localhost".equals(httpTarget)) {
            log.warn("Attempting to run SGWT Java TestRunner tests on a remote machine. This is unpredictable because the list of " +
                    "tests to run is generated locally, yet the files are then loaded by the remote browser.  If the two hiearchies " +
                    "differ, tests may not load and may time out.");
        }

        String browserURL = config.getHttpBaseURL(showcase);
        String fileRootPath = config.getFileRoot();
        String serverFile = config.getShowcaseFile(showcase);
        int port = SeleniumServerHelper.getInstance().getSeleniumPort();
        //Create selenium object to be used for all tests
        Selenium selenium = new TestRunnerSelenium("localhost", port, browser, browserURL);

        int spanLength = config.getSgwtRunnerClassSpan();
        //Loop over all the test files found
        for (int fromIndex = 0; fromIndex < testFiles.size(); fromIndex = fromIndex + spanLength) {
            List span = testFiles.subList(fromIndex, Math.min(fromIndex + spanLength, testFiles.size()));
            String testClasses = StringUtils.join(getTestClasses(span), ":");
            selenium.start();
            try {
                //Do a single test.
                for (Object test : span) {
                    // Strips the root and its following separator. Every test path must start with
                    // testRootPath and fileRootPath.
                    String name = ((String) test).substring(testRootPath.length() + 1);
                    String fileName = ((String) test).substring(fileRootPath.length() + 1);

                    TestSpecifier ts = new TestSpecifier(browserURL + serverFile, name,
                                                         testClasses, showcase);

                    TestCaseResults tcr = TestRunnerHelper.test(ts, browser, selenium, showcase, false);
                    callback.onTestResults(tcr);
                    // Only the first test of a span receives the joined class list.
                    testClasses = null; // Only need it passed for the first test in a span
                }
            } catch(RuntimeException e) {
                // A runtime failure abandons the rest of this span, but later spans still run.
                fatalException = e; // If found a fatal error, break out and save the exception to be thrown later
            }
            selenium.stop();
        }
    }

    protected static String[] getTestClasses(List testFiles) {
        ArrayList<String> classes = new ArrayList<String>();
        for (Object object : testFiles) {
            String className = (String)object;
            // Drops everything up to the last "src/", or a leading slash, then the .java suffix,
            // and turns slashes into dots. Example: "a/src/com/x/FooTest.java" becomes
            // "com.x.FooTest".
            className = className.replaceFirst("^((.*src)?/)?", "");
            className = className.replaceFirst("\\.java$", "");
            classes.add(className.replaceAll("/","."));
        }
        return classes.toArray(new String[classes.size()]);
    }
}
