/*
 * Sends a templated HTML mail with a file attached to an in-process GreenMail SMTP server, then
 * checks what the server received. The test first points the mail settings at the server's host
 * and its dynamic port. It then builds the message from a Velocity template and a data map and
 * sends it. Finally it reads back the subject, the recipients, the rendered body and the
 * attachment. The finally block stops the server and removes both mail settings, so later tests do
 * not inherit a port that no longer listens.
 */
package com.belvenix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Base;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplatedMailMessageTest {

    @TempDir
    Path dir;

    /** As the harness mails a batch report: an HTML body from a Velocity template, a log attached. */
    @Test
    void reportFromItsTemplateArrivesAtTheMailServer() throws Exception {
        // Port 0 with dynamicPort lets GreenMail choose a free port, which is read back when the
        // port setting is written.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            // what TestRunnerLauncher.configureMailHost does, the port from the settings
            TemplatedMailMessage.config.setIfNull("mail.system.mail.smtp.host", "127.0.0.1");
            // The port is written with put rather than setIfNull, because it differs on each run
            // and must replace any earlier value.
            Base.config.put("mail.system.mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
            // With passedTestFiles 1, totalTestFiles 3 and regression ["a.test", "b.test"], the
            // foreach emits one li per entry, giving exactly the string asserted for the body
            // part.
            Path template = Files.writeString(dir.resolve("report.template"),
                "<h1>$passedTestFiles of $totalTestFiles passed</h1>#foreach($t in $regression)<li>$t</li>#end");
            Path log = Files.writeString(dir.resolve("server.log"), "server log text");

            TemplatedMailMessage msg = new TemplatedMailMessage();
            // The comma-separated string yields two TO addresses, which is what the recipient
            // count of 2 checks.
            msg.addRecipients("alert@localhost, repeat@localhost", Message.RecipientType.TO);
            msg.addRecipients("cc@localhost", Message.RecipientType.CC);
            msg.setFrom("autotest@localhost");
            msg.setSubject("[TestRunner Batch] 1 regression");
            msg.addHeader("Content-Type", "text/html");
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("regression", List.of("a.test", "b.test"));
            dataMap.put("totalTestFiles", 3);
            dataMap.put("passedTestFiles", 1);
            msg.setContextMap(dataMap);
            msg.addAttachment(new FileDataSource(log.toFile()));
            msg.setTemplateFile(template.toString());
            msg.buildMessage(dataMap, template.toString());
            msg.send();

            // Three messages are awaited, for up to 5000 ms: GreenMail stores one copy per
            // recipient, and there are two TO addresses and one CC address.
            assertTrue(smtp.waitForIncomingEmail(5000, 3));
            MimeMessage received = smtp.getReceivedMessages()[0];
            assertEquals("[TestRunner Batch] 1 regression", received.getSubject());
            assertEquals(2, received.getRecipients(Message.RecipientType.TO).length);
            assertEquals("cc@localhost", received.getRecipients(Message.RecipientType.CC)[0].toString());
            // The body is part 0 and the attached log is part 1 of the multipart content.
            MimeMultipart parts = (MimeMultipart) received.getContent();
            assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
            assertEquals("<h1>1 of 3 passed</h1><li>a.test</li><li>b.test</li>", parts.getBodyPart(0).getContent());
            assertEquals("server.log", parts.getBodyPart(1).getFileName());
            assertEquals("server log text", new String(parts.getBodyPart(1).getInputStream().readAllBytes()));
        } finally {
            smtp.stop();
            Base.config.remove("mail.system.mail.smtp.host");
            Base.config.remove("mail.system.mail.smtp.port");
        }
    }
}
