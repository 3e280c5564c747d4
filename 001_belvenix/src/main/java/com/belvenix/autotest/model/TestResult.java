package com.belvenix.autotest.model;

import com.belvenix.autotest.BuilderSpecifier;
import com.belvenix.autotest.ShowcaseSpecifier;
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

public class TestResult implements Serializable  {
    private static final long serialVersionUID = 5517047163311898846L;
	private static Logger log = new Logger(TestResult.class.getName());

    public static final String DETAILS_SEPARATOR         = "ISC_DEVELOPER_MESSAGES: ";
    public static final String MESSAGES_SEPARATOR        = "ISC_SERVER_LOG_MESSAGES: ";
    public static final String PAGE_TIMEOUT_MARKER       = "SELENIUM_PAGE_TIMEOUT: ";

    // Pattern for the date stamp that leads in server log lines
    public static final String SERVER_LOG_LEADIN         = "=== 20[0-9][0-9]-[0-1][0-9]-[0-3][0-9]";

    public static final String TEST_RESULT_SUCCESS       = "success";
    public static final String TEST_RESULT_FAILURE       = "failure";
    public static final String TEST_RESULT_TIMEOUT       = "timeout";
    public static final String TEST_RESULT_DISABLED      = "disabled";
    public static final String TEST_RESULT_UNKNOWN       = "unknown";
    public static final String TEST_FILE_FIELD      	 = "testFile";
    public static final String TEST_NUMBER_FIELD    	 = "testNumber";
    public static final String RESULT_FIELD         	 = "result";
    public static final String DETAILS_FIELD        	 = "details";
    public static final String MESSAGES_FIELD    	     = "messages";
    public static final String SERVER_LOGS_FIELD    	 = "serverLogs";
    public static final String DESCRIPTION_FIELD    	 = "description";
    public static final String START_TIME_FIELD     	 = "startTime";
    public static final String END_TIME_FIELD       	 = "endTime";
    public static final String BATCH_START_TIME_FIELD    = "batchStartTime";
    public static final String NOTIFICATION_COUNT_FIELD  = "notificationCount";
    public static final String COUNT_STATE_FIELD    	 = "countState";
    public static final String SHOWCASE_FIELD       	 = "showcase";
    public static final String BUILDER_FIELD        	 = "builder";
    public static final String BRANCH_FIELD         	 = "branch";
    public static final String SUITENAME_FIELD      	 = "suiteName";
    public static final String LAST_PASS_FIELD      	 = "lastPass";
    public static final String HISTORY_FIELD      	 	 = "history";
    public static final String IMAGE_FILE_FIELD 	   	 = "capture_filename";
    public static final String IMAGE_SIZE_FIELD		  	 = "capture_filesize";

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
	private String builder;
    private String branch;
	private Date lastPass;
	private String imageFile;
	private long imageSize;
	private int notificationCount;
	private int countState;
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
     * Key and tag differ only in the separator, e.g. file "a.js" and number 3 give "a.js_3" and
     * "a.js#3".
     */
    public String getTestKey() { return getTestFile() + "_" + getTestNumber(); }
    
    public String getTestTag() { return getTestFile() + "#" + getTestNumber(); }
    
    public String getResult() {
        return result;
    }

    /**
     * A non-failure result deletes the capture image file and clears imageFile, so the image
     * survives only while the result is failure or timeout. A failed delete is logged and the
     * result is still stored.
     */
    public void setResult(String result) {
		this.result = result;
		if (imageFile != null && !isFailure(result)) {
			try {
	            File file = new File(imageFile);                  	// Remove the failure image file, if any
	            imageFile = null;
	            file.delete();
			} catch (Exception e) {
				log.error("encountered exception trying to remove screen capture file for test " + testFile + " #" + testNumber + ": ", e);
			}
		}

    }

    /**
     * Builder and showcase are both derived from the suite name, which replaces any values set
     * earlier.
     */
    public void setIdentifiers(String branch, String suiteName, Date batchStartTime) {
        this.branch = branch;
		this.builder = BuilderSpecifier.getBuilder(suiteName);
		this.showcase = ShowcaseSpecifier.getShowcase(suiteName);
        this.batchStartTime = batchStartTime;
    }

    public boolean isSuccess() {
        return isSuccess(result);
    }

    public boolean isFailure() {
        return isFailure(result);
    }

    public boolean isDisabled() {
        return isDisabled(result);
    }

    public boolean isUnknown() {
        return isUnknown(result);
    }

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
     * Consecutive identical lines collapse into one line followed by a count, e.g.
     * "a\r\na\r\na\r\nb" becomes "a <strong>[X3]</strong>\r\nb\r\n". Empty lines are dropped
     * because \r and \n are both delimiters, and every kept line ends in "\r\n".
     */
    private static String removeDuplicateContent(String content) {
        
	    if (content == null)
	        return null;
            
        String  newContent = "";
        String  thisToken = null;
        String  lastToken = null;
        int     tokenCount = 0;
        
        for (StringTokenizer tokenizer = new StringTokenizer(content, "\r\n"); ; lastToken = thisToken) {
            
            // A null token marks the end of input; the else branch then still flushes the final
            // line before the loop breaks.
            thisToken = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            if (thisToken != null && thisToken.equals(lastToken)) {
                ++tokenCount;
            }
            else {
                
                if (lastToken != null) {
                    newContent += lastToken;  
                    if (tokenCount > 1)
                        newContent += " <strong>[X" + tokenCount + "]</strong>";
                    newContent += "\r\n";
                }
                tokenCount = 1;
            }
            
            if (thisToken == null)
                break;
        }
        
        return newContent;
    }
    
// Multiple consecutive lines that are the same look like noise and can flood
// the display.  removeDuplicateContent counts those duplicates and puts a
// number in their place.
    
    private static String formatAsHTML(String content) {
        
	    if (content == null)
	        return null; 
            
	    // Adds a <br> ahead of newline characters, leaving the \r\n intact.
	    
        return content.replaceAll("((\\r)?\\n)", "<br>$1");
    }

    /**
     * Replaces the raw text with HTML, so calling this twice adds a second <br> before each line
     * break. Server logs are dropped entirely when the configuration says not to commit them.
     */
    public void formatDetailsAndLogs() {
        
        details = formatAsHTML(details);
		messages = formatAsHTML(messages);
		TestRunnerConfiguration config = TestResultDao.getConfiguration();
		serverLogs = config.shouldCommitServerLogs() ? formatAsHTML(serverLogs) : null;
    }
        
    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public String getServerLogs() {
		return serverLogs;
	}

	public void setServerLogs(String logs) {
		this.serverLogs = logs;
	}

	/**
	 * Joins the array with no separator, so each element must carry its own line ending.
	 */
	public void setServerLogs(String[] logs) {
		this.serverLogs = StringUtils.join(logs);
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
	 * Falls back to "dottest" so a key is never null, unlike getShowcase.
	 */
	public String getShowcaseAsKey() {
		return showcase != null ? showcase : "dottest";
	}
	
	/**
	 * Return showcase name, which may be null if none was specified in a call to setShowcase.
	 * @return String
	 */
	public String getShowcase() {
		return showcase;
	}

	public void setBuilder(String builder) {
		this.builder = builder;
	}

	public String getBuilder() {
		return builder;
	}

	/**
	 * Builder takes precedence over showcase whenever both are set.
	 */
	public String getTestSuiteAsKey() {
		if (builder != null)
			return builder;
		return getShowcaseAsKey();
	}

	public String getTestSuite() {
		if (builder != null)
			return builder;
		return getShowcase();
	}

	public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getBranch() {
        return branch;
    }

	public Date getLastPassBatchStartTime() {
		return lastPass;
	}

	public void setLastPassBatchStartTime(Date lastPass) {
		this.lastPass = lastPass;
	}

	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}
	
	public String getImageFile() {
		return imageFile;
	}
	
	public void setImageSize(long nBytes) {
		this.imageSize = nBytes;
	}

	public long getImageSize() {
		return imageSize;
	}
	
	public void setNotificationCount(int count) {
		this.notificationCount = count;
	}

	public int getNotificationCount() {
		return notificationCount;
	}
	
	public void setResultCountState(int countState) {
		this.countState = countState;
	}

	public int getResultCountState() {
		return countState;
	}
	
	/**
	 * Any notification at all marks the test as a wobbler.
	 */
	public boolean isWobbler() {
		return notificationCount > 0;
	}
	
    // =============================================================================================
    /**
     * Search the supplied list of integers (invalid values are negative), and return the minimum 
     * value up to but not including the supplied maximum.  If no non-negative integers are supplied 
     * that pass the filter then simply return the maximum value.
     * @param maximum - returned if no valid filter value is supplied
     * @param lengths - list of length values to compute minimum from
     * @return - minimum filtered value (or maximum if none is non-negative and below it)
     */
    private int getBoundedMinimum(int maximum, int...lengths) {
        for (int length : lengths) {
            if (length >= 0 && length < maximum)
                maximum = length;
        }
        return maximum;
    }
        
    // =============================================================================================
    /**
     * Supply test result content, using tags to demarcate developer messages and server logs
     * in one monolithic "content" string.
     * @param content - all test result content in string format 
     */
    public void setContent(String content) {
        
        // If there is no content we are done...
        if (content == null)
            return;
        
        // The default is to dump the entire monolithic string as is.
        details = content;
                
        // See if we can parse out developer messages.  If there are no server logs we assume it goes to end.
        int messagesOffset = content.indexOf(DETAILS_SEPARATOR);
        int serverLogsOffset = content.indexOf(MESSAGES_SEPARATOR);
        
        // If there are messages, the main details must come from what precedes those. 
        int detailsMax = getBoundedMinimum(content.length(), messagesOffset,  serverLogsOffset);
        details = content.substring(0, detailsMax);
        if (messagesOffset >= 0) {
            messagesOffset += DETAILS_SEPARATOR.length();
            // If the server log separator comes before the messages separator, this maximum is
            // below messagesOffset and substring throws.
            int messagesMax  = getBoundedMinimum(content.length(), serverLogsOffset);
            messages = content.substring(messagesOffset, messagesMax);
        }
        if (serverLogsOffset >= 0) {
            serverLogsOffset += MESSAGES_SEPARATOR.length();
            serverLogs = content.substring(serverLogsOffset, content.length());
        }
    }
    
    /**
     * Construct an empty TestResult
     */
    public TestResult() {
        super();
    }
    
    /**
     * Create a TestResult object from a Map of field values.
     * @param data - represented Test parameters
     */
    public TestResult(Map<String, ?> data) {
        // Map values must already have the right types or the casts throw. A missing testNumber
        // defaults to 1, while missing counts leave their fields at zero. Setting the result here
        // never deletes an image, since imageFile is still null.
        super();
        setBatchStartTime((Date) data.get("batchStartTime"));
        setDescription((String) data.get("description"));
        setEndTime((Date) data.get("endTime"));
        setResult((String) data.get("result"));
        setDetails((String) data.get("details"));
        setMessages((String) data.get("messages"));
        setStartTime((Date) data.get("startTime"));
        setTestFile((String) data.get("testFile"));
        setShowcase((String) data.get("showcase"));
		setBuilder((String) data.get("builder"));
        setBranch((String) data.get("branch"));
        int testNumber = data.containsKey("testNumber") ? (Integer) data.get("testNumber") : 1;
        setTestNumber(testNumber);
        Integer resultCountState = (Integer) data.get("countState");
        if (resultCountState != null)
            setResultCountState(resultCountState);
        Integer notificationCount = (Integer) data.get("notificationCount");
        if (notificationCount != null)
            setNotificationCount(notificationCount);
        setLastPassBatchStartTime((Date) data.get("lastPass"));
        setPastResults((String)data.get(HISTORY_FIELD));
    }

    /**
     * Copy constructor, optionally truncating text fields to the destination datasource's limits.
     * @param tr - data to copy
     * @param truncate
     * @throws Exception 
     */
    public TestResult(TestResult tr, boolean truncate) throws Exception {

        batchStartTime = tr.batchStartTime;
        description = tr.description;
        details = clipTextField("details", tr.details, truncate);
        messages = clipTextField("messages", tr.messages, truncate);
        serverLogs = clipTextField("serverLogs", tr.serverLogs, truncate);
        notificationCount = tr.notificationCount;
        result = tr.result;
        testFile = tr.testFile;
        testNumber = tr.testNumber;
        startTime = tr.startTime;
        endTime = tr.endTime;
        showcase = tr.showcase;
		builder = tr.builder;
        branch = tr.branch;
        imageFile = tr.imageFile;
        imageSize = tr.imageSize;
    }
    
    // get max length allowed for specified datasource field, then clip the supplied data for the dst ds
    
    public static String clipTextField(String fieldName, String text, boolean truncate) throws Exception 
    {
        if (!truncate)
            return text;
        TestRunnerConfiguration config = TestResultDao.getConfiguration();
        return Utils.clipTextField(config.getTestResultDS(), fieldName, text);
    }

    public static boolean isFailure(String result) {
        return TEST_RESULT_FAILURE.equals(result) || TEST_RESULT_TIMEOUT.equals(result);
    }

    public static boolean isSuccess(String result) {
        return TEST_RESULT_SUCCESS.equals(result);
    }

    public static boolean isTimeout(String result) {
        return TEST_RESULT_TIMEOUT.equals(result);
    }

    public static boolean isDisabled(String result) {
        return TEST_RESULT_DISABLED.equals(result);
    }

    public static boolean isUnknown(String result) {
        return TEST_RESULT_UNKNOWN.equals(result) || result == null;
    }

    /**
     * A regression is a move into failure from anything else, or a success followed by an unknown
     * or null result.
     */
    public static boolean isRegression(String newResult, String oldResult) {
        return !isFailure(oldResult) && isFailure(newResult)       
        	|| isSuccess(oldResult)  && isUnknown(newResult);	// initial result changes from pass to fail or run aborts at this test
    }

    /**
     * A fix requires success now after a failure, timeout, unknown or null result; a result after
     * disabled does not count as a fix.
     */
    public static boolean isFix(String newResult, String oldResult) {
        return (isFailure(oldResult) || isUnknown(oldResult)) && isSuccess(newResult);
    }
    
    // =============================================================================================
    /**
     * Append the supplied result to the past results list
     * @param pastResult
     */
    
    public void addPastResult(String pastResult, String openAnchor) {
        if (pastResults == null)
            pastResults = "";
        String grade = pastResult;
        if (TEST_RESULT_SUCCESS.equals(pastResult))
            grade = "P";
        else if (TEST_RESULT_FAILURE.equals(pastResult))
            grade = "F";
        else if (TEST_RESULT_TIMEOUT.equals(pastResult)) 
        	grade = "O";
        else if (TEST_RESULT_DISABLED.equals(pastResult))
            grade = "D";
        else if (null == pastResult)
            grade = "U";
        pastResults += (openAnchor != null ? (openAnchor + grade + "</a>") : grade);
    }
    
    // =============================================================================================
    /**
     * Prevent empty past results from displaying by replacing them with a "No History" marker when
     * they consist only of '-' characters.
     * If we determine this has any value at all, return true.
     * @return boolean (true when there are actually some past results to display)
     */
    
    public boolean setPastResults() {
        
        if (pastResults == null)
            return false;
        
        for (int i = 0; i < pastResults.length(); ++i) {
            if (pastResults.charAt(i) != '-')
                return true;
        }
        
        pastResults = "&lt;No History&gt;";
        return false;
    }
    
    public void setPastResults(String pastResults) {
        this.pastResults = pastResults;
    }
    
    public String getPastResults() {
        return pastResults;
    }
    
}
