/*
 * Serializable record of one test's outcome, identified by test file plus test number, holding the
 * result status, text sections, timing, batch identifiers, a screen capture and an HTML history
 * string. Raw runner output goes through setContent, which splits it at two marker strings into
 * details, developer messages and server logs, and collapses repeated detail lines.
 * formatDetailsAndLogs then adds HTML line breaks. Records are also built from a map keyed by the
 * *_FIELD names, or copied with optional clipping of the text fields. Static predicates classify
 * result strings and compare an old result with a new one.
 */
package com.belvenix.autotest.model;

import com.belvenix.autotest.TestResultDao;
import com.belvenix.autotest.TestRunnerConfiguration;
import com.belvenix.autotest.Utils;
import com.belvenix.log.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class TestResult implements Serializable {
	
    private static final long serialVersionUID = 5517047163311898846L;

    static private Logger log = new Logger(TestResult.class.getName());

    public final static String DETAILS_SEPARATOR = "ISC_DEVELOPER_MESSAGES: ";
    public final static String MESSAGES_SEPARATOR = "ISC_SERVER_LOG_MESSAGES: ";
    public final static String PAGE_TIMEOUT_MARKER = "SELENIUM_PAGE_TIMEOUT: ";
    /**
     * A regular expression, not a literal: it matches "=== " followed by a year-month-day shaped
     * date in the 2000s.
     */
    public final static String SERVER_LOG_LEADIN = "=== 20[0-9][0-9]-[0-1][0-9]-[0-3][0-9]";

    public final static String TEST_RESULT_SUCCESS = "success";
    public final static String TEST_RESULT_FAILURE = "failure";
    public final static String TEST_RESULT_TIMEOUT = "timeout";
    public final static String TEST_RESULT_DISABLED = "disabled";
    public final static String TEST_RESULT_UNKNOWN = "unknown";

    /**
     * Map keys read by the Map constructor; image, serverLogs and suiteName keys are not read
     * there.
     */
    public final static String TEST_FILE_FIELD = "testFile";
    public final static String TEST_NUMBER_FIELD = "testNumber"; 
    public final static String RESULT_FIELD = "result";
    public final static String DETAILS_FIELD = "details";
    public final static String MESSAGES_FIELD = "messages";
    public final static String SERVER_LOGS_FIELD = "serverLogs";
    public final static String DESCRIPTION_FIELD = "description";
    public final static String START_TIME_FIELD = "startTime";
    public final static String END_TIME_FIELD = "endTime";
    public final static String BATCH_START_TIME_FIELD = "batchStartTime";
    public final static String NOTIFICATION_COUNT_FIELD = "notificationCount";
    public final static String COUNT_STATE_FIELD = "countState";
    public final static String SHOWCASE_FIELD = "showcase";
    public final static String BRANCH_FIELD = "branch";
    public final static String SUITENAME_FIELD = "suiteName";
    public final static String LAST_PASS_FIELD  = "lastPass";
    public final static String HISTORY_FIELD  = "history";
    public final static String IMAGE_FILE_FIELD = "capture_filename";
    public final static String IMAGE_SIZE_FIELD = "capture_filesize";

	private String testFile;
    private int testNumber;
    private String result;
    private String description;
    private String details;
    private String messages;
    private String serverLogs;
    private Date startTime;
    private Date endTime;
    private Date batchStartTime;

    private String showcase;
    private String branch;
    private Date lastPass;

    private String imageFile;
    private long imageSize;

    private int notificationCount;
    private int countState;
    
    /**
     * One grade letter per past run, each optionally wrapped in an anchor, or an escaped "No
     * History" placeholder after setPastResults().
     */
    private String pastResults;

    public String getTestFile() {
		return testFile;
	}
	public void setTestFile(String testFile) {
		this.testFile = testFile;
	}
	
	public int getTestNumber() {
		return testNumber;
	}
	public void setTestNumber(int testNumber) {
		this.testNumber = testNumber;
	}

	/**
	 * For file "a.test" and number 3, the key is "a.test_3" and the tag is "a.test#3".
	 */
	public String getTestKey() {
		return getTestFile() + "_" + getTestNumber();
	}

	public String getTestTag() {
		return getTestFile() + "#" + getTestNumber();
	}

	public String getResult() {
        return result;
    }
    public void setResult(String result) { 
        this.result = result; 
        
        // if the result isn't a failure and we have an image file, remove it.
        if (imageFile!=null && !isFailure(result)) {
        	try {
		        File file = new File(imageFile);
		        imageFile = null;
		        file.delete();
        	} catch (Exception e) {
        		log.error("encountered exception trying to remove screen capture file for test " + testFile + " #" + testNumber + ": ", e);
        	}
        }
    }

    public void setIdentifiers(String branch, String showcase, Date batchStartTime) {
    	this.branch = branch;
    	this.showcase = showcase;
    	this.batchStartTime = batchStartTime;
    }

    public boolean isSuccess() { return isSuccess(result); };
    public boolean isFailure() { return isFailure(result); };
    public boolean isDisabled() { return isDisabled(result); };
    public boolean isUnknown() { return isUnknown(result); };

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }
    public void setDetails(String details) {
        this.details = details;
    }

	/**
	 * Splits on any run of CR/LF characters, so blank lines vanish, and writes each line back with
	 * CRLF, collapsing consecutive equal lines. For example, "a\na\nb" gives "a
	 * <strong>[X2]</strong>\r\nb\r\n". Empty input gives "".
	 */
	private static String removeDuplicateContent(String content) {
		if (content==null) return null;
    	
    	String newContent = "";
    	String thisToken = null, lastToken = null;
    	int tokenCount = 0;
    	StringTokenizer tokenizer = new StringTokenizer(content, "\r\n");
    	
    	while (true) {
    		thisToken = (tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null);
    		// The final pass with a null token flushes the last pending line before the loop
    		// breaks.
    		if (thisToken==null || !thisToken.equals(lastToken)) {
    			if (lastToken!=null) {
        			newContent = newContent + lastToken;
        	    	if (tokenCount>1) { newContent = newContent + " <strong>[X" + tokenCount + "]</strong>"; }
        	    	newContent = newContent + "\r\n";
    			}
    			lastToken = thisToken;
    			tokenCount = 1;
    		} else {
    			++tokenCount;
    		}
    		if (thisToken==null) break;
    	}
    	return newContent;
    }
    private static String formatAsHTML(String content) {
    	if (content==null) return null;
    	// Inserts <br> before each LF or CRLF and keeps the break itself: "x\r\ny" becomes
    	// "x<br>\r\ny".
    	return content.replaceAll("((\\r)?\\n)", "<br>$1");
    }
    /**
     * Each call adds another <br> per line break, so call it once per record.
     */
    public void formatDetailsAndLogs() {
    	details = formatAsHTML(details);
    	messages = formatAsHTML(messages);
    	
    	TestRunnerConfiguration config = TestResultDao.getConfiguration();
    	// Server logs are discarded (set to null) unless the configuration asks for them to be
    	// committed.
    	serverLogs = config.shouldCommitServerLogs() ?
    								formatAsHTML(serverLogs) : null;
    }

    public String getMessages() { return messages; }
    public void setMessages(String messages) { this.messages = messages; }

    public String getServerLogs() { return serverLogs; }
    public void setServerLogs(String logs) { this.serverLogs = logs; }
    /**
     * The commons-lang join concatenates the entries with no separator.
     */
    public void setServerLogs(String[] logs) { this.serverLogs = StringUtils.join(logs); }
    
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

    public Date getBatchStartTime() {
        return batchStartTime;
    }
    public void setBatchStartTime(Date batchStartTime) {
        this.batchStartTime = batchStartTime;
    }

    public void setShowcase(String showcase) {
    	this.showcase = showcase; 
    }
    /**
     * A null showcase maps to the key "dottest".
     */
    public String getShowcaseAsKey() { return showcase!=null ? showcase : "dottest"; }
    public String getShowcase() { return showcase; }

    public void setBranch(String branch) {
    	this.branch = branch; 
    }
    public String getBranch() { return branch; }
    
    public Date getLastPassBatchStartTime() {
        return lastPass;
    }
    public void setLastPassBatchStartTime(Date lastPass) {
        this.lastPass = lastPass;
    }

    public void setImageFile(String imageFile) { 
    	this.imageFile = imageFile;
    }
    public String getImageFile() { return imageFile; }
    public void setImageSize(long nBytes) { 
    	this.imageSize = nBytes;
    }
    public long getImageSize() { return imageSize; }
    
    public void setNotificationCount(int count) {
    	this.notificationCount = count; 
    }
    public int getNotificationCount() { return notificationCount; }
    
    public void setResultCountState(int countState) { 
    	this.countState = countState;
    }
    public int getResultCountState() { return countState; }
    
    public boolean isWobbler() {
    	return notificationCount>0;
    }
    
    /**
     * Returns the smallest of maximum and the non-negative lengths. Negative values, such as
     * indexOf's -1, are ignored: maximum 50 with -1 and 20 gives 20.
     */
    private int getBoundedMinimum(int maximum, int...lengths) {
    	for (int length : lengths) {
    		if (length>=0 && length<maximum) {
    			maximum = length;
    		}
    	}
    	return maximum;
    }
    /**
     * Null content leaves every field unchanged. For "D" + DETAILS_SEPARATOR + "M" +
     * MESSAGES_SEPARATOR + "L", the details are "D", the messages "M" and the server logs "L". The
     * messages marker must precede the server-log marker, or the messages substring's end falls
     * before its start and it throws.
     */
    public void setContent(String content) {
    	if (content==null) return;
    	
    	details = content;
        int messagesOffset = content.indexOf(TestResult.DETAILS_SEPARATOR);
        int serverLogsOffset = content.indexOf(TestResult.MESSAGES_SEPARATOR);
        int detailsMax = getBoundedMinimum(content.length(), messagesOffset, serverLogsOffset);

        details = content.substring(0, detailsMax);
        // With no messages marker, messages keeps its earlier value; the same holds for serverLogs
        // below.
        if (messagesOffset>=0) {
        	messagesOffset += TestResult.DETAILS_SEPARATOR.length();
            int messagesMax = getBoundedMinimum(content.length(), serverLogsOffset);
        	messages = content.substring(messagesOffset, messagesMax);
        }
        if (serverLogsOffset>=0) {
        	serverLogsOffset += TestResult.MESSAGES_SEPARATOR.length();
        	serverLogs = content.substring(serverLogsOffset, content.length());
        }
        // Only details are de-duplicated; messages and logs are kept verbatim.
        details = removeDuplicateContent(details);
    }
    
	public TestResult() { }
	
	@SuppressWarnings("unchecked")
    public TestResult(Map<String,?> data) {
        setBatchStartTime((Date) data.get(TestResult.BATCH_START_TIME_FIELD));
        setDescription((String) data.get(TestResult.DESCRIPTION_FIELD));
        setEndTime((Date) data.get(TestResult.END_TIME_FIELD));
        // imageFile is still null here, so setResult cannot delete a capture during construction.
        setResult((String) data.get(TestResult.RESULT_FIELD));
        setDetails((String) data.get(TestResult.DETAILS_FIELD));
        setMessages((String) data.get(TestResult.MESSAGES_FIELD));
        setStartTime((Date) data.get(TestResult.START_TIME_FIELD));
        setTestFile((String) data.get(TestResult.TEST_FILE_FIELD));
        setShowcase((String) data.get(TestResult.SHOWCASE_FIELD));
        setBranch((String) data.get(TestResult.BRANCH_FIELD));
        // The test number defaults to 1 when the key is absent. A key present with a null value
        // fails on unboxing.
        int testNumber = data.containsKey(TestResult.TEST_NUMBER_FIELD) ? (Integer)data.get(TestResult.TEST_NUMBER_FIELD) : 1;
        setTestNumber(testNumber);
        
        Integer resultCountState = (Integer) data.get(TestResult.COUNT_STATE_FIELD);
        if (resultCountState!=null) { 
        	setResultCountState(resultCountState); 
        }
        
        Integer notificationCount = (Integer) data.get(TestResult.NOTIFICATION_COUNT_FIELD);
        if (notificationCount!=null) { 
        	setNotificationCount(notificationCount); 
        }
        
        setLastPassBatchStartTime((Date)data.get(TestResult.LAST_PASS_FIELD));
        setPastResults((String)data.get(TestResult.HISTORY_FIELD));
    }

	/**
	 * Fields are assigned directly, bypassing setResult's capture deletion. lastPass, countState
	 * and pastResults are not copied and stay at their defaults.
	 */
	public TestResult(TestResult tr, boolean truncate) throws Exception {
        this.batchStartTime = tr.batchStartTime; 
        this.description = tr.description;
        this.details = clipTextField("details", tr.details, truncate);
        this.messages = clipTextField("messages", tr.messages, truncate);
        this.serverLogs = clipTextField("serverLogs", tr.serverLogs, truncate);
        this.notificationCount = tr.notificationCount;
        this.result = tr.result;
        this.testFile = tr.testFile;
        this.testNumber = tr.testNumber;
        this.startTime = tr.startTime;
        this.endTime = tr.endTime;
        this.showcase = tr.showcase;
        this.branch = tr.branch;
        this.imageFile = tr.imageFile;
        this.imageSize = tr.imageSize;
	}

    /**
     * Returns text unchanged unless truncate is set. Otherwise Utils clips it against the test
     * result data source from the configuration.
     */
    public static String clipTextField(String fieldName, String text, boolean truncate) throws Exception {
    	if (!truncate) return text;
    	TestRunnerConfiguration config = TestResultDao.getConfiguration();
		return  Utils.clipTextField(config.getTestResultDS(), fieldName, text);
    }
	
    /**
     * Timeout counts as a failure, and null counts as unknown.
     */
    static public boolean isFailure(String result) { return TestResult.TEST_RESULT_FAILURE.equals(result) || TestResult.TEST_RESULT_TIMEOUT.equals(result); }
    static public boolean isSuccess(String result) { return TestResult.TEST_RESULT_SUCCESS.equals(result); }
    static public boolean isTimeout(String result) { return TestResult.TEST_RESULT_TIMEOUT.equals(result); }
    static public boolean isDisabled(String result) { return TestResult.TEST_RESULT_DISABLED.equals(result); }
    static public boolean isUnknown(String result) { return TestResult.TEST_RESULT_UNKNOWN.equals(result) || result==null; }
    /**
     * A regression is any move into failure from a non-failure (null old result included), or from
     * success to unknown. For example, success then timeout gives true, and success then null
     * gives true.
     */
    static public boolean isRegression(String newResult, String oldResult) {  return (!isFailure(oldResult) && isFailure(newResult)) || (isSuccess(oldResult) && isUnknown(newResult)); }
    /**
     * A fix is a move to success from failure, timeout, unknown or null. Disabled then success is
     * not a fix.
     */
    static public boolean isFix(String newResult, String oldResult) {  return (isFailure(oldResult) || isUnknown(oldResult)) && isSuccess(newResult); }
    
    public void addPastResult(String pastResult, String openAnchor) {
    	if (pastResults==null) pastResults = "";
    	
    	String grade = pastResult;
    	// Success, failure, timeout and disabled become P, F, O and D. Any other value is appended
    	// as is, and a null one as "null".
    	if (TEST_RESULT_SUCCESS.equals(pastResult)) grade = "P"; 
    	else if (TEST_RESULT_FAILURE.equals(pastResult)) grade = "F"; 
    	else if (TEST_RESULT_TIMEOUT.equals(pastResult)) grade = "O";
    	else if (TEST_RESULT_DISABLED.equals(pastResult)) grade = "D";
    	
    	pastResults += (openAnchor!=null ? openAnchor + grade + "</a>" : grade);
    }
    /**
     * Returns false when there is no history string. An empty string, or one made only of '-'
     * characters, is replaced by the escaped placeholder and also returns false; otherwise it
     * returns true.
     */
    public boolean setPastResults() {
    	if (pastResults==null) return false;
    	
    	boolean noHistory = true;
    	for (int i=0; i<pastResults.length(); ++i) {
    		if (pastResults.charAt(i)!='-') { noHistory = false; break; }
    	}
    	
    	pastResults = noHistory ? "&lt;No History&gt;" : pastResults;
    	return !noHistory;
    }
	public void setPastResults(String pastResults) { this.pastResults = pastResults; }
	public String getPastResults() { return this.pastResults; }
}
