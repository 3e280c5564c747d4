/*
 * Seeds three validated batchRun rows on branch B1, each with two testResult rows, then runs
 * HistoryAnalyzer.main and reads the lastPassBatch table back, keyed by test file. The
 * devenv.branches setting is put in config so that B1 is one of the listed branches. It is removed
 * in the finally block so later tests in the same JVM see no branch list, and Harness.afterCommand
 * runs after every test.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HistoryAnalyzerTest {

    @AfterEach
    void afterCommand() {
        Harness.afterCommand();
    }

    /** Three validated batches: last pass/fail and wobbler counts per test, every batch marked analysed. */
    @Test
    void seededBatchesBecomeLastPassRowsAndWobblerCounts() throws Exception {
        Harness.emptyTables();
        Base.config.put("devenv.branches", "ISC_SC81_BRANCH, B1, ISC_83_BRANCH, ISC_90_BRANCH, MAIN");
        // The batch start times are 100 seconds apart in increasing order; results[b][t] is the
        // outcome of file t in batch b.
        Date[] batches = {new Date(1_700_000_000_000L), new Date(1_700_000_100_000L), new Date(1_700_000_200_000L)};
        String[][] results = {{"success", "failure"}, {"success", "success"}, {"failure", "success"}};
        try {
            for (int b = 0; b < batches.length; b++) {
                // Every batch gets a validated time, and the last assertion expects each of them
                // to be marked analysed afterwards.
                Harness.add("batchRun", "batchStartTime", batches[b], "branch", "B1", "validated", new Date());
                for (int t = 0; t < 2; t++) {
                    Harness.add("testResult", "batchStartTime", batches[b], "branch", "B1", "testFile", "t" + t + ".test.html",
                        "testNumber", 1, "notificationCount", 2, "result", results[b][t]);
                }
            }

            HistoryAnalyzer.main(new String[0]);

            Map<String, Map<?, ?>> rows = new HashMap<String, Map<?, ?>>();
            for (Object row : new DSRequest("lastPassBatch", "fetch").execute().getDataList()) {
                rows.put((String) ((Map<?, ?>) row).get("testFile"), (Map<?, ?>) row);
            }
            // Two files were seeded, so exactly one lastPassBatch row is expected per file.
            assertEquals(2, rows.size());
            Map<?, ?> t0 = rows.get("t0.test.html"), t1 = rows.get("t1.test.html");
            // t0 went success, success, failure, so its last pass is batch 1 and its last fail
            // batch 2; t1 went failure, success, success, giving last pass batch 2 and last fail
            // batch 0.
            assertEquals(batches[1].getTime(), ((Date) t0.get("lastPass")).getTime());
            assertEquals(batches[2].getTime(), ((Date) t0.get("lastFail")).getTime());
            assertEquals(1, t0.get("countState"));    // passed twice, then failed: wobbling toward failure
            assertEquals(batches[2].getTime(), ((Date) t1.get("lastPass")).getTime());
            assertEquals(batches[0].getTime(), ((Date) t1.get("lastFail")).getTime());
            assertEquals(2, t1.get("countState"));    // failed, then passed twice: settled
            assertEquals("dottest", t0.get("suiteName"));
            for (Date batch : batches) assertTrue(BatchRunDao.isBatchAnalyzed(batch));
        } finally {
            Base.config.keySet().removeIf(key -> key.startsWith("devenv."));
        }
    }
}
