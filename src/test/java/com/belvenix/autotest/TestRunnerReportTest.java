/*
 * Stores two batches on MAIN, 100 seconds apart, each with one result for a.test.html: success in
 * the older and failure in the newer. It then calls TestRunner.sendDifferencesEmailFromBatchTimes
 * with the newer time before the older, so the report compares them. GreenMail on a dynamic port
 * receives the mail through the mail.system.mail.smtp settings. The test checks the subject and
 * the body lines built from the stored rows, and that the state passed last, "R", was stored on
 * the newer batch.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Base;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Date;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TestRunnerReportTest {

    @AfterEach
    void afterCommand() {
        Harness.afterCommand();
    }

    /** A batch's stored results against its predecessor's: the differences mail, from its template. */
    @Test
    void regressionReportArrivesFromTheTemplate() throws Exception {
        Harness.emptyTables();
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            Base.config.put("mail.system.mail.smtp.host", "127.0.0.1");
            Base.config.put("mail.system.mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
            TestRunnerLauncher launcher = new TestRunnerLauncher();
            // A launcher configuration with its file root initialised is set before the report is
            // built from its template.
            TestRunner.setConfiguration(launcher);
            launcher.initFileRoot();
            Date old = new Date(1_700_000_000_000L), now = new Date(1_700_000_100_000L);
            String[] results = {"success", "failure"};
            Date[] batches = {old, now};
            for (int b = 0; b < 2; b++) {
                Harness.add("batchRun", "batchStartTime", batches[b], "branch", "MAIN");
                Harness.add("testResult", "batchStartTime", batches[b], "branch", "MAIN", "testFile", "a.test.html",
                    "testNumber", 1, "result", results[b], "details", "boom");
            }

            // The newer batch time comes before the older one, matching the regression from
            // success to failure.
            TestRunner.sendDifferencesEmailFromBatchTimes("dev", "alert@localhost", now, old, "the commit", "2026-12-12", null,
                "MAIN", "R");

            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertTrue(mail.getSubject().startsWith("[AutoTest] 1 regression on checkin by dev"), mail.getSubject());
            String body = GreenMailUtil.getBody(mail);
            // The only file failed in the newer batch, so 0 of 1 passed; its line carries the test
            // number, the result and the stored details in a pre block.
            assertTrue(body.contains("0 of 1 test files passed"), body);
            assertTrue(body.contains("a.test.html (test 1): failure <pre>boom</pre>"), body);
            assertEquals("R", BatchRunDao.getState(now, null));
        } finally {
            smtp.stop();
        }
    }
}
