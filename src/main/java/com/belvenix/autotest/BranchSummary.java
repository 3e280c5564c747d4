/*
 * Holds one branch's row of the nightly report, which the mail template reads through its getters.
 * The constructor finds the branch's last batch from the previous day, decodes the stored build
 * status, and, only if a batch was found, creates one SuiteSummary per valid showcase. The inner
 * SuiteSummary reads the outer batchStartTime, branch and threshold, so it must be built after
 * batchStartTime is set. Each suite records whether its showcase ran and its pass ratio, and
 * renders percentage, color and failure-detail HTML from them.
 */
package com.belvenix.autotest;

import com.belvenix.log.Logger;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class BranchSummary {
	/**
	 * Marks a status that was never read from NightlyBuildStatusDao; wasAnalyzed compares
	 * evaluatorStatus against it.
	 */
	private static final int UNINITIALIZED_STATUS = -999;
	
    private static Logger log = new Logger(BranchSummary.class.getName());

    private String title;
	private String branch;
	private Date batchStartTime;
	private double threshold;
	private int buildStatus = UNINITIALIZED_STATUS;
	private int evaluatorStatus = UNINITIALIZED_STATUS;
	
	private List<SuiteSummary> suites = new LinkedList<SuiteSummary>();

	public class SuiteSummary {
		private String title;
		private String showcase;
		private double passRatio;
		private boolean ran;
		
		public SuiteSummary(String showcase, String title) throws Exception {
			this.title = title;
			this.showcase = showcase;
			// passRatio is fetched only when the showcase ran. Otherwise it stays 0.0, so the
			// color and detail checks treat the suite as below any positive threshold.
			this.ran = BatchRunDao.isStateSuccess(batchStartTime, showcase); 
			if (this.ran) {
				this.passRatio = BatchEvaluator.getPassRatio(batchStartTime, showcase, branch);
			}
		}
			
		public String getTitle() {
			return title;
		}
		
		public String linkify(String text) {
			return Utils.linkify(branch, batchStartTime, showcase, null, true, "inherit")
				   + text
				   + "</a>";
		}
		
		/**
		 * Example with threshold 0.9: a ratio of 0.956 gives 95% (truncated), linked because it is
		 * below 1.0. A ratio of 0.5 gives [TOO MANY FAILURES], also linked, and 1.0 gives an
		 * unlinked 100%.
		 */
		public String getPassPercentage() {
			if (!ran) {
				return "[FAILED TO RUN]"; 
			}

			String html = "[TOO MANY FAILURES]"; 
		    if (passRatio >= threshold) {
		    	int ratio = (int)(100.0*passRatio);
		    	html = ratio + "%";
		    }
		    if (passRatio < 1.0) {
		    	return linkify(html);
		    }
		    return html;
		}
		
		public String getSuiteColor() {
			if (passRatio < threshold) {				
				return "red";
			} else if (passRatio < 1.0) {
				return "#EECC00";
			} else {
				return "green";
			}
		}
		
		public boolean shouldShowFailureDetails() {
			return passRatio < threshold;
		}
		
		public String getFailureDetails() throws Exception {
			// Builds a table containing latest passing and breaking commits;
			// the report values are handed to Perl as arguments, not as code
			String html = "";

			// Reports the newest earlier batch that met the threshold and the batch right after
			// it, labelled the breaking commit. Each row comes from a Perl helper that receives
			// the values as @ARGV entries. String.valueOf turns a missing instance id into the
			// text null.
			Date lastGoodTime = BatchRunDao.getLatestPassingBatchStartTime(batchStartTime, showcase, branch, threshold);
		    double lastGoodRatio = BatchEvaluator.getPassRatio(lastGoodTime, showcase, branch);
		    String lastGoodAwsId = BatchRunDao.getAwsInstanceId(lastGoodTime);
		    html += Utils.execCommandAndReturnStdOut(new String[] {"perl",
		    								                       "-MIsomorphic::AutoTest",
		    								                       "-e",
		    								                       "print getCommitReport(@ARGV)",
		    								                       String.valueOf(lastGoodAwsId),
		    								                       "Last Good",
		    								                       getSuiteColor(),
		    								                       "0",
		    								                       ", Passed " + (int)(100.0 * lastGoodRatio) + "%"});

			Date successorTime = BatchRunDao.getSuccessorBatchStartTime(lastGoodTime, branch);
		    boolean successorRan = BatchRunDao.isStateSuccess(successorTime, showcase); 
			String successorAwsId = BatchRunDao.getAwsInstanceId(successorTime);
			String successorRatio = "";
			if (successorRan) {
				successorRatio = ", Passed " + (int)(100.0 * BatchEvaluator.getPassRatio(successorTime, showcase, branch)) + "%";
			}
		    html += Utils.execCommandAndReturnStdOut(new String[] {"perl",
        			                                               "-MIsomorphic::AutoTest",
        			                                               "-e",
        			                                               "print getCommitReport(@ARGV)",
        			                                               String.valueOf(successorAwsId),
        			                                               "Breaking Commit",
        			                                               getSuiteColor(),
        			                                               "1",
        			                                               successorRatio});
		    return html;
		}
	}

	public BranchSummary(String branch, String title, double threshold) throws Exception {
		this.title = title;
		this.branch = branch;
		this.threshold = threshold;
		
		this.batchStartTime = BatchRunDao.getLastBatchFromPreviousDay(branch);
		
		// Example: a stored 1003 gives evaluatorStatus 3 and buildStatus 0, and a stored 2 gives
		// buildStatus 2 and evaluatorStatus 0. No stored status leaves both at the sentinel.
		Integer status = NightlyBuildStatusDao.getStatus(branch);
        if (status != null) {
        	// Values of 1000 and above carry an evaluator status offset by 1000, from a build that
        	// finished. Smaller values are build statuses and set the evaluator status to 0.
        	if (status >= 1000) {
        		evaluatorStatus = status - 1000;
        		buildStatus = 0;
        	} else {
        		evaluatorStatus = 0;
            	buildStatus = status;
            }
        }
        // Without a batch from the previous day, the suite list stays empty.
        if (this.batchStartTime != null) {
	        List<String> showcases = ShowcaseSpecifier.getValidShowcases(branch, null);
	        for (int i = 0; i < showcases.size(); ++i) {
	        	String showcase = showcases.get(i);
	        	suites.add(new SuiteSummary(showcase, ShowcaseSpecifier.getPrintableShowcaseDescription(showcase)));
	        }
        }
	}

	public String getTitle() {
		return title;
	}

	public List<SuiteSummary> getSuites() {
		return suites;
	}

	public SuiteSummary getSuiteByName(String showcase) {
		for (int i = 0; i < suites.size(); ++i) {
			SuiteSummary suite = suites.get(i);
			if (Objects.equals(suite.showcase, showcase)) { 
				return suite;
			}
		}
		return null;
	}

	public boolean wasAnalyzed() {
        return (evaluatorStatus != UNINITIALIZED_STATUS);
	}
	
	public boolean hasCommits() {
		return (evaluatorStatus != 10);
	}
	
	/**
	 * The evaluator status is checked before the build status. With no stored status, buildStatus
	 * keeps the nonzero sentinel, so the branch shows red unless isStatusError already matched.
	 */
	public String getSummaryColor() {
		if (BatchEvaluator.isStatusError(evaluatorStatus)) {
			return "red";
		} else if (buildStatus != 0) {
			return "red";
		} else {
			return "green";
		}
	}
	
	public String getSummaryStatus() {
		if (BatchEvaluator.isStatusError(evaluatorStatus)) {
			return "[BUILD SKIPPED - NOT UPLOADED]";
		} else if (buildStatus != 0) {
			return "[BUILD FAILED! - NOT UPLOADED]";
		} else {
			return "[UPLOADED]"; 
		}
	}
	
	/**
	 * Turns red as soon as any given suite is below threshold, including suites that never ran; an
	 * empty list is green.
	 */
	public String getColorForTarget(List<SuiteSummary> suites) {
		for (SuiteSummary summary: suites) {
			if (summary.passRatio < this.threshold) {
				return "red";
			}
		}
		return "green";
	}
	
	
	/**
	 * Names without a suite are skipped, and results follow the order of the requested names.
	 */
	public List<SuiteSummary> getSuitesForTarget(List<String> showcases) {
		List<SuiteSummary> result = new LinkedList<SuiteSummary>();
		for (int i = 0; i < showcases.size(); ++i) {
			SuiteSummary suite = getSuiteByName(showcases.get(i));
        	if (suite != null) {
				result.add(suite);
			}
		}
		return result;
	}

	public List<SuiteSummary> getSuitesForSmartClientTarget() {
		// The null entry matches a suite whose showcase is null, because getSuiteByName compares
		// with Objects.equals. Each list is built as an anonymous LinkedList subclass.
		return getSuitesForTarget(new LinkedList<String>() {{add(null); add("smartclient");}});
	}

	public List<SuiteSummary> getSuitesForSmartGwtLgplTarget() {
		return getSuitesForTarget(new LinkedList<String>() {{add(null); add("smartclient"); add("smartgwtrunner"); add("smartgwtlgpl");}});
	}

	public List<SuiteSummary> getSuitesForSmartGwtEeTarget() {
		return getSuitesForTarget(new LinkedList<String>() {{add(null); add("smartclient"); add("smartgwtrunner"); add("smartgwtee");}});
	}

}
