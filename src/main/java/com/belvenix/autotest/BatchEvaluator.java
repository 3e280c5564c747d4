package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.base.ISCInit;
import com.belvenix.devenv.DevUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class BatchEvaluator {
    protected static final int OPTIONS_MISSING = 5;
    protected static final int NO_NEW_COMMITS = 10;
    protected static final int NEVER_VALIDATED = 15;
    protected static final int BATCH_RUN_FAILED = 20;
    protected static final int THRESHOLD_REJECT = 30;
    // Interval between checks of whether the target batch has been validated.
    protected static final int BATCH_CHECK_INTERVAL = 1 * 60 * 1000;

    public static void main(String [] args) throws Exception {
        ISCInit.go(BatchEvaluator.class.getName());

        final CommandLineParser parser = new DefaultParser();

        // Branch param is required for this utility
        final Options options = new Options();
        Option option = new Option("br", "branch", true, "Branch to evaluate");
        option.setRequired(true);
        options.addOption(option);

        TestRunnerLauncher config = new TestRunnerLauncher();
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
            TestRunner.setConfiguration(config);
            config.installOptionValues(line);
            config.initFileRoot();
        } catch (MissingOptionException moe) {
            Utils.outputHelp("batchEvaluator [OPT1] [ARG1] [OPT2] [ARG2] ...", options, moe.getMessage());
            System.exit(OPTIONS_MISSING);
        }

        String branch = config.getBranch();
        // Exit codes tell results apart: 10 means no batch to evaluate, and only 0 and 10 count as
        // non-errors in isStatusError.
        Date targetBatch = BatchRunDao.getLastBatchFromPreviousDay(branch);
        if (targetBatch == null) {
            System.exit(NO_NEW_COMMITS);
        }

        // Wait up to the maximum AWS lifespan plus 20 minutes for the batch to be validated.
        int maxAttempts = (config.getAwsMaximumLifespan() + (20 * 60 * 1000)) / BATCH_CHECK_INTERVAL;
        int checkAttempt = 0;
        while (checkAttempt < maxAttempts && !BatchRunDao.isBatchValidated(targetBatch)) {
            Thread.sleep(BATCH_CHECK_INTERVAL);
            ++checkAttempt;
        }
        // Reaching maxAttempts counts as never validated, even if validation happened during the
        // last sleep.
        if (checkAttempt >= maxAttempts) {
            System.exit(NEVER_VALIDATED);
        }

        String status = BatchRunDao.getBatchProperty(targetBatch, "completionStatus");
        if (!"success".equals(status)) {
            System.exit(BATCH_RUN_FAILED);
        }

        // If we get here, then none of the failure conditions have occurred.  Now look if any of the individual
        // showcases below the Threshold Pass Ratio.
        List<String> showcases = ShowcaseSpecifier.getValidShowcases(branch, null);
        for (int i = 0; i < showcases.size(); ++i) {
            // Branches older than MAIN require a 95% pass ratio; all others require 90%
            double passRatio = (DevUtil.compareBranches(branch, "MAIN") < 0 ? 0.95 : 0.9); 
            if (getPassRatio(targetBatch, showcases.get(i), branch) < passRatio) {
                // The exit code is 30 plus the index of the first failing showcase, so the code
                // identifies which showcase fell below the threshold.
                System.exit(THRESHOLD_REJECT + i);
            }
        }

        // We have not rejected the batch, so record it as a nightly build
        String awsInstanceId = BatchRunDao.getAwsInstanceId(targetBatch);
        NightlyBuildStatusDao.add(branch, awsInstanceId);
        System.exit(0);
    }

    protected static double getPassRatio(Date targetBatch, String showcase, String branch) throws Exception {
        List<TestResult> tests = TestResultDao.getTestsForBatch(targetBatch, showcase, branch);
        // The batch is compared against itself to fill TestRunner's pass ratio, and the results
        // are cleared afterwards so the next showcase starts from empty.
        TestRunner.compareBatches(tests, tests);
        double ratio = TestRunner.getPassRatio();
        TestRunner.clearTestResults();
        return ratio;
    }

    protected static boolean isStatusError(int status) {
        return status != 0 && status != NO_NEW_COMMITS;
    }
}
