/*
 * Collects the outcome of one named test run: start and end times, a timeout flag and limit, error
 * and partial-report text, a notification count, and a list of TestResult entries. The setters and
 * getters only store and return values. allTestsSuccessful is the one method that reads the list,
 * judging each entry's result string with TestResult.isFailure.
 */
package com.belvenix.autotest.model;

import java.util.Date;
import java.util.List;

public class TestCaseResults {

	private String testName;
	private boolean timeoutError;
	private String partialReport;
	private String unparsableResponse;
	private String seleniumError;
	private Date startTime;
	private Date endTime;
	private int timeoutInSeconds;
	private int notificationCount;
	/**
	 * Stays null until setTestResults is called, and allTestsSuccessful treats null as not
	 * successful.
	 */
	private List<TestResult> testResults;

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	public boolean isTimeoutError() {
		return timeoutError;
	}

	public void setTimeoutError(boolean timeoutError) {
		this.timeoutError = timeoutError;
	}

	public String getPartialReport() {
		return partialReport;
	}

	public void setPartialReport(String partialReport) {
		this.partialReport = partialReport;
	}

	public String getUnparsableResponse() {
		return unparsableResponse;
	}

	public void setUnparsableResponse(String unparsableResponse) {
		this.unparsableResponse = unparsableResponse;
	}

	public String getSeleniumError() {
		return seleniumError;
	}

	public void setSeleniumError(String seleniumError) {
		this.seleniumError = seleniumError;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getTimeoutInSeconds() {
		return timeoutInSeconds;
	}

	public void setTimeoutInSeconds(int timeoutInSeconds) {
		this.timeoutInSeconds = timeoutInSeconds;
	}
	
	public List<TestResult> getTestResults() {
		return testResults;
	}

	public void setTestResults(List<TestResult> testResults) {
		this.testResults = testResults;
	}

	public int getNotificationCount() {
		return notificationCount;
	}

	public void setNotificationCount(int notificationCount) {
		this.notificationCount = notificationCount;
	}
	
	/**
	 * An empty list returns true. Only "failure" and "timeout" count as failing, so a list holding
	 * "success", "disabled" and a null result still returns true, while one "timeout" entry makes
	 * it false.
	 */
	public boolean allTestsSuccessful() {
		
		if (null == testResults) {
			return false;
		}
		
		// Returns at the first failing entry, so later entries are not inspected.
		for(TestResult r : testResults) {
			
			if (TestResult.isFailure(r.getResult())) {
				return false;
			}
		}
		
		return true;
	}
	
}
