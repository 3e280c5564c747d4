/*
 * Builds a per-branch summary of the previous day's nightly batch for HTML display. The
 * constructor picks the last batch started the previous day and decodes the branch's nightly
 * status into an evaluator status and a build status. It then creates one SuiteSummary for each
 * valid showcase and each commit builder. SuiteSummary is an inner class that reads the outer
 * batchStartTime, branch and threshold, so suites can only be built once those fields are set.
 * Getters turn pass ratios and statuses into colors and HTML fragments, and the target methods
 * select suites by name.
 */
package com.belvenix.autotest;

import com.belvenix.log.Logger;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BranchSummary {

    private static Logger log = new Logger(BranchSummary.class.getName());

    // Used to indicate that the evaluatorStatus retrieved from the table is uninitialized.
    private static final int UNINITIALIZED_STATUS = -999;

    private String title;
    private String branch;
    private Date batchStartTime;
    private double threshold;
    /**
     * Both statuses keep this sentinel when NightlyBuildStatusDao returns null.
     */
    private int buildStatus = UNINITIALIZED_STATUS;
    private int evaluatorStatus = UNINITIALIZED_STATUS;
    public class SuiteSummary {
        private String name;
        private String title;
        private double passRatio;
        private boolean ran;

        public SuiteSummary(String name, String title) throws Exception {
            this.name = name;
            this.title = title;
            // ran is true only when the suite's state column matches T or R, ignoring case.
            // Otherwise passRatio stays at its default of 0.0.
            this.ran = BatchRunDao.isStateSuccess(batchStartTime, name);
            if (this.ran) {
                this.passRatio = BatchEvaluator.getPassRatio(batchStartTime, name, branch);
            }
        }

        public String getTitle() {
            return this.title;
        }

        public String linkify(String text) {
            return Utils.linkify(BranchSummary.this.branch, BranchSummary.this.batchStartTime,
                                 this.name, null, true, "inherit") + text + "</a>";
        }

        /**
         * For a passRatio of 0.987 and a threshold of 0.9, (int)98.7 gives "98%", which is linked
         * because the ratio is below 1.0. A ratio below the threshold gives a linked "[TOO MANY
         * FAILURES]", and a ratio of exactly 1.0 gives a plain "100%".
         */
        public String getPassPercentage() {
            if (!this.ran) return "[FAILED TO RUN]";
            String html = "[TOO MANY FAILURES]";
            if (this.passRatio >= BranchSummary.this.threshold) {
                int ratio = (int)(100.0 * this.passRatio);
                html = ratio + "%";
            }
            return (this.passRatio < 1.0) ? linkify(html) : html;
        }

        /**
         * Below the threshold is red, from the threshold up to but not including 1.0 is yellow,
         * and 1.0 is green. A suite that did not run has a ratio of 0.0, so it is red whenever the
         * threshold is positive.
         */
        public String getSuiteColor() {
            if (this.passRatio < BranchSummary.this.threshold) {
                return "red";
            }
            return (this.passRatio < 1.0) ? "#EECC00" : "green";
        }

        public boolean shouldShowFailureDetails() {
            return this.passRatio < BranchSummary.this.threshold;
        }

        public String getFailureDetails() throws Exception {
            String html = "";
            // lastGoodTime is the newest earlier batch of this branch whose suite state shows
            // success and whose pass ratio reaches the threshold.
            Date lastGoodTime = BatchRunDao.getLatestPassingBatchStartTime(BranchSummary.this.batchStartTime,
                                       this.name, BranchSummary.this.branch, BranchSummary.this.threshold);
            double lastGoodRatio = BatchEvaluator.getPassRatio(lastGoodTime,
                                               this.name, BranchSummary.this.branch);
            String lastGoodAwsId = BatchRunDao.getAwsInstanceId(lastGoodTime);
            // The perl command's standard output is appended as HTML. The two reports differ in
            // their label, their numeric flag argument and their ratio text.
            html += Utils.execCommandAndReturnStdOut(new String[]
                   {"perl", "-MIsomorphic::AutoTest", "-e", "print getCommitReport('" +
                    lastGoodAwsId + "','Last Good','" + getSuiteColor() + "',0,', Passed " +
                    (int)(100.0 * lastGoodRatio) + "%')"});
            // The successor is the next newer batch of the branch after the last good one, and it
            // is reported as the breaking commit.
            Date successorTime = BatchRunDao.getSuccessorBatchStartTime(lastGoodTime, BranchSummary.this.branch);
            boolean successorRan = BatchRunDao.isStateSuccess(successorTime, this.name);
            String successorAwsId =  BatchRunDao.getAwsInstanceId(successorTime);
            String successorRatio = "";
            // The ratio text is added only when the successor's state shows success; otherwise an
            // empty string is passed.
            if (successorRan) {
                successorRatio = ", Passed " + (int)(100.0 * BatchEvaluator.
                                 getPassRatio(successorTime, this.name, BranchSummary.this.branch)) + "%";
            }
            html += Utils.execCommandAndReturnStdOut(new String[]
                   {"perl", "-MIsomorphic::AutoTest", "-e", "print getCommitReport('" +
                    successorAwsId + "','Breaking Commit','" + getSuiteColor() + "',1,'" +
                    successorRatio + "')"});
            return html;
        }
    }

    private List<SuiteSummary> suites = new LinkedList<SuiteSummary>();

    public BranchSummary(String branch,
                         String title,
                         double threshold) throws Exception {
        this.title = title;
        this.branch = branch;
        this.threshold = threshold;
        // This may be null, in which case no suites are added and the suites list stays empty.
        batchStartTime = BatchRunDao.getLastBatchFromPreviousDay(branch);
        Integer status = NightlyBuildStatusDao.getStatus(branch);
        if (status != null) {
            // Values of 1000 and above encode an evaluator status; lower values are a build status.
            if (status >= 1000) {
                // For example, 1003 gives evaluatorStatus 3 and buildStatus 0, while 2 gives
                // evaluatorStatus 0 and buildStatus 2.
                this.evaluatorStatus = status - 1000;
                this.buildStatus = 0;
            } else {
                this.evaluatorStatus = 0;
                this.buildStatus = status;
            }
        }
        if (batchStartTime != null) {
            List<String> showcases = ShowcaseSpecifier.getValidShowcases(branch, null);
            for (int i=0; i<showcases.size(); i++) {
                String showcase = showcases.get(i);
                suites.add(new SuiteSummary(showcase, ShowcaseSpecifier.
                                                      getPrintableShowcaseDescription(showcase)));
            }
            List<String> builders = BuilderSpecifier.getCommitBuilders(branch, null);
            for (int i=0; i<builders.size(); i++) {
                String builder = builders.get(i);
                suites.add(new SuiteSummary(builder, BuilderSpecifier.
                                                     getPrintableBuilderDescription(builder)));
            }
        }
    }

    public String getTitle() {
        return this.title;
    }

    public List<SuiteSummary> getSuites() {
        return suites;
    }

    // Find the suite with the given suiteName.  Return null if none exist.
    public SuiteSummary getSuiteByName(String name) {
        for (int i=0; i<suites.size(); i++) {
            SuiteSummary suite = suites.get(i);
            // The comparison handles null, so a suite whose name is null can be found by passing
            // null.
            if (name == null ? suite.name == null : name.equals(suite.name))
                return suite;
        }
        return null;
    }

    public boolean wasAnalyzed() {
        // This is true only when the constructor found a nightly status to decode.
        return this.evaluatorStatus != UNINITIALIZED_STATUS;
    }

    public boolean hasCommits() {
        // Any evaluator status other than 10 counts here, including the uninitialized sentinel.
        return this.evaluatorStatus != 10;
    }

    // Red if the evaluator reported an error or the build failed.
    public String getSummaryColor() {
        if (BatchEvaluator.isStatusError(this.evaluatorStatus)) return "red";
        // An uninitialized buildStatus of -999 is non-zero, so a branch with no recorded status
        // shows red here unless the evaluator check has already returned.
        if (this.buildStatus != 0) return "red";
        return "green";
    }

    public String getSummaryStatus() {
        if (BatchEvaluator.isStatusError(this.evaluatorStatus)) return "[BUILD SKIPPED - NOT UPLOADED]";
        if (this.buildStatus != 0) return "[BUILD FAILED! - NOT UPLOADED]";
        return "[UPLOADED]";
    }

    // Return red if any of the given suites has a pass ratio below the
    // threshold, green otherwise.
    public String getColorForTarget(List<SuiteSummary> suites) {
        for (SuiteSummary summary : suites) {
            // A suite that did not run has a passRatio of 0.0 and so makes the whole target red.
            if (summary.passRatio < this.threshold)
                return "red";
        }
        return "green";
    }

    // Return the list of suites based on a list of requested suite names.
    public List<SuiteSummary> getSuitesForTarget(List<String> names) {
        List<SuiteSummary> result = new LinkedList<SuiteSummary>();
        for (int i=0; i<names.size(); i++) {
            // Names that match no suite are skipped, and the result follows the order of the names
            // list.
            SuiteSummary suite = getSuiteByName(names.get(i));
            if (suite != null) result.add(suite);
        }
        return result;
    }

    // Return the SuiteSummary list for SmartClient, with the null-named
    // suite at the head of the list.
    public List<SuiteSummary> getSuitesForSmartClientTarget() {
        // The anonymous LinkedList subclass fills itself in an instance initializer. The order of
        // the add calls fixes the order of the returned suites.
        return getSuitesForTarget(new LinkedList<String>() {{
            add(null);
            add("smartclient");
        }});
    }

    // Return the SuiteSummary list for SmartGWT (LGPL), with the null-named
    // suite at the head of the list.
    public List<SuiteSummary> getSuitesForSmartGwtLgplTarget() {
        return getSuitesForTarget(new LinkedList<String>() {{
            add(null);
            add("smartclient");
            add("smartgwtrunner");
            add("smartgwtlgpl");
        }});
    }

    // Return the SuiteSummary list for SmartGWT (EE), with the null-named
    // suite at the head of the list.
    public List<SuiteSummary> getSuitesForSmartGwtEeTarget() {
        return getSuitesForTarget(
            new LinkedList<String>() {{
                add(null);
                add("smartclient");
                add("smartgwtrunner");
                add("smartgwtee");
            }}
        );
    }
}
