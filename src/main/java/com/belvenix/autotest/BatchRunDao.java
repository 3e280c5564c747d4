/*
 * Reads and updates batch-run records through the DataSource named by the inherited config's
 * getBatchRunDS, keyed by batchStartTime. getBatchTimes is the shared query: it returns start
 * times newest first, and the nightly-window, last-passing, successor and predecessor lookups all
 * walk that order. Single-record reads require exactly one row per start time and treat any other
 * count as an inconsistent table. Per-showcase state lives in a field named by the camel-case
 * showcase plus State. Batch-level flags such as validated, history and batchEndTime are stored as
 * the date they were set, so presence alone means true.
 */
package com.belvenix.autotest;

import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;

import edu.emory.mathcs.backport.java.util.Collections;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

// Data access object mediating calls to DataSource BatchRun.
public class BatchRunDao extends ConfiguredBase 
{
    private static Logger log = new Logger(BatchRunDao.class.getName());

    // add: Add a new batch run.
    public static void add(
        Date batchStartTime, String user, String branch,
        String modifiedFiles, String log) throws Exception {
        // Inside this method the String parameter log hides the static logger, so the clipping and
        // storing below act on the log text.
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "add");
        Map<String,Object> dataMap = new HashMap<String,Object>();
        dataMap.put("batchStartTime", batchStartTime);
        dataMap.put("user", user);
        dataMap.put("branch", branch);
        
        // Only add this field to the record if we have configured this DataSource
        // to be able to parse it.
        if (config.canParseLog()) {
        	// Text fields go through clipTextField, which consults the batch-run DataSource for
        	// the named field before the value is stored.
        	modifiedFiles = clipTextField("modifiedFiles", modifiedFiles);
        	dataMap.put("modifiedFiles", modifiedFiles);
        }
        
        log = clipTextField("log", log);
        dataMap.put("log", log);
        
        dsReq.setValues(dataMap);
        // NOTE: may throw exceptions, rely on caller to catch
        dsReq.execute();
    }

    /**
     * Criteria are picked in priority order: advancedCriteria when given, otherwise an equality
     * match on branch, otherwise every record with a non-null branch. Only batchStartTime is
     * requested. The list is sorted newest first, so index 0 is the latest batch, and the callers
     * below rely on that order.
     */
    public static List<Date> getBatchTimes(String branch,
                                           AdvancedCriteria advancedCriteria) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
        if (advancedCriteria != null) {
        	dsReq.setAdvancedCriteria(advancedCriteria);
        } else if (branch != null) {
        	Map criteria = new HashMap<String,String>();
        	criteria.put("branch", branch);
        	dsReq.setCriteria(criteria);
        } else {
        	Criterion criterion = new NotNullCriterion("branch");
        	dsReq.setAdvancedCriteria(new AdvancedCriteria(criterion));
        }
        dsReq.setOutputs(Arrays.asList(new String[] {"batchStartTime"}));
        DSResponse dsResp = dsReq.execute();
        List data = dsResp.getDataList();
        List<Date> result = new ArrayList<Date>();
        Iterator i = data.iterator();
        while (i.hasNext()) {
            Map<String,?> row = (Map<String,?>)i.next();
            Date d = (Date)row.get("batchStartTime");
            result.add(d);
        }
        Collections.sort(result, Collections.reverseOrder());
        return result; 
    }

    // getLastBatchFromPreviousDay returns the latest batch at or before the nightly
    // cutoff, or null if no batch falls within the preceding day.
    public static Date getLastBatchFromPreviousDay(String branch) throws Exception {
        Calendar calendar = Calendar.getInstance();
        // make a Calendar object representing 8:00PM of today (i.e. seconds 
        // zero and milliseconds zero)
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        // When a build date is configured as yyyy-MM-dd, its year, month and day replace today's
        // while the 20:00 time set above is kept. An unparseable value is logged and today is used
        // instead.
        String autobuildDate = config.getBuildDate();
        if (autobuildDate != null) {
        	try {
		        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	        	dateFormat.parse(autobuildDate);
	        	// After parse, the formatter's calendar holds the parsed fields, which is why they
	        	// are read from getCalendar while the returned Date is ignored.
	        	Calendar specifiedCalendar = dateFormat.getCalendar();
	        	calendar.set(specifiedCalendar.get(Calendar.YEAR), 
	        				 specifiedCalendar.get(Calendar.MONTH),
	        				 specifiedCalendar.get(Calendar.DAY_OF_MONTH));
	        	log.info("Using the specified BUILD_DATE of '" + autobuildDate + "' rather than actual date in getLastBatchFromPreviousDay()");
		    } catch (ParseException e) {
		    	log.error("Could not parse specified BUILD_DATE of '" + autobuildDate + "'; using the actual date  " + calendar + " instead", e);
			}
        }

        // shift the 8PM time by the current Pacific time zone offset
        TimeZone pacificZone = TimeZone.getTimeZone("America/Los_Angeles");
        // The offset is taken for the current instant, not for the target day. It is negative for
        // Los Angeles, so subtracting it moves the cutoff later in UTC.
        long pacificUtcOffset = pacificZone.getOffset(new Date().getTime()); // milliseconds
        // Example with the JVM clock in UTC during standard time: 20:00 today minus 24 hours is
        // 20:00 yesterday. Subtracting the offset of minus 8 hours gives 04:00 today UTC, which is
        // 20:00 yesterday Pacific. startOfYesterday lies 24 hours earlier.
        long startOfToday = calendar.getTime().getTime() - 86400000 - pacificUtcOffset; // 86400000 = 24 hrs. in msec.
        long startOfYesterday = startOfToday - 86400000;

        // The configured offset, in hours, moves only the upper bound. An offset of 2 widens the
        // window to 26 hours while startOfYesterday stays put.
        startOfToday += config.getNightlyBuildOffset() * 3600 * 1000; // 3600000 milliseconds in an hour
        
        // now find the last batch before the cutoff
        List<Date> batches = getBatchTimes(branch, null);
        
        // Walking newest first, any batch after startOfToday is skipped. The first batch at or
        // before startOfToday but after startOfYesterday is returned. Reaching one at or before
        // startOfYesterday ends the search with null, as does an empty list.
        for (int i = 0; i < batches.size(); ++i) {
        	long kthBatchStartTime = batches.get(i).getTime();
        	if (kthBatchStartTime <= startOfYesterday) {
        		// This is our cut-off point
        		return null;
        	}
        	if (kthBatchStartTime <= startOfToday) {
        		return batches.get(i);
        	}
        }
		return null;
    }

    /**
     * Fetches this branch's batches whose showcase state contains T or R, newest first. It returns
     * the newest one strictly earlier than batchStartTime whose pass ratio reaches threshold; a
     * null threshold accepts the first earlier match. Example: with matches at 10:00, 08:00 and
     * 06:00 whose ratios at 08:00 and 06:00 are 0.85 and 0.95, batchStartTime 09:00 and threshold
     * 0.9 yield 06:00. Returns null when none qualifies.
     */
    public static Date getLatestPassingBatchStartTime(
        Date batchStartTime, String showcase, String branch, Double threshold)
        throws Exception 
    {
    	String camelShowcase = ShowcaseSpecifier.getShowcaseAsCamelCase(showcase, "standAlone");
        
        List<Criterion> stateCheck = new ArrayList<Criterion>();
        stateCheck.add(new SimpleCriterion(camelShowcase + "State", "contains", "T"));
        stateCheck.add(new SimpleCriterion(camelShowcase + "State", "contains", "R"));

        List<Criterion> totalCheck = new ArrayList<Criterion>();
    	totalCheck.add(new SimpleCriterion("branch", "equals", branch));
    	totalCheck.add(new OrCriterion(stateCheck));
        
        List<Date> batches = getBatchTimes(branch, 
        	new AdvancedCriteria(new AndCriterion(totalCheck)));
        for (int i = 0; i < batches.size(); ++i) {
        	Date kthBatchStartTime = batches.get(i); 
        	if (kthBatchStartTime.compareTo(batchStartTime) < 0) {
        		if (threshold == null || 
        			BatchEvaluator.getPassRatio(kthBatchStartTime, showcase, branch) >= threshold) {
        			return kthBatchStartTime;
        		}
        	}
        }
		return null;
    }

    /**
     * Since the list is newest first, the successor is the entry just before batchStartTime. For
     * [C, B, A] with C newest, the successor of B is C. An unknown time (index -1) or the newest
     * batch (index 0) gives null. Matching relies on Date.equals, so times must agree to the
     * millisecond.
     */
    public static Date getSuccessorBatchStartTime(
        Date batchStartTime, String branch) throws Exception 
    {
        // NOTE: with null criteria, getBatchTimes returns all batch start
    	// times for the branch.
        List<Date> commits = getBatchTimes(branch, null);
        if (commits == null) {
        	return null;
        }
        int index = commits.indexOf(batchStartTime);
        if (index <= 0) {
        	return null;
        }

        return commits.get(index - 1);
    }

    /**
     * The predecessor is the next, older entry, so for [C, B, A] the predecessor of B is A. The
     * oldest batch or an unknown time gives null.
     */
    public static Date getPredecessorBatchStartTime(
        Date batchStartTime, String branch) throws Exception 
    {
        // NOTE: with null criteria, getBatchTimes returns all batch start
    	// times for the branch.
    	List<Date> commits = getBatchTimes(branch, null);
        if (commits == null) {
        	return null;
        }
        int index = commits.indexOf(batchStartTime);
        if (index < 0) {
        	return null;
        }
        if (index + 1 < commits.size()) {
        	return commits.get(index + 1);
        }
        return null;
    }

    
    /**
     * Zero or several rows for the start time raise InconsistentBatchRunTableException instead of
     * picking one.
     */
    public static String getBranch(Date batchStartTime) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
        dsReq.setCriteria("batchStartTime", batchStartTime);
        DSResponse dsResp = dsReq.execute(); 
        List data = dsResp.getDataList();
        if (data.size() != 1) {
            throw new InconsistentBatchRunTableException(
                "not exactly one entry for batch " + batchStartTime
                );
        }
        Map<String,?> row = (Map<String,?>)data.get(0);
        return (String)row.get("branch");
    }
    
    /**
     * Same single-row rule as getBranch. The result is null when the showcase's State field is
     * empty.
     */
    public static String getState
        (Date batchStartTime, String showcase) throws Exception 
    {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
        dsReq.setCriteria("batchStartTime", batchStartTime);
        DSResponse dsResp = dsReq.execute(); 
        List data = dsResp.getDataList();
        if (data.size() != 1) {
            throw new InconsistentBatchRunTableException(
                "not exactly one entry for batch " + batchStartTime
                );
        }
        Map<String,?> row = (Map<String,?>)data.get(0);
    	String camelShowcase = ShowcaseSpecifier.getShowcaseAsCamelCase(showcase, "standAlone");
        return (String)row.get(camelShowcase + "State");
    }

    public static void setState(
        Date batchStartTime, String showcase, String newState
        ) throws Exception 
    {
    	String camelShowcase = ShowcaseSpecifier.getShowcaseAsCamelCase(showcase, "standAlone");

        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");

        dsReq.setCriteria("batchStartTime", batchStartTime);
        dsReq.setFieldValue(camelShowcase + "State", newState);
        dsReq.execute();
    }

    /**
     * Treats null as a value to compare: expecting null passes only when no state is stored, and
     * expecting a state fails when none is stored.
     */
    public static void assertState(
        Date batchStartTime, String showcase, String stateValue
        ) throws Exception 
    {
        String actualState = getState(batchStartTime, showcase);
        if ((stateValue == null && actualState != null) || 
            (stateValue != null && !stateValue.equals((actualState)))) {
            throw new InconsistentBatchRunTableException(
                "in batch " + batchStartTime +
                ", showcase " + showcase +
                " doesn't have state " + stateValue
                );
        }
    }

    /**
     * Success means Utils.matchRegExp accepts the state against T or R ignoring case. SuiteSummary
     * uses this result as its ran flag.
     */
    protected static boolean isStateSuccess(Date batchStartTime, String showcase) 
        throws Exception 
    {
        return Utils.matchRegExp("(?i)T|R", getState(batchStartTime, showcase));
    }

    /**
     * Never throws: a failed fetch, a missing or duplicated record, or a non-String value is
     * logged and turned into null. Callers therefore cannot tell an absent value from an error.
     */
    public static String getBatchProperty(Date batchStartTime, String property) {
        try {
        	DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
	        dsReq.setCriteria("batchStartTime", batchStartTime);
	        DSResponse dsResp = dsReq.execute(); 
	        List data = dsResp.getDataList();
	        if (data.size() != 1) {
	            throw new InconsistentBatchRunTableException(
	                "not exactly one entry for batch " + batchStartTime
	                );
	        }
	        Map<String,?> row = (Map<String,?>)data.get(0);
	        return (String)row.get(property);
        } catch (Exception e) {
        	log.error("encountered exception finding " + property + " property for batch " + batchStartTime + ":", e);
        }
        return null;
    }

    /**
     * True whenever the field holds any value, which is how date-stamp flags such as validated and
     * history are read. Errors are logged and yield false.
     */
    public static boolean getBatchPropertyAsBoolean(Date batchStartTime, String property) {
        try {
        	DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
	        dsReq.setCriteria("batchStartTime", batchStartTime);
	        DSResponse dsResp = dsReq.execute(); 
	        List data = dsResp.getDataList();
	        if (data.size() != 1) {
	            throw new InconsistentBatchRunTableException(
	                "not exactly one entry for batch " + batchStartTime
	                );
	        }
	        Map<String,?> row = (Map<String,?>)data.get(0);
	        return (row.get(property) != null);
        } catch (Exception e) {
        	log.error("encountered exception finding " + property +" property for batch " + batchStartTime + ":", e);
        }        
        return false;
    }

    /**
     * Stamps the field with the current time, and setAllowMultiUpdate lets the update apply to
     * every record matching the start time.
     */
    public static void setCurrentDateAsBatchProperty(Date batchStartTime, String property) 
    	throws Exception 
    {
	    DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
	    dsReq.setAllowMultiUpdate(true);
	    dsReq.setCriteria("batchStartTime", batchStartTime);
	    dsReq.setFieldValue(property, new Date());
		dsReq.execute();
    }

    public static String getAwsInstanceId(Date batchStartTime) {
    	return getBatchProperty(batchStartTime, "instanceId");
    }
    
    /**
     * Failures are logged, not thrown, so the caller carries on even when the id was not saved.
     * getAwsInstanceId reads the value back.
     */
    public static void registerAwsInstanceId(Date batchStartTime, String instanceId) {
    	String logMessage = "instance " + instanceId + " with batch " + batchStartTime;
    	try {
    		DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
    	    dsReq.setCriteria("batchStartTime", batchStartTime);
    		dsReq.setFieldValue("instanceId", instanceId);
    		dsReq.execute();
    		log.info("registered " + logMessage);
        } catch (Exception e) {
        	log.error("failed to register " + logMessage, e);
        }
    }
    
    public static boolean isBatchValidated(Date batchStartTime) {
    	return getBatchPropertyAsBoolean(batchStartTime, "validated");
    }
    
    /**
     * completionStatus is written only when none is stored yet, so the first status recorded for a
     * batch is kept. validated is stamped with the current time only when validate is true. The
     * old status comes from a separate fetch before the update, and any failure is logged and
     * swallowed.
     */
    public static void updateBatchStatus(Date batchStartTime, String newStatus, boolean validate) {
    	try {
    		DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
    	    dsReq.setCriteria("batchStartTime", batchStartTime);
    	    String oldStatus = getBatchProperty(batchStartTime, "completionStatus");
    	    if (oldStatus == null) {
    	    	dsReq.setFieldValue("completionStatus", newStatus);
    	    }
    	    if (validate) {
    	        dsReq.setFieldValue("validated", new Date());
    	    } 
    	    dsReq.execute();
        } catch (Exception e) {
        	log.error("unable to validate batch " + batchStartTime + ":", e);        
        }
    }
    
    public static void setBatchEndTime(Date batchStartTime) throws Exception {
    	setCurrentDateAsBatchProperty(batchStartTime, "batchEndTime");
    }

    public static String clipTextField(String fieldName, String text)
    	throws Exception
    {	
    	return Utils.clipTextField(config.getBatchRunDS(),
    							   fieldName,
    							   text);
    }

    //--------------------------------------------------------------------------------

    public static boolean isBatchAnalyzed(Date batchStartTime) {
    	return getBatchPropertyAsBoolean(batchStartTime, "history");
    }

    public static void setBatchAsAnalyzed(Date batchStartTime) throws Exception {
    	setCurrentDateAsBatchProperty(batchStartTime, "history");
    }
    
    public static boolean isShowcaseDone(Date batchStartTime, String showcase) throws Exception {
    	// A showcase is considered "done" if the analysis has already succeeded for
    	// this batch & this showcase  ...
        String state = BatchRunDao.getState(batchStartTime, showcase);
        if (Utils.matchRegExp("(?i)T|R", state)) {
            return true;
        }

        // ... or if we previously determined a completionStatus for this entire batch
        // (except a wrathJsDocFailure status when no showcase is given) ...
	    String status = BatchRunDao.getBatchProperty(batchStartTime, "completionStatus");
	    if (status != null) { 
    	    if (!"wrathJsDocFailure".equals(status) || showcase != null) {
    	        return true;
            }
        }
	    
	    // ... or if this batch was already marked as analyzed:
	    return BatchRunDao.isBatchAnalyzed(batchStartTime);
    }
}
