/*
 * Serves generated test pages from a temporary directory over an HttpServer on 127.0.0.1. It
 * starts a SeleniumRcStub that drives Chromium with the binary and arguments from config, and
 * points selenium.server.* at it. Each page holds a small isc.TestRunner script object and a
 * detail viewer table with Result, Description and Detail rows for the runner to read. Two tests
 * run TestRunnerLauncher over the tests directory and check the stored testResult and batchRun
 * rows. A third runs AutoTextTestCase through JUnit 4's JUnitCore, with a configuration set
 * directly on TestRunner.
 */
package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.autotest.junit.AutoTextTestCase;
import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.stubs.SeleniumRcStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** Test scripts run in Chromium, through the RC stand-in, from pages served on 127.0.0.1. */
class TestRunnerBatchTest {

    /**
     * The file root under which every page is written and from which the web server resolves
     * request paths.
     */
    @TempDir
    Path root;
    HttpServer web;
    SeleniumRcStub rc;

    /** A test page: the in-page TestRunner the harness asks, and its result viewer with one result. */
    void page(String path, String result) throws Exception {
        // Paths are nested under tests/ or deeper, so parent directories are created first.
        Files.createDirectories(root.resolve(path).getParent());
        // The script reports exactly one notification count, [0], to match the single Result row.
        // The Detail cell is the result followed by " here", which the JUnit test later finds in
        // its failure message.
        Files.writeString(root.resolve(path), "<html><body><script>var isc = {TestRunner: {config: {timeout: 5000,"
            + " notificationCount: 0}, getActiveTestConfig: function() { return this.config; },"
            + " getSingletonInstance: function() { return {testConfig: this.config,"
            + " getTestCaseNotificationCounts: function() { return [0]; }, getMessages: function(i) { return 'log'; }}; }}};"
            + "</script><div id='isc_AutoTest_DetailViewer'><table><tr><td>Result</td><td>" + result + "</td></tr>"
            + "<tr><td>Description</td><td>saves</td></tr><tr><td>Detail</td><td>" + result + " here</td></tr></table></div>"
            + "</body></html>");
    }

    @BeforeEach
    void start() throws Exception {
        page("tests/pass.test.html", "success");
        page("tests/fail.test.html", "failure");
        // Port 0 lets the system choose a free port, read back later through
        // web.getAddress().getPort().
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            ex.getResponseHeaders().add("Content-Type", "text/html");
            // A missing or empty file answers 404 with length -1, which tells HttpServer to send
            // no body; any other file answers 200 with its exact length.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        // Chromium is driven through the chromedriver at this fixed path, so it must be installed
        // there.
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        rc = new SeleniumRcStub(Base.config.getString("webDriver.Chrome.options.binary"),
            Arrays.asList(Base.config.getString("webDriver.Chrome.options.arguments").split(","))).start();
        // The server-start setting is off and the port is set to rc's, so the run uses the RC
        // server started here.
        Base.config.put("selenium.server.start", "false");
        Base.config.put("selenium.server.port", String.valueOf(rc.getPort()));
    }

    @AfterEach
    void stop() {
        Harness.afterCommand();
        Base.config.remove("selenium.server.start");
        rc.stop();
        web.stop(0);
    }

    /** TestRunnerLauncher -c -p: both scripts run in the browser, their results stored, the batch recorded. */
    @Test
    void batchOfTwoScriptsIsRunAndStored() throws Exception {
        Harness.emptyTables();
        // Auto-testing is on for MAIN, the branch named in the commit mail.
        Base.config.put("devenv.branch.MAIN.autoTest", "true");
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(("Date: 2026-12-12\nReturn-Path: <dev@host.example>\n\n<html><table>\n"
            + "<tr class=\"x\"><td>Commit in <b>main</b> on MAIN</td></tr>\n</table></html>\n").getBytes("UTF-8")));
        try {
            // The remaining flags match the setters used in the last test: -fr is the file root,
            // -tr the test directory under it, -sr the server file root, and -ht and -hp the host
            // and port of the web server.
            TestRunnerLauncher.main(new String[] {"-c", "-p", "-ns", "-ne", "-b", "*chrome", "-fr", root.toString(),
                "-tr", "tests", "-sr", "/", "-ht", "127.0.0.1", "-hp", String.valueOf(web.getAddress().getPort())});
        } finally {
            System.setIn(in);
        }

        // A TreeMap keyed by file name makes the comparison with Map.of independent of fetch
        // order.
        Map<String, Object> results = new TreeMap<String, Object>();
        for (Object row : new DSRequest("testResult", "fetch").execute().getDataList()) {
            results.put((String) ((Map<?, ?>) row).get("testFile"), ((Map<?, ?>) row).get("result"));
        }
        assertEquals(Map.of("fail.test.html", "failure", "pass.test.html", "success"), results);
        List<?> batches = new DSRequest("batchRun", "fetch").execute().getDataList();
        assertEquals(1, batches.size());
        // The batch's user is the local part of the mail's Return-Path.
        assertEquals("dev", ((Map<?, ?>) batches.get(0)).get("user"));
        // A set end time shows the batch was closed after both scripts ran.
        assertNotNull(((Map<?, ?>) batches.get(0)).get("batchEndTime"));
    }

    /** Pages whose results cannot be read are stored as failures, each under its own file. */
    @Test
    void unreadableResultsAreStoredUnderTheirFiles() throws Exception {
        Harness.emptyTables();
        // a second result, but notification counts for one only: the results cannot be read
        for (String path : new String[] {"tests/pass.test.html", "tests/fail.test.html"}) {
            Files.writeString(root.resolve(path), Files.readString(root.resolve(path)).replace("</table></div>",
                "</table><table><tr><td>Result</td><td>success</td></tr></table></div>"));
        }
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(("Date: 2026-12-12\nReturn-Path: <dev@host.example>\n\n<html><table>\n"
            + "<tr class=\"x\"><td>Commit in <b>main</b> on MAIN</td></tr>\n</table></html>\n").getBytes("UTF-8")));
        try {
            TestRunnerLauncher.main(new String[] {"-c", "-p", "-ns", "-ne", "-b", "*chrome", "-fr", root.toString(),
                "-tr", "tests", "-sr", "/", "-ht", "127.0.0.1", "-hp", String.valueOf(web.getAddress().getPort())});
        } finally {
            System.setIn(in);
        }

        Map<String, Object> results = new TreeMap<String, Object>();
        for (Object row : new DSRequest("testResult", "fetch").execute().getDataList()) {
            // String.valueOf turns a missing testFile into the key "null", instead of TreeMap
            // throwing on a null key, so the mismatch shows in the assertion.
            results.put(String.valueOf(((Map<?, ?>) row).get("testFile")), ((Map<?, ?>) row).get("result"));
        }
        assertEquals(Map.of("fail.test.html", "failure", "pass.test.html", "failure"), results);
    }

    /** AutoTextTestCase's two tests: the single page passes, testAll fails on the failing script. */
    @Test
    void junitCaseFailsOnTheFailingScript() throws Exception {
        // This page is placed outside tests/, at the path of the single page that AutoTextTestCase
        // runs.
        page("isomorphic/QA/AutoTest/AutoChildLocators.test", "success");
        TestRunnerLauncher config = new TestRunnerLauncher();
        config.setFileRoot(root.toString());
        config.setTestRoot("tests");
        config.setServerFileRoot("/");
        config.setHttpTarget("127.0.0.1");
        config.setHttpPort(web.getAddress().getPort());
        // The configuration carries the same roots, host and port that the launcher flags give in
        // the other tests.
        TestRunner.setConfiguration(config);

        Result result = new JUnitCore().run(AutoTextTestCase.class);

        // Of the two tests run, only testAll fails, and its message names fail.test.html and
        // carries that page's Detail cell.
        assertEquals(2, result.getRunCount());
        assertEquals(1, result.getFailureCount());
        assertEquals("testAll", result.getFailures().get(0).getDescription().getMethodName());
        assertTrue(result.getFailures().get(0).getMessage().contains("fail.test.html error: failure here"),
            result.getFailures().get(0).getMessage());
    }
}
