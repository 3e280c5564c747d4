package com.belvenix.autotest;

import com.thoughtworks.selenium.Selenium;

/**
 * Defines parameters necessary for executing and getting results from an
 * Isomorphic example, be it Java/Swing or SmartClient based.
 */
public class TestSpecifier
{
    /**
     * Selects how run() starts the test: open a URL, evaluate a JavaScript callback, or click a
     * locator.
     */
    public enum TestSpecifierType {tsUrl, tsLocator, tsCallback};

    private TestSpecifierType m_type;

    private String m_identifier;
    private String m_fileName;
    private String m_testTarget;
    private String m_completeJS;

    /**
     * Construct a TestSpecifier by specifying a URL that points to a Swing or SmartClient example
     * @param url URL to run within browser
     * @param name Unique name for this test -- this does not have to match URL
     */
    TestSpecifier(String url, String name) {
        m_fileName = name;
        m_type = TestSpecifierType.tsUrl;

        // Adds "autotest=runner" with "?" or "&" depending on whether the URL already has a query.
        m_testTarget = Utils.addURLArgument(url, "autotest=runner");
    }

    /**
     * Construct a TestSpecifier by specifying a locator that points to a "go" button, plus a URL to test
     * @param id ID to use to name test
     * @param name URL to run within browser -- used purely for output, it's never directly run
     * @param locator Locator for the button that runs the Swing or SmartClient example
     */
    TestSpecifier(String id, String name, String locator) {
        m_type = TestSpecifierType.tsLocator;
        m_identifier = id;
        m_fileName = name;
        m_testTarget = locator;
    }

    /**
     * Construct a TestSpecifier using the TestCaseEnabledExample pattern in Smart GWT.
     * If you pass the 'classes' argument, the test is run as a URL with a classes argument 
     * constraining the examples tested.
     * If you pass null for 'class', a JavaScript call is generated that will call
     * the next test.
     *  
     * @param id URL to run the test from
     * @param name name for this test
     * @param classes list of allowable example classes for this test
     * @param showcase showcase supplying the test callbacks
     */
    TestSpecifier(String id, String name, String classes, ShowcaseSpecifier showcase) {
    	
    	// In this form the id is the URL, and m_identifier is never set, so getTestId returns
    	// null.
    	String url = id;
    	
		if (classes != null) {
	        TestRunnerConfiguration config = TestRunner.getConfiguration();
	        url = Utils.addURLArgument(url, config.getGwtDevArgument());
	        // The classes argument is added unencoded, after the GWT dev argument, which is
	        // skipped if empty.
	        m_testTarget = Utils.addURLArgument(url, "classes="+classes);
	        m_type = TestSpecifierType.tsUrl;
    	} else {
    		m_testTarget = showcase.getNextTestCallback();
    		m_type = TestSpecifierType.tsCallback;
    	}
		
		// Set for both branches; complete() evaluates it only when non-null.
		m_completeJS = showcase.getTestCompleteCallback();
		m_fileName = name;
    }

    /**
     * Return the ID for this test
     * @return A String with this test run's identifier, suitable for use in naming generated processes
     */
    public String getTestId() {
        return m_identifier;
    }

    /**
     * Return a human-readable test name, for use in reports
     * @return A String with this test run's human-readable name
     */
    public String getTestName() {
        switch (m_type) {
            case tsUrl:
            case tsCallback:
                return m_fileName;
            case tsLocator:
                // Missing parts are replaced by markers so the report name is never "null:null".
                String id = (null == m_identifier) ? "[no id found]" : m_identifier;
                String url = (null == m_fileName) ? "[no URL found]" : m_fileName;
                return id + ":" + url;
            default:
                return null;
        }
    }

    /**
     * Run the test using the specified Selenium connection
     * @param selenium The Selenium connection to use
     */
    public void run (Selenium selenium) {
        TestRunnerConfiguration config = TestRunner.getConfiguration();
        String url;
        switch (m_type) {
            case tsUrl:
            	url = m_testTarget;
                // The server log mode is added at run time, not at construction, so it follows the
                // current configuration.
                if (config.shouldSaveServerLogs()) {
                    	url = Utils.addURLArgument(url, "serverLogMode="+config.getServerLogMode());
                }
            	selenium.open(url);
                break;
            case tsCallback:
            	// Errors thrown by the callback in the browser are swallowed by getEvalWithTry.
            	Utils.getEvalWithTry(selenium, m_testTarget);
            	break;
            case tsLocator:
            	selenium.click(m_testTarget);
                break;
        }
    }

    /**
     * Runs the test-complete callback, if one was given, after the test; JavaScript errors are
     * ignored.
     */
    public void complete(Selenium selenium) {
    	if (m_completeJS != null)
    		Utils.getEvalWithTry(selenium, m_completeJS);
    }
}
