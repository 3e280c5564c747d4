package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;
import com.thoughtworks.selenium.SeleniumException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.openqa.selenium.server.SeleniumCommandTimedOutException;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.htmlrunner.HTMLTestResults;

/** Class used to run .test and .rctest scripts.
 */
public class TestRunnerHelper extends ConfiguredBase {

	/**
	 * Temp directory for copied .rctest files, the generated suite and the exception dump; the
	 * TMP_DIR environment variable wins over the JVM default.
	 */
	private static String tmpDir = System.getenv("TMP_DIR") != null ? 
        System.getenv("TMP_DIR") :
        System.getProperty("java.io.tmpdir");



	// Selenium expressions
	protected static final String 
		GET_ACTIVE_WINDOW = "selenium.browserbot.getCurrentWindow()",
		TESTRUNNER_OBJECT = "isc.TestRunner.getSingletonInstance()",
		STATIC_TESTCONFIG = "isc.TestRunner.getActiveTestConfig()",

		/** This code extracts the TestRunner object from the currently active window.
		*/  
		EXTRACT_TESTRUNNER_OBJECT =
		"var window = " + GET_ACTIVE_WINDOW + ", " +
		"runner = window." + TESTRUNNER_OBJECT + ";" +
		"     runner",
							
        EXTRACT_STATIC_TESTCONFIG = 
        "var window = "+ GET_ACTIVE_WINDOW +", "+ 
        "config = window." + STATIC_TESTCONFIG + ";" +
        "     config",
                
        EXTRACT_TESTCONFIG_OBJECT =
        "var window = "+ GET_ACTIVE_WINDOW +", "+        
        "runner = window." + TESTRUNNER_OBJECT + ";"+
        "     runner.testConfig";
        
	/**
	 * Escaped for use inside regular expressions. RCTEST_MAXIMIZE_TAG matches a line made only of
	 * an HTML comment holding the word maximize, with optional whitespace around it.
	 */
	protected static final String 
	    HTML_BEGIN_COMMENT = "\\<!\\-\\-",
	    HTML_END_COMMENT = "\\-\\-\\>",
	    RCTEST_MAXIMIZE_TAG = 
	    "(?m)" + // have "$" match line-ends
	    "^" + HTML_BEGIN_COMMENT + "\\s*maximize\\s*" + HTML_END_COMMENT + "$";

	private static Logger log = new Logger(TestRunnerHelper.class.getName());
	/**
	 * Sentinel compared by identity: test() returns this exact instance when a batched test asks
	 * for its own browser, so it must never be passed to a callback.
	 */
	private static final TestCaseResults SEPARATE_BROWSER_TOKEN = new TestCaseResults();
	
	/**
	 * Total attempts for an .rctest when Selenium reports that a session id already exists: one
	 * run plus nine retries.
	 */
	private static final int MAX_SESSION_ID_COLLISIONS = 10;
	
	/** Set by processUsualTests when a runtime exception aborts the run.  testAll dumps its
	 *  stack trace to a file in the temp directory and rethrows it.
	 */	
	private static RuntimeException fatalException;
	
	/** Runs the .test and/or .rctest scripts, passing the results to the callback.
		@param browser the name of the browser we're using
		@param runSelenium should we run selenium tests?
	    @param runUsualTests should we run .test TestRunner.js tests?
		@param scripts list of scripts to execute (otherwise all scripts are executed)
		@param batchRun - instructs whether usual tests should run in the same browser 
		@param callback specifying the testCallback where test results will be transferred	
		*/
	public static void testAll(String browser, boolean runSelenium, boolean runUsualTests, 
                            String[] scripts, boolean batchRun, TestCallback callback) {
		fatalException = null;
		// Initialize the seleniumServerHelper.  This will manage our connection to Selenium server
		SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
		// The server must be running before any Selenium client below connects to its port.
		seleniumServerHelper.startSeleniumServer();
		String testRootPath = getConfiguration().getTestRoot(null);
        List testFiles;
        if (runUsualTests) {
            // Usual tests run before Selenium tests; both lists come from the same test root and
            // are filtered by file suffix, with an optional .jsp, .isc or .html extension.
            testFiles = ((TestRunnerLauncher)config).getTestScripts(scripts, "\\.*\\.test(\\.(jsp|isc|html))?$", testRootPath);
            if (testFiles != null && testFiles.size() > 0) 
                processUsualTests(testFiles, browser, callback, testRootPath, batchRun);
        }
        if (runSelenium) {
            testFiles = ((TestRunnerLauncher)config).getTestScripts(scripts, "\\.*\\.rctest(\\.(jsp|isc|html))?$", testRootPath);
            if (testFiles != null && testFiles.size() > 0)                 
                processSeleniumTests(testFiles, browser, callback, seleniumServerHelper, testRootPath);
        }
		// shutdown the selenium server
		seleniumServerHelper.stopSeleniumServer();
        // dump fatal exception if presented
        if (fatalException != null) {
            // The server has already been stopped, so the exception is written out and rethrown
            // only after cleanup.
            log.error("Test framework aborted due to exception!");
            // This field is static but cleared at the start of each testAll call, so only an
            // exception from this run is reported.
            Utils.dumpStringToFile(tmpDir+"/awstest.exception.txt", ExceptionUtils.getStackTrace(fatalException));
            throw fatalException;
        }        
	}
	
	protected static void processSeleniumTests(List testFiles, String browser, TestCallback callback,
	        SeleniumServerHelper seleniumServerHelper, String testRootPath) {
        String browserURL = config.getHttpBaseURL(null);
        for (Object object : testFiles) {
            TestCaseResults tcr;
            try {
                // An IOException skips only this file; a RuntimeException from testRctest is not
                // caught and ends the loop.
                tcr = testRctest(browserURL, testRootPath, (String)object, browser, seleniumServerHelper, null, null);
                callback.onTestResults(tcr);
            } catch (IOException e) {
                log.error("Problems with selenium test: "+(String)object, e);
            }
        }	    
	}
	
	/**
	 * All usual tests share one browser session. A RuntimeException ends the remaining tests and
	 * is kept in fatalException for testAll to report.
	 */
	protected static void processUsualTests(List testFiles, String browser, TestCallback callback, 
	            String testRootPath, boolean batch) {

        if (!"localhost".equals(config.getHttpTarget())) {
            log.warn("Attempting to run .test TestRunner.js tests on a remote machine. This is " +
            		"unpredictable because the list of tests to run is generated locally, yet the files " +
            		"are then loaded by the remote browser.  If the two hiearchies differ, tests may not " +
            		"load and may time out.");
        }

		String browserURL = config.getHttpBaseURL(null);
		String fileRootPath = config.getFileRoot();
        int port = SeleniumServerHelper.getInstance().getSeleniumPort();
        Selenium selenium = new TestRunnerSelenium("localhost", port, browser, browserURL);
        selenium.start();
        try {
            if (batch) {
                for (Object object : testFiles) {
                    // The test name is the path relative to the test root, while the URL path is
                    // relative to the file root. Both substrings assume testFile starts with that
                    // root plus one separator; otherwise they throw.
                    String name = ((String)object).substring(testRootPath.length()+1);
                    // test file name is computed based on file root path (without /isomorphic part)
                    String filePath = ((String)object).substring(fileRootPath.length()+1);
                    TestSpecifier ts = new TestSpecifier(browserURL+filePath, name);
                    TestCaseResults tcr = test(ts, browser, selenium, null, true);
                    // A test that asks for a separate browser is run again through
                    // processUsualTest, still on the same Selenium instance but with batch off, so
                    // it is not skipped a second time.
                    if (tcr == SEPARATE_BROWSER_TOKEN) {
                        processUsualTest((String)object, browser,callback,testRootPath, selenium);
                    } else if (tcr != null) {
                        callback.onTestResults(tcr);
                    }
                }
            } else {
                for (Object object : testFiles) {
                    processUsualTest((String)object, browser,callback,testRootPath, selenium);
                }
            }           
        } catch (RuntimeException e) {
            fatalException = e;                   
        }
        // This is reached after a RuntimeException too, because that exception is caught above.
        selenium.stop();     
	}
	
	/** Runs the tests and collects their results.
	    @param browser the name of the browser we're using
	    @param runSelenium should we run selenium tests?
	    @param runUsualTests should we run .test TestRunner.js tests?
	    @param scripts list of scripts that need to be executed 
	    @param batch - instructs whether usual tests should run in the same browser 
	    @return a list of TestCaseResults that contain each test processed.  Detailed results can be seen
	    by processing the TestResults of each test.
	*/
	public static List<TestCaseResults> testAll(String browser, boolean runSelenium, boolean runUsualTests, 
	    String[] scripts, boolean batch) {
	    List<TestCaseResults> result = new ArrayList<TestCaseResults>();
	    // The callback gathers results in arrival order. A fatal exception still escapes testAll,
	    // so a partial list is never returned.
	    testAll(browser, runSelenium, runUsualTests, scripts, batch, new TestCallback() {
            @Override
            public void onTestResults(TestCaseResults testCaseResults) {
                result.add(testCaseResults);
            }
        });
	    return result;
	}

	protected static void processUsualTest(String testFile, String browser, TestCallback callback,
	            String testRootPath, Selenium selenium) {
		String browserURL = config.getHttpBaseURL(null);
		String fileRootPath = config.getFileRoot();
		String name = testFile.substring(testRootPath.length()+1);
		String filePath = testFile.substring(fileRootPath.length()+1);
		TestSpecifier ts = new TestSpecifier(browserURL+filePath, name);
		TestCaseResults tcr = test(ts, browser, selenium, null, false);
		if (tcr != null) {
			callback.onTestResults(tcr);
		}
	}

	/** An interface for providing a callback to process the results of a test.  This allows us to run 
	    a test or suite of tests and process the associated results as the results are generated, rather
	    than having the test completely finishing before processing results.
	*/
	public interface TestCallback {
		
		/** Notify this test callback that we have a set of test results.
		*/
		void onTestResults(TestCaseResults testCaseResults);
	}
	
    /** This is a helper for running .rctest based tests. 
        Any one test is represented by TestCaseResults entity which can hold multiple
        test results entity.
        @param filePath Full path to the test to be executed.  This is an absolute path to the file, 
            so relative paths specified in properties need to be processed.
        
        @param filePathPrefix specifying path to be stripped from filePath in order to 
            achieve relative test path.
            (specifying as "" will make whole filePath name to be used)
        
        @param browser sort of argument that drives "-browser" attribute used to start browser. 
            It can represent either browser executable name or name of the browser available in selenium 
    */
    public static TestCaseResults testRctest(String browserURL, String filePathPrefix, String filePath, 
            String browser, SeleniumServerHelper seleniumServerHelper, ShowcaseSpecifier showcase, 
            String smartClientId) 
        throws IOException  {
             
        // The cast assumes the shared configuration is a TestRunnerLauncher; any other type throws
        // ClassCastException.
        TestRunnerLauncher launcher = (TestRunnerLauncher)config;

        SeleniumServer server = seleniumServerHelper.getSeleniumServer();
        int serverPort = server.getConfiguration().getPortDriversShouldContact();
        File tmpDir = new File(TestRunnerHelper.tmpDir);
          
        // read the file into a File
        InputStream testOrig = ISCFile.getCanonicalInputStream(filePath);
        // The copy gets a unique temp name so the Selenium server can serve it as static content
        // from tmpDir. It is deleted at the end, but not if an exception escapes before then.
        File testCopy = File.createTempFile(Utils.getUnqualifiedFileName(filePath, true), 
            ".rctest.html", tmpDir);
        FileUtils.copyInputStreamToFile(testOrig, testCopy);

        String testHtml = FileUtils.readFileToString(testCopy);

        // Check for whether the test wants the browser maximized
        boolean maximizeTag = Utils.matchRegExp(RCTEST_MAXIMIZE_TAG, testHtml);

        // load template from the isc
        ISCFile templateFile = ISCFile.newInstance(config.getSeleniumTemplateFile());
        InputStream templateStream = templateFile.getInputStream();
        
        String templateData = IOUtils.toString(templateStream);
        IOUtils.closeQuietly(templateStream);
        
        // write the copied data to template at url specified
        // addNewStaticContent insures that the file can be retrieved later...

        String testFilePath = Utils.getSeleniumFilePath(testCopy.getName(), serverPort);
        // Every {url} placeholder in the template points at the served copy of the test.
        templateData = templateData.replace("{url}", testFilePath);

        // The suite file has a fixed name in tmpDir, so concurrent runs sharing that directory
        // would overwrite each other's suite.
        File suite = new File(tmpDir, "suite.html");
        server.addNewStaticContent(suite.getParentFile());

        FileWriter fw = new FileWriter(suite);
        IOUtils.write(templateData, fw);
        fw.flush();
        IOUtils.closeQuietly(fw);

        String suiteURL = Utils.getSeleniumFilePath(suite.getName(), serverPort);
        String filename = Utils.getTestName(filePath, filePathPrefix);   
        
        // maximize browser
        if (launcher.shouldMaximizeBrowser(maximizeTag)) {
            suiteURL = Utils.addURLArgument(suiteURL,"maximize=true");             
        }
        
        // Enable saving messages
        if (launcher.shouldSaveMessages()) {            
            suiteURL = Utils.addURLArgument(suiteURL,"addMessages=true");
        }
        
        // Enable saving server logs
        if (launcher.shouldSaveServerLogs()) {
            suiteURL = Utils.addURLArgument(suiteURL,"serverLogMode="+config.getServerLogMode());
        }

        // Showcase related things
        if (showcase != null) {
            String param = showcase.getExampleOpenShowcase();
            if (param != null)
                suiteURL = Utils.addURLArgument(suiteURL, "showcase=" + param);
        }
        if (smartClientId != null) {
            // This requires showcase to be non-null whenever smartClientId is given; otherwise it
            // throws NullPointerException.
            String mappedId = showcase.getShowcaseSpecificId(smartClientId);
            suiteURL = Utils.addURLArgument(suiteURL,"mappedId="+mappedId);            
        }
        
        // add output.html file
        File output = new File(tmpDir, "test.out.html");              
        int timeout = config.getSeleniumTimeout();                
        // The test receives the timeout in seconds, the same value used below as the base wait.
        suiteURL = Utils.addURLArgument(suiteURL, "timeout="+timeout);

        TestCaseResults results = new TestCaseResults();
        results.setStartTime(new java.util.Date());
        results.setTestName(filename);

        TestResult res = new TestResult();
        res.setTestFile(filename);
        res.setTestNumber(1);
            
        TestRunnerSelenium selenium = 
            new TestRunnerSelenium("localhost", serverPort, browser, browserURL);
        
        TestRunnerHTMLLauncher l;
        l = new TestRunnerHTMLLauncher(server, selenium, res);
        // nRetries counts down from 9 to 0. Only the session-collision error decrements it and
        // loops; any other outcome leaves at the break.
        int nRetries = MAX_SESSION_ID_COLLISIONS - 1; 	// Run once + amount of retries
        while (nRetries >= 0) {
            try {
                res.setStartTime(results.getStartTime());
                // The runner gets 5 seconds more than the test's own timeout, so the test can
                // report its timeout before the runner gives up. A screenshot is requested when
                // maximizing or when capture is configured.
                String status = l.runHTMLSuite(browser, browserURL, suiteURL, output, timeout + 5, 
                        launcher.shouldMaximizeBrowser(maximizeTag) || launcher.shouldCaptureScreenshot());
                results.setEndTime(new java.util.Date());
                res.setEndTime(results.getEndTime());
                // Any status other than exactly "PASSED" counts as a failure.
                res.setResult("PASSED".equals(status) ? "success" : "failure");
                    
                // generate result as detail message
                HTMLTestResults htr;
                htr = l.getResults();
    
                StringWriter sw = new StringWriter();
                htr.write(sw);
                // we are extracting details from <pre> for _this_ test
                if (res.isFailure()) {                    
                    // Only the first <pre> block is kept. If none exists the content becomes null.
                    res.setContent(StringUtils.substringBetween(sw.toString(), "<pre>", "</pre>"));
                }        
                sw.close();        
            } catch (IOException e) {
                // After an IOException the loop breaks and res keeps no result, yet it is still
                // returned.
                log.error("test suite cannot be run", e);
    		} catch (SeleniumCommandTimedOutException te) {
                res.setResult("timeout");
                results.setEndTime(new java.util.Date());
                res.setEndTime(results.getEndTime());
                res.setDetails("TestCase results have not appeared after " + timeout + " seconds");
                
                String content = l.getTimeoutLog();
                if (content != null)
                    res.setContent(content);
    		} catch (RuntimeException e) {
                String errorMessage = e.getMessage();
                // Session-id collisions wait about 5.7 seconds and retry. On the last attempt, or
                // for any other runtime error, the exception is rethrown.
                if (errorMessage != null && errorMessage.startsWith("sessionId") && errorMessage.indexOf("already exists") >= 0) {
                    log.error(e.getMessage() + " (" + nRetries + " attempts left)", e);
                    if (nRetries != 0) {
                        Utils.sleep(5678);
                        nRetries--;
                        continue;
                    }
                }
                throw e;
    		}
            break;
        }

		testCopy.delete();
        List<TestResult> testResults = new ArrayList<TestResult>();
        testResults.add(res);
        results.setTestResults(testResults);
        
        return results;
    }        
    
	/** Run an individual test or suite of tests and parse the results into a TestCaseResults entity.
	    @param specifier the test specifier that generates the test or suite of tests to run and identifies
		   testing configuration parameters
	    @param browser the name of the browser we're using
	    @param selenium the current selenium instance.
	    @param showcase if present, signals the test being executed is a showcase test
	    @param batch if true, a test asking for a separate browser yields SEPARATE_BROWSER_TOKEN
	    @return TestCaseResults object with all parsed results of the test.
	*/
	public static TestCaseResults test(TestSpecifier specifier, String browser, Selenium selenium,
	            ShowcaseSpecifier showcase, boolean batch) {
		
        TestCaseResults results = new TestCaseResults();
        results.setTestName(specifier.getTestName());
	
		// One start time is shared by every TestResult parsed from this page.
		Date testStartTime = new Date();

		try {
			// Run our test
			specifier.run(selenium);
			
			// Get the timeout to use
			int timeout = getTestTimeout(selenium, showcase);
			
			// Skip if necessary
			if (0 == timeout)
				return null;
            
            // Only batched non-showcase tests are redirected; the check happens after the test
            // page has loaded, so that load is repeated in the separate run.
            if (batch && showcase == null && shouldUseSeparateBrowser(selenium))
                return SEPARATE_BROWSER_TOKEN;
            
            // Wait for the result or a timeout to occur
			boolean success = configureBrowserAndWaitForElementPresent(selenium,
					"scLocator=//DetailViewer[ID='isc_AutoTest_DetailViewer']", timeout);
			
			Date testEndTime = new Date();
			
			if (success) {
				// We have results.  Grab the markup
				String html = selenium.getHtmlSource();

				// Parse it
				try {
					List<Map<String, String>> testResults = DetailViewParser.parse(html);
					
					List<TestResult> trs = new ArrayList<TestResult>();

					boolean saveMessages = config.shouldSaveMessages();					
					boolean saveServerLogs = config.shouldSaveServerLogs();
					
					int testNumber = 0;
					// counts is indexed by result position and assumed to have at least as many
					// entries as parsed rows; fewer entries would throw
					// ArrayIndexOutOfBoundsException, which the catch below treats as a parse
					// failure.
					int[] counts = TestRunnerHelper.getTestCaseNotificationCounts(selenium);
					for (Map<String, String> testData : testResults) {
                        TestResult tr = new TestResult();
                        tr.setStartTime(testStartTime);
                        tr.setEndTime(testEndTime);
						tr.setResult(testData.get("result"));
						tr.setDescription(testData.get("description"));
						tr.setDetails(testData.get("detail"));
                        tr.setTestFile(specifier.getTestName());
						// add counter for notifications under current testCase
						if (counts != null) 
						    tr.setNotificationCount(counts[testNumber]);
                        // add test number to shape each detail with proper message in Stack Trace
                        testNumber++;
                        // Test numbers are 1-based; for example, the third row gets 3, and
                        // getMessagesForTest converts it back to index 2.
                        tr.setTestNumber(testNumber);
                        
						// check if we were told to including logged messages
						if (tr.isFailure() && saveMessages) {
						    String messages;
							if (showcase != null)
							    messages = Utils.getDeveloperConsoleMessages(selenium);
							else
							    messages = getMessagesForTest(selenium, testNumber);
							tr.setMessages(messages);
						}

						if (saveServerLogs) {
                            tr.setServerLogs(ShowcaseSpecifier.getServerLogs(selenium, showcase, testNumber));
						}

						trs.add(tr);                                                
					}
                    results.setTestResults(trs);                    
                } catch (Exception e) {
					log.error("Parsing detail viewer data failed:", e);
					// For robustness, strip all but the detail viewer data out of the HTML, otherwise
					// it can be enormous and cause logging to break.
					try {
						// If extracting the detail viewer fails as well, the full HTML is stored
						// instead.
						results.setUnparsableResponse(DetailViewParser.getDetailViewerHtml(html));
					} catch (Exception e2) {
						results.setUnparsableResponse(html);
					}

                }
			} else {
                // TestRunner tests have run out of time.  Provide all diagnostics about the situation.
			    
                results.setTimeoutError(true);
                results.setStartTime(testStartTime);
                results.setEndTime(testEndTime);
                results.setTimeoutInSeconds(timeout);
                String report = ShowcaseSpecifier.getPartialReportForTimedoutTest(selenium, showcase);
                results.setPartialReport(report);
			}
		} catch (SeleniumException se) {
			log.error("Selenium error: ", se);
            results.setStartTime(testStartTime);
			results.setEndTime(new Date());
			results.setSeleniumError(se.getMessage());
		} finally {
			specifier.complete(selenium);
		}
		
        // When no per-row results exist (timeout, Selenium error, parse failure) a single
        // notification count is read from the test config instead.
        if (results.getTestResults() == null) {
            // Add notification count in case test results doesn't specified at all (it gives the way to check
            // some useful information present in log or consoles)
            int count = TestRunnerHelper.getDefaultTestCaseNotificationCount(selenium);
            results.setNotificationCount(count);
        }

		return results;
	}
	
    protected static String getMessagesForTest(Selenium selenium, int naturalIndex) {

        return Utils.getEvalWithTry(selenium, EXTRACT_TESTRUNNER_OBJECT + ".getMessages("+(naturalIndex-1)+")");
    }
	
	protected static boolean waitForElementPresent(Selenium selenium, String element, int timeoutInSeconds) {
		long startTime = System.currentTimeMillis();
		
		// Polls every 500 ms and checks at least once even with a zero timeout. The product of
		// seconds and 1000 is int arithmetic, so huge timeouts would overflow.
		do {
			try {
				if (selenium.isElementPresent(element))
					return true;
			} catch (Exception e) {
				// Presumably, we have a page we aren't running against that will throw exceptions
				// when we access it. Allow the process to time out.
			}
			
			Utils.sleep(500);

		} while (System.currentTimeMillis() - startTime < (timeoutInSeconds * 1000));
		
		return false;
	}
	
	protected static boolean shouldMaximizeBrowser(Selenium selenium) {
        String testConfigJs = EXTRACT_STATIC_TESTCONFIG;
        
	    // A JavaScript undefined or a missing value falls back to the launcher's own setting; any
	    // other non-"true" string means false.
	    String maximize = Utils.getEvalWithTry(selenium, testConfigJs + ".maximize");
	    
	    // handle Javascript's case-sensitive "null" in addition to Java null.
        if ("null".equalsIgnoreCase(maximize))
            maximize = null;
        
        if (maximize != null)
            return Boolean.parseBoolean(maximize);
        else
            return ((TestRunnerLauncher)config).shouldMaximizeBrowser();
	}
	
    protected static boolean shouldUseSeparateBrowser(Selenium selenium) {
        String testConfigJs = EXTRACT_STATIC_TESTCONFIG;
        // Anything other than "true" (case-insensitive), including null, means the shared browser
        // is used.
        return Boolean.parseBoolean(Utils.getEvalWithTry(selenium, testConfigJs + ".separate"));	    
    }
    
	protected static boolean configureBrowserAndWaitForElementPresent(Selenium selenium, String element, int timeoutInSeconds) {
		// If the test wants the browser to be maximized but it is not, maximize it.
		boolean maximize = shouldMaximizeBrowser(selenium);
		// The maximized state is tracked on the Java side, so the browser is resized only when the
		// wanted state changes between tests.
		if (((TestRunnerSelenium)selenium).getBrowserMaximized() != maximize) {
		    ((TestRunnerSelenium)selenium).setBrowserMaximized(maximize);
		    Utils.setBrowserMaximization(selenium, maximize);	    
		}
		
		return waitForElementPresent(selenium, element, timeoutInSeconds);
	}
	
    	public static int getTestTimeout(Selenium selenium, ShowcaseSpecifier showcase) {
           // Tests not driven by TestRunner use the plain Selenium timeout in seconds.
           if (!ShowcaseSpecifier.isTestRunnerBased(showcase))
                return config.getSeleniumTimeout();
           
           // Default timeout is from external configuration; the test config may raise it
    		int timeout = config.getTestRunnerTimeout(); 

    		// Wait for testConfig to be evaluated
    		boolean initialized = Utils.waitForJSToSucceed(selenium, 
    				EXTRACT_TESTRUNNER_OBJECT + ".testConfig != null", 10);
    		// The code carries on after the 10-second wait; later reads may then return null and
    		// defaults apply.
    		if (!initialized)
    			log.error("Attempt to read TestRunner.testConfig timed out. Selenium will not be able to" +
    					" apply any custom test configuration.");

    		String testConfigJs = EXTRACT_STATIC_TESTCONFIG;
    		String testIsDisabled = Utils.getEvalWithTry(selenium, testConfigJs + ".testDisabled");
        if ("true".equalsIgnoreCase(testIsDisabled)) {
            return 0;
        }

    		String testTimeout = Utils.getEvalWithTry(selenium, testConfigJs + ".timeout");
    		if (testTimeout != null && !"null".equalsIgnoreCase(testTimeout)) {
    	        try {					
    	            // The test config gives milliseconds, truncated to seconds; for example, 90500
    	            // becomes 90. It can only raise the default, never lower it.
    	            int minTimeout = Integer.parseInt(testTimeout) / 1000;
    	            if (minTimeout > timeout) timeout = minTimeout;
    	        } catch (NumberFormatException e) {
    				// keep the default timeout when the value is not a number
    	        }
    		}

    		return timeout;
    	}
	/** Return an array of numbers representing the count of the notifications for a particular test.
	    @return int[] representing the count or null if there are issues with the numbers returned.
	*/
	public static int[] getTestCaseNotificationCounts(Selenium selenium) {
		String rawValue = Utils.getEvalWithTry(selenium, EXTRACT_TESTRUNNER_OBJECT + ".getTestCaseNotificationCounts()");
		try {
            // This splits on '[', whitespace or commas, so a leading '[' or doubled separators
            // give empty strings, which make parseInt fail. A null rawValue would throw
            // NullPointerException, which is not caught here.
            String[] values = rawValue.split("[\\[\\s,]");
		    int[] counts = new int[values.length];
		    for (int i = 0; i < values.length; i++) 
		        counts[i] = Integer.parseInt(values[i]);
		    return counts;
        } catch (NumberFormatException e) {
            return null;
        }
	}
	
	/** Return the default notification count read from the active test config.
	    @return int representing the count if the value returned was a number; 0 otherwise.
	*/
	public static int getDefaultTestCaseNotificationCount(Selenium selenium) {
		String testConfigJs = EXTRACT_STATIC_TESTCONFIG;
		String rawValue = Utils.getEvalWithTry(selenium, testConfigJs+".notificationCount");
		try {        
		    // A null or non-numeric value gives 0.
		    return Integer.parseInt(rawValue);
		} catch (NumberFormatException e) {
		    return 0;
		}
	}
	

	
	/** Run an individual test or suite of tests and parse the results into a TestCaseResults entity.
	    This creates a new selenium connection and destroys it after the test is processed and is meant
	    to be a simple wrapper for the "test(TestSpecifier, String, Selenium, ShowcaseSpecifier, boolean)" method.
	    
	    @param url the url of the test to run
	    @param browser the name of the browser we're using
	    @return TestCaseResults object with all parsed results of the test.
	*/
	public static TestCaseResults test(String url, String browser) {
        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
        seleniumServerHelper.startSeleniumServer();  
        
        int port = seleniumServerHelper.getSeleniumPort();
        Selenium selenium = new TestRunnerSelenium("localhost", port, browser, config.getHttpBaseURL(null));
        selenium.start();

        TestCaseResults result = test(new TestSpecifier(url, null), browser, selenium, null, false);

        // This is skipped if test() throws, leaving the session and server running.
        selenium.stop();
		seleniumServerHelper.stopSeleniumServer();

		return result;
	}
	
}
