/*
 * Turns each RC request into WebDriver calls, keeping one ChromeDriver per generated session id in
 * a map shared by the synchronized handler and stop.
 */
package com.belvenix.stubs;

import com.belvenix.base.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Stand-in for a Selenium RC server (tests; by hand: main), on 127.0.0.1: answers the RC commands the
 * harness sends (POST or GET /selenium-server/driver/ with cmd, 1, 2 and sessionId) by driving
 * Chromium through chromedriver, one browser per session:
 * getNewBrowserSession, setTimeout, open, getEval (with "selenium.browserbot.getCurrentWindow()"
 * giving the page's window), isElementPresent (scLocator ID='x', id=, css=, xpath= or //),
 * click, getHtmlSource, windowMaximize, captureScreenshot (ignored) and testComplete.
 * Answers "OK[,result]" or "ERROR: message".
 * By hand: <code>java -Dwebdriver.chrome.driver=/usr/bin/chromedriver com.belvenix.stubs.SeleniumRcStub PORT</code>
 * runs it on PORT, with the Chromium of the <code>webDriver.Chrome.options</code> settings, until it is killed.
 */
public class SeleniumRcStub {

    private static final String EVAL = "var selenium = {browserbot: {getCurrentWindow: function() { return self; }}};"
        + " var r = eval(arguments[0]); return r === undefined || r === null ? 'null' : String(r);";

    private final String binary;
    private final List<String> arguments;
    private final Map<String, WebDriver> sessions = new HashMap<String, WebDriver>();
    private HttpServer server;

    /** Chromium at binary, started with arguments; chromedriver from webdriver.chrome.driver. */
    public SeleniumRcStub(String binary, List<String> arguments) {
        this.binary = binary;
        this.arguments = arguments;
    }

    public static void main(String[] args) throws IOException {
        Config settings = Config.getGlobal();
        SeleniumRcStub stub = new SeleniumRcStub(settings.getString("webDriver.Chrome.options.binary"),
            Arrays.asList(settings.getString("webDriver.Chrome.options.arguments").split(","))).start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Selenium RC stand-in on port " + stub.getPort());
    }

    public SeleniumRcStub start() throws IOException {
        return start(0);
    }

    /** Starts on the port given, 0 for a free one. */
    public SeleniumRcStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/selenium-server/driver/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        for (WebDriver driver : sessions.values()) driver.quit();
        sessions.clear();
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
        p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String answer;
        try {
            answer = "OK" + command(p.get("cmd"), p.get("1"), p.get("sessionId"));
        } catch (RuntimeException e) {
            answer = "ERROR: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String command(String cmd, String arg, String sessionId) {
        // Both arguments of getNewBrowserSession are ignored, so every session is Chromium with no
        // base URL, unlike Selenium RC, which starts the named browser at the given URL.
        if ("getNewBrowserSession".equals(cmd)) {
            ChromeOptions options = new ChromeOptions();
            options.setBinary(binary);
            options.addArguments(arguments);
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, new ChromeDriver(options));
            return "," + id;
        }
        WebDriver driver = sessions.get(sessionId);
        if (driver == null) throw new IllegalStateException("no session " + sessionId);
        switch (cmd) {
            case "testComplete":
                sessions.remove(sessionId).quit();
                return "";
            case "open":
                // The URL goes to the browser as given, unlike Selenium RC, which resolves a
                // relative URL against the session's base URL.
                driver.get(arg);
                return "";
            case "getEval":
                return "," + ((JavascriptExecutor) driver).executeScript(EVAL, arg);
            case "isElementPresent":
                return "," + !driver.findElements(locate(arg)).isEmpty();
            case "click":
                driver.findElement(locate(arg)).click();
                return "";
            case "getHtmlSource":
                return "," + driver.getPageSource();
            case "windowMaximize":
                driver.manage().window().maximize();
                return "";
            // Both commands do nothing here, unlike Selenium RC, which sets the wait timeout or
            // writes a screenshot file.
            case "setTimeout":
            case "captureScreenshot":
                return "";
            default:
                throw new UnsupportedOperationException("command not answered by the stand-in: " + cmd);
        }
    }

    private static By locate(String locator) {
        Matcher sc = Pattern.compile("^scLocator=.*\\[ID='([^']+)'\\]").matcher(locator);
        if (sc.find()) return By.id(sc.group(1));
        if (locator.startsWith("//")) return By.xpath(locator);
        if (locator.startsWith("xpath=")) return By.xpath(locator.substring(6));
        if (locator.startsWith("css=")) return By.cssSelector(locator.substring(4));
        // A bare locator is tried only as an id, unlike Selenium RC, which tries id and then name.
        return By.id(locator.startsWith("id=") ? locator.substring(3) : locator);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null) return params;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
