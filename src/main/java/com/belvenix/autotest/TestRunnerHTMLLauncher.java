/*
 * Extends Selenium's HTML launcher to hook each sleepTight wait. After the wait, it can save a
 * screenshot into a temporary directory and record the file's path and size on the shared
 * TestResult. It then reads the current results' private log through reflection. If that log holds
 * the page-timeout marker, the marker is removed, the text is HTML-quoted and kept for
 * getTimeoutLog, and the launcher's results are cleared.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.log.Logger;

import java.io.File;
import java.lang.reflect.Field;

import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.htmlrunner.HTMLLauncher;
import org.openqa.selenium.server.htmlrunner.HTMLTestResults;

public class TestRunnerHTMLLauncher extends HTMLLauncher {

    private TestRunnerSelenium selenium;
    private TestResult result;
    private String timeoutLog;
    /**
     * The TMP_DIR environment variable wins over java.io.tmpdir, and the choice is fixed once at
     * class load.
     */
    private static String tmpDir = (null != System.getenv("TMP_DIR"))
                                        ? System.getenv("TMP_DIR")
                                        : System.getProperty("java.io.tmpdir");
    private static Logger log = new Logger(TestRunnerHTMLLauncher.class.getName());

    public TestRunnerHTMLLauncher(SeleniumServer remoteControl, TestRunnerSelenium selenium, TestResult result) {
        super(remoteControl);
        this.selenium = selenium;
        this.result = result;
    }

    /**
     * Holds the log from the latest sleepTight call; it is null before the first call or when
     * there were no results.
     */
    public String getTimeoutLog() {
        return timeoutLog;
    }

    @Override
    protected void sleepTight(long timeoutInMs) {
        super.sleepTight(timeoutInMs);

        TestRunnerConfiguration config = TestRunner.getConfiguration();

        // If we're to capture a screenshot
        if (config.shouldCaptureScreenshot()) {
            try {
                File tmpDir = new File(TestRunnerHTMLLauncher.tmpDir);

                // Get a temp unique file
                String prefix = Utils.getUnqualifiedFileName(result.getTestFile(), true) + "-";
                // createTempFile needs a prefix of at least three characters, so a one-character
                // test name throws here. That exception is caught and logged below, like any other
                // capture failure.
                String imageFile = File.createTempFile(prefix, ".png", tmpDir).getCanonicalPath(); // will not contain /../

                // Capture an image
                selenium.captureScreenshot(imageFile);
                // The size is read after capture; the temp file already exists, so a failed write
                // reports its current length rather than throwing.
                result.setImageSize(new File(imageFile).length());
                result.setImageFile(imageFile);
            } catch (Exception e) {
                log.error("encountered exception trying to add screenshot for test " + result.getTestFile() +
                        " #" + result.getTestNumber() + ": ", e);
            }
        }

        // This is overwritten on every wait, so a stale timeout log never carries over.
        timeoutLog = getLog();

        /*
          The log is read from the private field HTMLTestResults.log. If it carries the page timeout marker,
          the marker is stripped, the text is quoted and the current results are dropped.
        */
        if (timeoutLog != null && timeoutLog.indexOf("SELENIUM_PAGE_TIMEOUT: ") >= 0) {
            log.warn("The logs for the current Selenium script are being captured through unofficial means, and" +
                    " the SeleniumCommandTimedOutException induced");
            timeoutLog = timeoutLog.replaceFirst("SELENIUM_PAGE_TIMEOUT: ", "");
            timeoutLog = HTMLTestResults.quoteCharacters(timeoutLog);

            // Clearing the results makes later getLog calls return null until new results are set.
            setResults(null);
        }
    }

    private String getLog() {
        HTMLTestResults results = getResults();
        try {
            if (results == null) {
                return null;
            }

            // Any reflection failure is caught below and logged, and null is returned.
            Field logField = HTMLTestResults.class.getDeclaredField("log");
            logField.setAccessible(true);
            return (String) logField.get(results);
        } catch (Exception e) {
            log.error("Could not capture logs for the current timed-out Selenium script", e);
        }
        return null;
    }
}
