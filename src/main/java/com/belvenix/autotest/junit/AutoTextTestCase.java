/*
 * JUnit tests that run autotest files in a browser through the runner helper and turn any failing
 * result into a JUnit failure. The first test runs one test file served from the local HTTP port
 * in the configuration. The second runs the whole set and checks each test case's results in a
 * callback.
 */
package com.belvenix.autotest.junit;

import com.belvenix.autotest.TestRunner;
import com.belvenix.autotest.TestRunnerConfiguration;
import com.belvenix.autotest.TestRunnerHelper;
import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;

import junit.framework.TestCase;

import org.junit.Test;

public class AutoTextTestCase {

	@Test
	public void testAutoChildLocatorsForFirefox() {
		TestRunnerConfiguration config = TestRunner.getConfiguration();
		String file = "http://localhost:" + config.getHttpPort(null) + "/isomorphic/QA/AutoTest/AutoChildLocators.test";		
		TestCaseResults results = TestRunnerHelper.test(file, "*firefox3");
		// A timeout is checked first, so the per-test results are only examined when the run did
		// not time out.
		if (results.isTimeoutError()) { TestCase.fail("tests failed due timeout"); }
		else {
			for (TestResult tr : results.getTestResults()) {
				// TestCase.fail throws, so only the first failing result's details are reported.
				if (TestResult.isFailure(tr.getResult()))  TestCase.fail(tr.getDetails());
			}
		}
	}

	@Test
    public void testAll() {		
		TestRunnerHelper.testAll("*googlechrome", true, true, null, true, new TestRunnerHelper.TestCallback() {

			@Override
            public void onTestResults(TestCaseResults testCaseResults) {
	            if (testCaseResults.isTimeoutError()) { TestCase.fail(testCaseResults.getTestName() + ": test failed due timeout"); }
	            else if (testCaseResults.getUnparsableResponse()!=null) { TestCase.fail(testCaseResults.getTestName() + ": test response incorrect: \n" + testCaseResults.getUnparsableResponse()); }
	            else {
	    			for (TestResult tr : testCaseResults.getTestResults()) {
	    				if (TestResult.isFailure(tr.getResult()))  TestCase.fail(testCaseResults.getTestName() + " error: " + tr.getDetails());
	    			}
	            }
            }
			
		});
    }

}
