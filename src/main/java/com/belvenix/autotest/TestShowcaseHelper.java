package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Helper class for testing Showcases defined by ShowcaseSpecifier implementations
 * using TestRunnerLauncherConfiguration settings.
 * 
 * This class encapsulates Showcase testing techniques, using definitions provided
 * by the API of the ShowcaseSpecifier class. That is, it augments and automates
 * a ShowcaseSpecifier definition by providing procedures for testing a Showcase
 * specified by such a definition that are common to all Showcases. 
 */
public class TestShowcaseHelper extends ConfiguredBase {

    private static final String OPEN_FOR_TESTING = "?autotest=showcase";
    private static final String MAX_REPORT_LENGTH = "&autotest_report_limit=";
    private static Logger log = new Logger(TestShowcaseHelper.class.getName());
	private static String tmpDir = (System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp");



    /**
     * Test a showcase under a particular browser.  Unless 'runUsualTests' is
     * false, the examples of the showcase's example tree are tested in the usual way.
     * 
     * If selenium scripts are provided then these are run (or not run), depending
     * on the value of 'runSelenium'.   
     *
     * Each test result is passed to the given callback.  
     * 
     * @param  browser           browser to run in
     * @param  runSelenium       whether to run any selenium scripts
     * @param  runUsualTests     whether to test the showcase's example tree in the usual way
     * @param  seleniumScripts   names of selenium scripts to run
     * @param  showcase          set of examples to test together under the given browser         
     * @param  callback          receives the accumulated pass/fail test results
     */
    protected static void testAll(String browser, boolean runSelenium, boolean runUsualTests,
        							String [] seleniumScripts, ShowcaseSpecifier showcase, TestRunnerHelper.TestCallback callback) {

        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
        seleniumServerHelper.startSeleniumServer();

        String testRootPath = config.getTestRoot(showcase);
        Map<String, List<String>> scripts = showcase.getSeleniumHTMLScripts(testRootPath, seleniumScripts);
        
        int port = SeleniumServerHelper.getInstance().getSeleniumPort();

        TestRunnerSelenium selenium = new TestRunnerSelenium( "localhost", port,  browser, config.getHttpBaseURL(showcase));

        selenium.start();
        
        RuntimeException fatalException = null;
        
        try {
        	if (runUsualTests) {
        		testShowcaseExampleTree(browser, callback, selenium, scripts, showcase, runSelenium);
        	} else if (runSelenium) {
        		// put the app in a known state
        		loadExampleTree(selenium, showcase);
    
        		// Only scripts keyed by an id that the showcase agrees to test are run; ids are
        		// visited in the map's key order.
        		List<String> tests = new ArrayList<String> (scripts.keySet()); 
        		for (String id : tests) {
        			if (!showcase.shouldTestExampleTreeNode(selenium, id)) continue;
        			
        			List<String> fileList = scripts.get(id);
        			testSeleniumHTMLScripts(fileList, browser, callback, seleniumServerHelper, testRootPath, showcase, id);
        		}
        	}
        } catch (RuntimeException e) {
        	// The exception is held rather than rethrown so the browser and the Selenium server
        	// below are still shut down; it is rethrown once cleanup is done.
        	fatalException = e;
        }
        
        // On the AWS server the browser state is grabbed before stop, since after stop the session
        // is gone.
        if (((TestRunnerLauncher)config).onAwsServer()) {
            selenium.grab();
        }
        
        selenium.stop();
        seleniumServerHelper.stopSeleniumServer();
        
        if (fatalException != null) {
        	log.error("Test framework aborted due to exception!");
			// The stack trace is appended, not overwritten, to a file under TMP_DIR (or /tmp when
			// unset), so repeated aborts accumulate in one file.
			Utils.dumpStringToFile(tmpDir + "/awstest.exception.txt", ExceptionUtils.getStackTrace(fatalException));
			throw fatalException;
        }
        
    }


    
    /**
     * Loads the showcase passed in as a parameter in the browser described by the 'selenium' parameter.
     *
     * @param selenium Browser to test
     * @param showcase Showcase to test
     * @returns the variable id of the example tree in the specified showcase, accessible as a (browser) global var
     */
    private static String loadExampleTree(Selenium selenium, ShowcaseSpecifier showcase) {

		// Setup the harness for testing - open server and wait for the example tree to be configured
		String url = config.getHttpBaseURL(showcase) + config.getShowcaseFile(showcase) + OPEN_FOR_TESTING;
		
        int length = Utils.getMaximumReportLength();
        
        // Zero or negative means no limit, so the argument is left off the URL entirely.
        if (length > 0) {
        	url += MAX_REPORT_LENGTH + length; 
        } 
        
		selenium.open(url);

		// Blocks until the example tree is present, so callers can query it via getEval right
		// after this returns.
		TestRunnerHelper.waitForElementPresent(selenium, showcase.getExampleTreeScLocator(), config.getSeleniumTimeout());
		
		return showcase.getExampleTreeObject();
    }
    
 
    
    private static void testShowcaseExampleTree(String browser, TestRunnerHelper.TestCallback callback,  Selenium selenium, 
                                                Map<String, List<String>> scripts, ShowcaseSpecifier showcase, boolean enableRCTests) { 
		boolean saveMessages = config.shouldSaveMessages();
		String testRootPath = config.getTestRoot(showcase);
		SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();

		// The row count is read once after loading; rows added or removed later are not seen by
		// the loop.
		int nRows = Integer.parseInt(selenium.getEval(loadExampleTree(selenium, showcase) + ".getTotalRows()"));
	 
		for (int row = 0; row < nRows; row++) {
			// Re-read on every row because loadExampleTree may be called mid-loop after a crash.
			String exampleTree = showcase.getExampleTreeObject();
			
			if (saveMessages) Utils.clearDeveloperConsoleMessages(selenium);

			// Scrolling and redrawing first so the row's node is drawn before the showcase
			// inspects it.
			selenium.getEval(exampleTree + ".scrollToRow(" + row + ");");			
			selenium.getEval(exampleTree + ".redraw();");

			// Result viewer and RPC state are cleared before the skip checks, so even skipped rows
			// leave a clean state.
			showcase.clearExampleResultsViewer(selenium);
            showcase.clearRPCManagerState(selenium);

            TestSpecifier ts;
            if (!showcase.shouldTestExampleTreeNode(selenium, row)) continue;
            if (null == (ts = showcase.generateTestSpecifier(selenium, row))) continue;
			
		    boolean runRcTests = enableRCTests;

		    if (showcase.isExampleTreeNodeANormalExample(selenium, row)) {
                TestCaseResults tcr = TestRunnerHelper.test(ts, browser, selenium, showcase, false);
                // Selenium scripts for an example run only if its normal test fully passed; for
                // non-normal nodes the flag stays as passed in.
                runRcTests &= tcr.allTestsSuccessful();
                callback.onTestResults(tcr);
            
                // reload the example tree if the results indicate the showcase may have crashed
                if (showcase.mustReloadExampleTree(tcr)) {
                	loadExampleTree(selenium, showcase);
                }
            }
            String sampleId = ts.getTestId();
            
            List<String> fileList;
            
            // Scripts are keyed by the specifier's test id; a null id or no entry skips the row.
            if (!runRcTests || null == (fileList = scripts.get(sampleId))) continue;
            
            testSeleniumHTMLScripts(fileList, browser, callback, seleniumServerHelper, testRootPath, showcase, sampleId);
        }
    }
    
    /**
     * Each list element is cast to String, so a non-String entry fails with ClassCastException.
     */
    protected static void testSeleniumHTMLScripts(List testFiles, String browser, TestRunnerHelper.TestCallback callback, SeleniumServerHelper seleniumServerHelper, 
	                                              String testRootPath, ShowcaseSpecifier showcase, String smartClientId) {
        for (Object object : testFiles) {
            try {
            	TestCaseResults tcr = TestRunnerHelper.testRctest(config.getHttpBaseURL(showcase), testRootPath, 
				                                                  (String)object, browser, seleniumServerHelper,
				                                                  showcase, smartClientId);
                callback.onTestResults(tcr);
            } catch (IOException e) {
                log.error("Problems with selenium test: " + object, e);
            }
        }
    }
}
