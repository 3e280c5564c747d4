/*
 * Runs history analysis as a standalone job over recent test batches that are validated but not
 * yet analyzed. main initializes the platform, installs a TestRunnerLauncher as the TestRunner
 * configuration with its history depth set to the search depth, and then calls analyzeBatches.
 * That method takes up to 50 batch start times from BatchRunDao, reverses them and, for each
 * eligible batch, calls analyzeBatch. analyzeBatch rebuilds the results for each showcase, updates
 * last-pass data, adds history relative to the preceding batch and marks the batch analyzed.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

//runs history analysis on validated test batches that have not been analyzed yet
public class HistoryAnalyzer extends ConfiguredBase {

    private static Logger log = new Logger(HistoryAnalyzer.class.getName());

    // how many commits to search for histories
    private static final int ANALYZE_SEARCH_DEPTH = 50;

    /**
     * For each valid showcase of the branch, this loads the batch's results and runs the three
     * last-pass steps in order (update, count state, fetch) before history is added. The batch is
     * flagged analyzed only after every showcase completes, so an exception leaves it unflagged
     * and eligible on a later run.
     */
    private static void analyzeBatch(final Date batchStartTime, String branch) throws Exception {
        final List<Date> commits = BatchRunDao.getBatchTimes(branch, null);
        // keep only the commits preceding batchStartTime
        CollectionUtils.filter(commits, new Predicate() {
            public boolean evaluate(final Object commit) {
                return batchStartTime.after((Date) commit);
            }
        });

        final List<String> showcases = ShowcaseSpecifier.getValidShowcases(branch, null);
        for (int i = 0; i < showcases.size(); i++) {
            final String showcase = showcases.get(i);
            List<TestResult> results = TestResultDao.getTestsForBatch(batchStartTime, showcase, branch);
            // processBatch returns a map, and its values replace the raw list, so the later steps
            // see one result per map key.
            final Map<String, TestResult> resultMap = TestRunner.processBatch(results);
            results = new ArrayList<TestResult>(resultMap.values());

            LastPassBatchDao.updateLastPass(results);
            LastPassBatchDao.updateCountState(results);
            LastPassBatchDao.fetchLastPass(results);

            // Use the start time of the preceding batch for history generation
            final Date predecessor = BatchRunDao.getPredecessorBatchStartTime(batchStartTime, branch);
            TestRunner.addHistoryForChanges(predecessor, showcase, branch, config.getHistoryDepth(), results, true);
            TestResultDao.addHistory(results);
        }
        BatchRunDao.setBatchAsAnalyzed(batchStartTime);
    }

    private static void analyzeBatches() throws Exception {
        log.info("running history analysis on validated batches");
        List<Date> commits = BatchRunDao.getBatchTimes(null, null);
        // Math.min keeps subList in range when fewer batches exist than the search depth; for
        // example, 30 start times give subList(0, 30).
        int nCommitsToSearch = Math.min(commits.size(), ANALYZE_SEARCH_DEPTH);
        // limit the search to the first ANALYZE_SEARCH_DEPTH commits
        commits = commits.subList(0, nCommitsToSearch);
        Collections.reverse(commits);
        for (int i = 0; i < commits.size(); i++) {
            // analyze the commits in reversed order
            final Date batchStartTime = commits.get(i);
            // Batches that are not yet validated are skipped and reconsidered on a later run, and
            // already analyzed ones are skipped so a rerun does not repeat their work.
            if ((BatchRunDao.isBatchValidated(batchStartTime)) && (!BatchRunDao.isBatchAnalyzed(batchStartTime))) {
                String branch = BatchRunDao.getBranch(batchStartTime);
                log.info("analyzing batch " + batchStartTime + " for branch " + branch);
                analyzeBatch(batchStartTime, branch);
            }
        }
    }

    public static void main(String args[]) throws Exception {
        ISCInit.go(AwsHelper.class.getName());

        TestRunnerLauncher config = new TestRunnerLauncher();
        TestRunner.setConfiguration(config);
        config.setHistoryDepth(ANALYZE_SEARCH_DEPTH);
        config.initFileRoot();

        // Any failure stops the whole run at the batch being processed; it is logged, and main
        // returns normally instead of propagating the exception.
        try {
            analyzeBatches();
        } catch (Exception e) {
            log.error("unable to complete batch analysis due to unexpected error", e);
        }
    }
}
