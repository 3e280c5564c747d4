package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BatchEvaluatorTest {

    @AfterEach
    void forgetBranches() {
        Harness.afterCommand();
        // This drops the branch lists and per-branch settings set here, so other tests do not see
        // them.
        Base.config.keySet().removeIf(key -> key.startsWith("devenv."));
    }

    /** An hour before the nightly cutoff, the batch the evaluator takes as yesterday's. */
    static Date lastNightsBatch() {
        // This is today at 20:00 in the JVM's zone, less a day, less the Los Angeles offset
        // (negative, so it adds 7 or 8 hours). With a UTC JVM in winter that gives 04:00 today,
        // and the batch goes one hour earlier, at 03:00.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long cutoff = calendar.getTimeInMillis() - 86400000
            - TimeZone.getTimeZone("America/Los_Angeles").getOffset(new Date().getTime());
        return new Date(cutoff - 3600 * 1000);
    }

    static void batch(Date start, String branch, String status, Object... showcaseResults) throws Exception {
        Harness.add("batchRun", "batchStartTime", start, "branch", branch, "completionStatus", status,
            "validated", new Date(), "instanceId", "i-" + branch);
        // Results come in pairs of showcase and result. The file name takes i (0, 2, 4...), so
        // each row is distinct.
        for (int i = 0; i < showcaseResults.length; i += 2) {
            Harness.add("testResult", "batchStartTime", start, "branch", branch, "showcase", showcaseResults[i],
                "testFile", "t" + i + ".test.html", "testNumber", 1, "result", showcaseResults[i + 1]);
        }
    }

    static int evaluate(String... args) throws Exception {
        return Harness.exitCode(() -> BatchEvaluator.main(args));
    }

    /** Exit codes: accepted 0 (recorded as a nightly build), failed batch 20, showcase i below its ratio 30+i, no branch 5. */
    @Test
    void exitCodesOnSeededBatches() throws Exception {
        Harness.emptyTables();
        Base.config.put("devenv.branches", "ISC_SC81_BRANCH, B1, B2, ISC_83_BRANCH, ISC_90_BRANCH, MAIN");
        Date night = lastNightsBatch();
        // The batches start a second apart, so each has its own batchStartTime.
        batch(night, "B1", "success", null, "success");
        batch(new Date(night.getTime() - 1000), "B2", "failure", null, "success");
        batch(new Date(night.getTime() - 2000), "MAIN", "success",
            null, "success", "smartclient", "failure", "smartgwtlgpl", "failure");

        assertEquals(0, evaluate("-br", "B1"));
        assertEquals(20, evaluate("-br", "B2"));
        assertEquals(31, evaluate("-br", "MAIN"));
        assertEquals(5, evaluate());

        List<?> nightly = new DSRequest("nightlyBuildStatus", "fetch").execute().getDataList();
        assertEquals(1, nightly.size());
        // The instanceId "i-" + branch shows which batch was recorded as the nightly build.
        assertEquals("i-B1", ((java.util.Map<?, ?>) nightly.get(0)).get("instanceId"));
    }
}
