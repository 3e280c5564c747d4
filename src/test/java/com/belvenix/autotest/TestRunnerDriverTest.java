package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.spring.ServerApplication;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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

    @Test
    void rctestSuitesAreRunAndStored() throws Exception {
        Files.createDirectories(root.resolve("tests"));
        rctest("pass", "font-family: sans-serif");
        rctest("fail", "font-family: serif");
        String db = "jdbc:h2:" + root.resolve("autotest") + ";MODE=MSSQLServer;NON_KEYWORDS=USER;AUTO_SERVER=TRUE";
        int rcPort;
        try (ServerSocket free = new ServerSocket(0)) {
            rcPort = free.getLocalPort();
        }
        Path conf = Files.createDirectories(root.resolve("conf"));
        Files.writeString(conf.resolve("server.properties"), Files.readString(Path.of("target/classes/server.properties"))
            + "\nsql.autotest.driver.url: " + db + ";INIT=RUNSCRIPT FROM 'classpath:autotest/schema.sql'"
            + "\nselenium.server.port: " + rcPort
            + "\nselenium.templateFile: " + Path.of("_internalSource/autotest/seleniumTestSuite.template").toAbsolutePath() + "\n");
        List<String> classpath = new ArrayList<String>(List.of(conf.toString(), "target/rc/*"));
        for (String entry : Harness.classpath()) {
            if (!entry.contains("org" + File.separator + "seleniumhq")) classpath.add(entry);
        }
        int exit = Harness.java(classpath, Map.of(), root.resolve("run.log"), "com.belvenix.autotest.TestRunner",
            "-fr", root.toString(), "-tr", "tests", "-sr", "/", "-hp", String.valueOf(port), "-ne");
        assertEquals(0, exit, Files.readString(root.resolve("run.log")));

        Map<String, String> results = new TreeMap<String, String>();
        try (Connection c = DriverManager.getConnection(db, "sa", "")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT testFile, result FROM testResult");
            while (rs.next()) results.put(rs.getString(1), rs.getString(2));
            rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM batchRun WHERE batchEndTime IS NOT NULL");
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        assertEquals(Map.of("fail.rctest.html", "failure", "pass.rctest.html", "success"), results);
    }
}
