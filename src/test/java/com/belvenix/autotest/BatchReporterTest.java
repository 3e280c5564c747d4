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

class BatchReporterTest {

    @AfterEach
    void afterCommand() {
        Harness.afterCommand();
    }

    /** BatchReporter -e: the nightly status of the auto-tested branches, mailed from its template. */
    @Test
    void statusMailForSeededBranchesArrives() throws Exception {
        Harness.emptyTables();
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        Base.config.put("devenv.branches", "ISC_SC81_BRANCH, B1, B2, ISC_83_BRANCH, ISC_90_BRANCH, MAIN");
        Base.config.put("devenv.branch.B1.autoTest", "true");
        Base.config.put("devenv.branch.B1.sgwtVersionNumber", "B1-1.0");
        Base.config.put("devenv.branch.B2.autoTest", "true");
        Base.config.put("devenv.branch.B2.sgwtVersionNumber", "B2-1.0");
        Base.config.put("devenv.branch.MAIN.autoTest", "false");
        Base.config.put("autotest.mailHost", "127.0.0.1");
        Base.config.put("mail.system.mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        try {
            Date night = BatchEvaluatorTest.lastNightsBatch();
            Harness.add("batchRun", "batchStartTime", night, "branch", "B1", "standAloneState", "T");
            Harness.add("testResult", "batchStartTime", night, "branch", "B1", "testFile", "a.test.html",
                "testNumber", 1, "result", "success");
            Harness.add("nightlyBuildStatus", "branch", "B1", "status", 0);
            // 1000 and above: the build finished and the evaluator reported (here status 0)
            Harness.add("nightlyBuildStatus", "branch", "B2", "status", 1000);

            BatchReporter.main(new String[] {"-e", "status@localhost"});

            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertTrue(mail.getSubject().startsWith("Nightly Build Status "));
            assertEquals("status@localhost", mail.getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(mail);
            assertTrue(body.contains("B1-1.0 [UPLOADED]"), body);
            assertTrue(body.contains("SC AutoTests: 100%"), body);
            assertTrue(body.contains("B2-1.0 [UPLOADED]"), body);
        } finally {
            smtp.stop();
            Base.config.keySet().removeIf(key -> key.startsWith("devenv.branch.B") || key.equals("devenv.branches"));
            Base.config.put("devenv.branch.MAIN.autoTest", "true");
        }
    }
}
