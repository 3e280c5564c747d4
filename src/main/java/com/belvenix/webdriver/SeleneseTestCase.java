package com.belvenix.webdriver;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * A functional test case run through a {@link SeleneseTestCaseParser}: it follows the parser from
 * command to command, notes which commands failed and names the screenshot file of each command.
 */
public class SeleneseTestCase {

    private final String testName;
    private final File screenshotDir;

    /**
     * The index stays -1 until the first nextCommand. A screenshot taken then for test "login"
     * would be named "login--1.png".
     */
    private int currentCommandIndex = -1;
    /**
     * A TreeSet keeps the indices sorted and drops duplicates, so a command that fails twice is
     * listed once.
     */
    private final Set<Integer> failedCommands = new TreeSet<>();

    /**
     * @param testName name of the test case, also the stem of its screenshot files
     * @param screenshotDir directory the screenshots are written to
     */
    public SeleneseTestCase(String testName, File screenshotDir) {
        this.testName = testName;
        this.screenshotDir = screenshotDir;
    }

    /** The parser has moved on to the next command (the first one has index 0). */
    void nextCommand(SeleneseTestCaseParser parser) {
        currentCommandIndex++;
    }

    /** The current command is about to be retried: forget its earlier failure. */
    void resetCurrentCommandOutput() {
        // Removing an index that was never added leaves the set unchanged.
        failedCommands.remove(currentCommandIndex);
    }

    /** The current command failed. */
    void commandFailure() {
        failedCommands.add(currentCommandIndex);
    }

    /** The run has ended; the failures noted stay readable through {@link #getFailedCommands()}. */
    void complete(SeleneseTestCaseParser parser) {
    }

    /** The file for a screenshot of the current command: {@code <testName>-<index>.png}. */
    File getScreenshotFile() {
        // For example, test "login" at index 3 gives login-3.png inside screenshotDir.
        return new File(screenshotDir, testName + "-" + currentCommandIndex + ".png");
    }

    public int getCurrentCommandIndex() {
        return currentCommandIndex;
    }

    public String getTestName() {
        return testName;
    }

    /** Indices of the commands that failed, in order. */
    public Set<Integer> getFailedCommands() {
        // The set itself is returned, so failures noted later also show up through this reference.
        return failedCommands;
    }
}
