/*
 * Boots the whole program on a random port. Then com.belvenix.autotest.TestRunner runs in a
 * separate JVM, started through Harness.java, against two Selenese suites written to a temporary
 * directory. Both processes share a file-based H2 database. A previous batch is seeded with both
 * suites passing, so the new run's failing suite counts as one regression and is mailed to a
 * GreenMail SMTP server. The child JVM reads a copy of the built server.properties, with the
 * database URL, RC port and SMTP host and port appended.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.spring.ServerApplication;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * TestRunner's command (through TestRunnerDriver) in a JVM of its own, with the Selenium RC server
 * of target/rc/ ahead of the project's classpath without Selenium 4: two .rctest suites in headless
 * Chromium, against the started program.
 */
@SpringBootTest(classes = ServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TestRunnerDriverTest {

    @TempDir
    Path root;

    @LocalServerPort
    int port;

    /** A Selenese suite: the sample skin's style sheet, from the program's web root, holds the text. */
    void rctest(String name, String text) throws Exception {
        Files.writeString(root.resolve("tests/" + name + ".rctest.html"), "<html><body><table>"
            + "<tr><td colspan='3'>" + name + "</td></tr>"
            + "<tr><td>open</td><td>/isomorphic/skins/Sample/skin_styles.css</td><td></td></tr>"
            + "<tr><td>verifyTextPresent</td><td>" + text + "</td><td></td></tr></table></body></html>");
    }

    /** After a batch where both passed: the two suites run and stored, the regression mailed. */
    @Test
    void rctestSuitesAreRunStoredAndReported() throws Exception {
        Files.createDirectories(root.resolve("tests"));
        rctest("pass", "font-family: sans-serif");
        rctest("fail", "font-family: serif");
        // MSSQLServer mode and NON_KEYWORDS=USER let the schema use a column named user.
        // AUTO_SERVER=TRUE lets the child JVM open the same database file that this JVM also
        // opens.
        String db = "jdbc:h2:" + root.resolve("autotest") + ";MODE=MSSQLServer;NON_KEYWORDS=USER;AUTO_SERVER=TRUE";
        // An hour back and rounded down to a whole second, so the seeded batch is strictly earlier
        // than the run's, and batchStartTime > earlier later selects only the new rows.
        Timestamp earlier = new Timestamp(System.currentTimeMillis() / 1000 * 1000 - 3600 * 1000);
        // The schema script runs through INIT on this first connection only; the later read
        // connects without it.
        try (Connection c = DriverManager.getConnection(db + ";INIT=RUNSCRIPT FROM 'classpath:autotest/schema.sql'", "sa", "")) {
            PreparedStatement batch = c.prepareStatement("INSERT INTO batchRun (batchStartTime, branch) VALUES (?, ?)");
            batch.setTimestamp(1, earlier);
            batch.setString(2, "MAIN");
            batch.execute();
            PreparedStatement result = c.prepareStatement("INSERT INTO testResult (batchStartTime, branch, testFile, result) VALUES (?, ?, ?, ?)");
            result.setTimestamp(1, earlier);
            result.setString(2, "MAIN");
            // Both seeded results are success, so the fail suite's new failure is the one
            // regression the subject reports.
            result.setString(4, "success");
            for (String file : new String[] {"pass.rctest.html", "fail.rctest.html"}) {
                result.setString(3, file);
                result.execute();
            }
        }
        int rcPort;
        // A free port is found by binding port 0 and closing the socket, so the child's RC server
        // can take that port.
        try (ServerSocket free = new ServerSocket(0)) {
            rcPort = free.getLocalPort();
        }
        // dynamicPort picks a free SMTP port, read back through getSmtp().getPort() for the
        // settings file.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        Path conf = Files.createDirectories(root.resolve("conf"));
        Files.writeString(conf.resolve("server.properties"), Files.readString(Path.of("target/classes/server.properties"))
            + "\nsql.autotest.driver.url: " + db + "\nselenium.server.port: " + rcPort
            + "\nmail.system.mail.smtp.host: 127.0.0.1\nmail.system.mail.smtp.port: " + smtp.getSmtp().getPort() + "\n");
        // The conf directory comes first so its server.properties is found before any other copy.
        // Classpath entries whose path contains org/seleniumhq are dropped, so Selenium comes from
        // target/rc/.
        List<String> classpath = new ArrayList<String>(List.of(conf.toString(), "target/rc/*"));
        for (String entry : Harness.classpath()) {
            if (!entry.contains("org" + File.separator + "seleniumhq")) classpath.add(entry);
        }
        try {
            int exit = Harness.java(classpath, Map.of(), root.resolve("run.log"), "com.belvenix.autotest.TestRunner",
                "-tr", root.resolve("tests").toString(), "-hp", String.valueOf(port), "-e", "alert@localhost");
            // The child's log is the assertion message, so a non-zero exit shows what the child
            // printed.
            assertEquals(0, exit, Files.readString(root.resolve("run.log")));
            // Waits up to 5000 ms for one message to arrive.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertTrue(mail.getSubject().startsWith("[TestRunner Batch] 1 regression"), mail.getSubject());
            assertTrue(GreenMailUtil.getBody(mail).contains("fail.rctest.html"));
        } finally {
            smtp.stop();
        }

        Map<String, String> results = new TreeMap<String, String>();
        try (Connection c = DriverManager.getConnection(db, "sa", "")) {
            PreparedStatement latest = c.prepareStatement("SELECT testFile, result FROM testResult WHERE batchStartTime > ?");
            latest.setTimestamp(1, earlier);
            ResultSet rs = latest.executeQuery();
            while (rs.next()) results.put(rs.getString(1), rs.getString(2));
            // Only the new batch has an end time; the seeded row was inserted without one, so the
            // count is 1.
            rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM batchRun WHERE batchEndTime IS NOT NULL");
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        assertEquals(Map.of("fail.rctest.html", "failure", "pass.rctest.html", "success"), results);
    }
}
