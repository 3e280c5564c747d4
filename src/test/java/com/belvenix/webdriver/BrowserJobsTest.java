package com.belvenix.webdriver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementNotInteractableException;

import com.belvenix.autotest.SeleniumScript;
import com.sun.net.httpserver.HttpServer;

/**
 * The WebDriver tools against Debian's headless Chromium (installed by .ci/run) and a stand-in
 * page served on 127.0.0.1 (src/test/resources/webdriver/standin.html).
 */
@Tag("browser")
class BrowserJobsTest {

    static HttpServer server;
    /**
     * The path is cosmetic: the handler registered on "/" answers every path with the same page.
     */
    static String url;

    /**
     * JUnit injects a fresh temporary directory for each test; only the capture test writes to it.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void serveStandInPage() throws Exception {
        // Set before any ChromeDriver is built, because Selenium reads this property when it
        // launches the driver service.
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        // Port 0 lets the OS pick a free port, so parallel runs do not collide; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page;
            // The resource is read again on every request, so edits to the page need no server
            // restart.
            try (InputStream in = BrowserJobsTest.class.getResourceAsStream("/webdriver/standin.html")) {
                page = in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The body length is known up front, so it is sent as a fixed Content-Length rather
            // than chunked.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The real port is only known after binding, so it is read back from the server's address.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/standin.html";
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void wrapperTypesClicksAndVerifiesThroughScLocators() {
        SmartClientChromeDriver driver = new SmartClientChromeDriver();
        try {
            driver.get(url, false);
            assertTrue(driver.waitForSystemDone(10));
            // The scLocator for the form item called name must resolve to the input whose id is
            // "name", as checked next.
            By name = ByScLocator.scLocator("//DynamicForm[ID=\"form\"]/item[name=name]");
            assertEquals("name", driver.findElement(name).getAttribute("id"));
            // type returns the driver, so the click can be chained on it.
            driver.type(name, "Ada").click(ByScLocator.scLocator("//Button[ID=\"greet\"]"));
            By greeting = ByScLocator.scLocator("//Label[ID=\"greeting\"]");
            assertEquals("Hello, Ada!", driver.findElement(greeting).getText());
        } finally {
            driver.quit();
        }
    }

    @Test
    void wrapperTakesRegexpPatternsServerLogLevelsAndHiddenElements() {
        SmartClientChromeDriver driver = new SmartClientChromeDriver();
        try {
            driver.get(url, false);
            assertTrue(driver.waitForSystemDone(10));
            driver.type(By.id("name"), "Ada").click(By.id("greet"));
            // The "regexp:" prefix makes verifyText match a pattern, so "A.a" matches "Ada".
            assertTrue(driver.verifyText(By.id("greeting"), "regexp:Hello.*A.a!"));

            driver.setDefaultWaitTimeout(2);
            driver.setServerLogLevel("sql", "DEBUG");
            // The page records each requested server log level as "category=LEVEL" in
            // isc.DMI.levels, so the call's effect is read back from the page.
            assertEquals(List.of("sql=DEBUG"), driver.executeScript("return isc.DMI.levels"));

            driver.executeScript("document.getElementById('greeting').style.display = 'none'");
            // Once the greeting is hidden with display none, a click must fail with
            // ElementNotInteractableException.
            assertThrows(ElementNotInteractableException.class, () -> driver.click(By.id("greeting")));
        } finally {
            driver.quit();
        }
    }

    @Test
    void selenesePlayerReplaysATestAndReportsAFailingStep() throws Exception {
        // The script template holds a {url} placeholder that is replaced with this run's address
        // before parsing.
        String html = new String(getClass().getResourceAsStream("/webdriver/greet.html").readAllBytes(),
                                 StandardCharsets.UTF_8).replace("{url}", url);
        // Parsing yields a Map with the script name and a commands list of per-command Maps.
        Map script = SelenesePlayer.getScriptObject(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Greet", script.get("scriptName"));
        List<Map> commands = (List<Map>) script.get("commands");
        assertEquals(Arrays.asList("open", "type", "click", "verifyElementPresent"),
                     commands.stream().map(c -> c.get("commandName")).toList());
        assertEquals("load the page", commands.get(0).get("description").toString().trim());
        // Per-command flags such as waitFor and screenshot come out as Booleans.
        assertEquals(Boolean.TRUE, commands.get(1).get("waitFor"));
        assertEquals(Boolean.TRUE, commands.get(3).get("screenshot"));

        // Sessions are referred to by an int handle that later calls and closeSeleneseSession
        // take.
        int session = SelenesePlayer.openSeleneseSession("chrome");
        try {
            Map options = new HashMap();
            options.put("waitForWait", 10L);
            options.put("addWaitFor", true);
            Map passed = SelenesePlayer.executeSelenese(session, commands, options);
            // The run's output text becomes the assertion message, so a failure shows which step
            // broke.
            assertEquals(Boolean.TRUE, passed.get("result"), (String) passed.get("output"));
            assertTrue(Files.size(Path.of((String) passed.get("shotfile"))) > 0);

            Map missing = new HashMap();
            missing.put("commandName", "verifyElementPresent");
            missing.put("argument1", "scLocator=//Label[ID=\"nothing\"]");
            // fresh options: no added waits, and a short wait timeout
            Map failed = SelenesePlayer.executeSelenese(session, List.of(missing), Map.of("waitForWait", 1L));
            assertEquals(Boolean.FALSE, failed.get("result"));
            // The failure output names the command and its locator in Java-call form, with the
            // inner quotes escaped.
            assertTrue(((String) failed.get("output")).contains("verifyElementPresent(ByScLocator.scLocator(\"//Label[ID=\\\"nothing\\\"]\"))"),
                       (String) failed.get("output"));
            // A screenshot path is reported even for a failing run.
            assertTrue(failed.containsKey("shotfile"));
        } finally {
            SelenesePlayer.closeSeleneseSession(session);
        }
    }

    @Test
    void selenesePlayerRunsNegatedSizeChecks() throws Exception {
        List<Map> commands = new ArrayList<>();
        for (String[] row : new String[][] {{"open", url}, {"verifyNotElementWidth", "1"}, {"assertNotElementHeight", "1"}}) {
            Map command = new HashMap();
            command.put("commandName", row[0]);
            // The open row takes the page address; the size rows target the greet button and pass
            // their number as argument2.
            command.put("argument1", row[0].equals("open") ? url : "scLocator=//Button[ID=\"greet\"]");
            if (!row[0].equals("open")) command.put("argument2", row[1]);
            commands.add(command);
        }
        int session = SelenesePlayer.openSeleneseSession("chrome");
        try {
            // Both negated checks pass only if the button is neither 1 pixel wide nor 1 pixel
            // high.
            Map result = SelenesePlayer.executeSelenese(session, commands, Map.of("waitForWait", 10L));
            assertEquals(Boolean.TRUE, result.get("result"), (String) result.get("output"));
        } finally {
            SelenesePlayer.closeSeleneseSession(session);
        }
    }

    @Test
    void headlessPageCaptureReturnsTheScriptResult() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("chromeBinary", "/usr/bin/chromium");
        p.put("chromeDriver", "/usr/bin/chromedriver");
        p.put("timeoutSeconds", 20);
        // scriptArg reaches the script as arguments[0]; the last argument is the async completion
        // callback.
        p.put("scriptArg", "capture");
        // draws the page's title and the argument into a canvas and hands back the PNG
        p.put("script", "var done = arguments[arguments.length - 1], c = document.createElement('canvas');"
                + "c.width = 240; c.height = 40; var g = c.getContext('2d'); g.fillStyle = '#fff';"
                + "g.fillRect(0, 0, 240, 40); g.fillStyle = '#000'; g.fillText(document.title + ' ' + arguments[0], 8, 24);"
                + "done({title: document.title, png: c.toDataURL('image/png')});");

        Map<String, Object> result = new HeadlessPageCapture().apply(url, p);

        assertEquals("Stand-in page", result.get("title"));
        String png = (String) result.get("png");
        Path file = Files.write(dir.resolve("capture.png"),
                                Base64.getDecoder().decode(png.substring(png.indexOf(',') + 1)));
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        // The first 8 bytes must equal the standard PNG file signature.
        assertArrayEquals(signature, Arrays.copyOf(Files.readAllBytes(file), 8));
    }

    /** A short script: types a name, clicks and reads the greeting. */
    static class GreetScript extends SeleniumScript {
        /**
         * Uses the inherited _go, _input, _click and _find helpers on the inherited driver. The
         * driver is quit in finally even if a step throws, so each GreetScript can run greet only
         * once.
         */
        String greet(String page, String name) {
            try {
                _go(page);
                _input("name", By.id("name"), name);
                _click("greet", By.id("greet"));
                return _find(By.id("greeting")).getText();
            } finally {
                driver.quit();
            }
        }
    }

    @Test
    void seleniumScriptDrivesTheBrowserFromTheChromeSettingsBlock() throws Exception {
        GreetScript script = new GreetScript();
        script.completeInit(); // WebDriverProvider.get("Chrome"): the webDriver.Chrome block
        assertEquals("Hello, Grace!", script.greet(url, "Grace"));
    }
}
