package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.belvenix.webdriver.ByScLocator;
import com.belvenix.webdriver.SmartClientChromeDriver;
import com.belvenix.webdriver.SmartClientEdgeDriver;
import com.belvenix.webdriver.SmartClientFirefoxDriver;
import com.belvenix.webdriver.SmartClientIEDriver;
import com.belvenix.webdriver.SmartClientWebDriver;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.GeckoDriverService;

/*
 * Wraps a SmartClientWebDriver for the test runner: launches the configured browser, exposes
 * evaluation and locator helpers, and tears the browser's process tree down again.
 */
public class TestRunnerWebDriver {
    private static final Logger log = new Logger(TestRunnerWebDriver.class.getName());
    /**
     * Falls back to /tmp when TMP_DIR is unset; screenshots from grab() go here.
     */
    private static final String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";
    private static final int DRIVER_TIMEOUT = 60; // seconds
    private static final int N_DRIVER_ATTEMPTS = 5;
    private static final int QUIT_TIMEOUT_SECONDS = 15;
    /**
     * Counts started instances across the JVM and is passed to the kill script in
     * killLastWebDriverProcessTree.
     */
    private static int activeDrivers = 0;

    // Pool of geckodriver listen ports handed out to Firefox browsers launched by this JVM.
    // Parsed once from DEV_WEBDRIVER_PORTS (a comma-separated port list).
    private static final String WEBDRIVER_PORTS_ENV = "DEV_WEBDRIVER_PORTS";
    private static final List<Integer> webDriverPorts = parseWebDriverPorts();
    private static final Set<Integer> webDriverPortsInUse = new HashSet<>();

    /**
     * Parses {@code DEV_WEBDRIVER_PORTS} into an ordered list of distinct ports.  If unset,
     * blank, or malformed (including duplicate ports), returns an empty list so Selenium falls
     * back to its dynamic port selection.
     */
    private static List<Integer> parseWebDriverPorts() {
        String spec = System.getenv(WEBDRIVER_PORTS_ENV);
        List<Integer> ports = new ArrayList<>();
        if (spec == null || spec.trim().isEmpty()) {
            log.info(WEBDRIVER_PORTS_ENV + " is not set; Selenium will pick Firefox browser ports");
            return ports;
        }
        for (String token : spec.split(",")) {
            token = token.trim();
            if (token.isEmpty()) continue;
            try {
                int port = Integer.parseInt(token);
                // Out-of-range values and repeats are routed into the same rejection path as
                // unparsable text.
                if (port < 1 || port > 65535 || ports.contains(port)) {
                    throw new NumberFormatException(token);
                }
                ports.add(port);
            } catch (NumberFormatException e) {
                log.error(WEBDRIVER_PORTS_ENV + " ignored: invalid port '" + token + "' in '" + spec + "'; Selenium will pick browser ports");
                // One bad token discards the whole list rather than keeping the valid prefix. For
                // example, "4444,4444" gives [], while "4444, ,4445" gives [4444, 4445] because
                // blank tokens are skipped.
                return new ArrayList<>();
            }
        }
        log.info("Firefox geckodriver ports will be taken from " + WEBDRIVER_PORTS_ENV + ": " + ports);
        return ports;
    }

    /** @return the next port from the DEV_WEBDRIVER_PORTS pool not in use by this JVM, or null if
     *          the pool is empty (dynamic selection). Raises a clear error if the pool is exhausted. */
    private static synchronized Integer acquireWebDriverPort() {
        if (webDriverPorts.isEmpty()) return null;
        for (Integer port : webDriverPorts) {
            // Set.add returns false for a port already held. Under the class lock, this claims the
            // first free port in list order in one step.
            if (webDriverPortsInUse.add(port)) {
                log.info("Acquired geckodriver port " + port + " from " + WEBDRIVER_PORTS_ENV +
                         "; ports now in use: " + webDriverPortsInUse);
                return port;
            }
        }
        // Reached only when every pooled port is held. No port is claimed in this case.
        throw new SessionNotCreatedException("All " + webDriverPorts.size() +
            " geckodriver ports in " + WEBDRIVER_PORTS_ENV + " (" + webDriverPorts +
            ") are in use by browsers of this JVM; more concurrent browsers than the port layout reserves");
    }

    private static synchronized void releaseWebDriverPort(Integer port) {
        if (port == null) return;
        webDriverPortsInUse.remove(port);
        log.info("Released geckodriver port " + port + "; ports still in use: " + webDriverPortsInUse);
    }

    // The port assigned to this browser instance's Firefox geckodriver, or null when this instance
    // is not using a geckodriver-launched Firefox (dynamic selection, or a non-Firefox browser).
    private Integer geckodriverPort;

    /** @return true only when the browser is Firefox and webDriverLegacyMode is off. */
    private boolean usesGeckodriver() {
        if (!browserStartCommand.startsWith("*firefox")) return false;
        TestRunnerLauncher launcher = (TestRunnerLauncher) TestRunner.getConfiguration();
        return !launcher.getWebDriverLegacyMode();
    }
    private String browserURL;
    private String browserStartCommand;
    private boolean browserMaximized;
    private SmartClientWebDriver driver;
    private Dimension lastSize;
    // Per-instance process tracking, so we can reap leaked geckodriver/firefox processes on each
    // attempt's failure as well as the running browser on stop(). We use PIDs for cleanup so
    // concurrent instances running on the same host cannot kill each other's browsers.
    private Long geckodriverPid;   // PID of the geckodriver child spawned in this JVM (Firefox only)
    private Long firefoxPid;       // PID of this browser instance's Firefox child (Firefox only)
    // Process start ticks (field 22 of /proc/<pid>/stat) recorded for each captured PID.  PIDs are
    // recycled by the kernel after exit, so the start ticks are re-read immediately before a kill
    // and compared to the captured values; on a mismatch the kill is refused.
    private Long geckodriverStartTicks;
    private Long firefoxStartTicks;
    private String profileDir;     // Firefox profile dir spawned by geckodriver, passed via -profile

    private class SmartClientWebDriverCreator implements Callable<SmartClientWebDriver> {
        @Override
        public SmartClientWebDriver call() {
            // The limit of 2 keeps any spaces inside the path. For example, "*firefox /opt/ff
            // bin/firefox" gives type "*firefox" and path "/opt/ff bin/firefox".
            String[] browserTokens = browserStartCommand.split("\\s+", 2);
            final String browserType = browserTokens[0].trim();
            String browserPath = null;
            if(browserTokens.length > 1)
                browserPath = browserTokens[1].trim();

            TestRunnerLauncher launcher = (TestRunnerLauncher) TestRunner.getConfiguration();

            switch (browserType) {
                case "*firefox":
                    FirefoxOptions firefoxOptions = new FirefoxOptions();
                    firefoxOptions.setLegacy(launcher.getWebDriverLegacyMode());
                    if (browserPath != null)
                        firefoxOptions.setBinary(browserPath);
                    // No pooled port means Selenium starts geckodriver on a port of its own
                    // choosing.
                    if (geckodriverPort == null) {
                        log.info("Creating a SmartClientFirefoxDriver (Selenium-assigned ports)");
                        return new SmartClientFirefoxDriver(firefoxOptions);
                    }
                    // Start geckodriver ourselves on an explicit port from the pool so we
                    // control which port the browser's geckodriver listens on.
                    log.info("Creating a SmartClientFirefoxDriver on geckodriver port " + geckodriverPort);
                    // The service is built here rather than by the driver, so that it listens on
                    // the claimed pool port.
                    GeckoDriverService service =
                        new GeckoDriverService.Builder().usingPort(geckodriverPort).build();
                    SmartClientFirefoxDriver firefox = new SmartClientFirefoxDriver(service, firefoxOptions);
                    log.info("Firefox started; geckodriver listening at " + service.getUrl());
                    return firefox;
                case "*googlechrome":
                    log.info("Creating a SmartClientChromeDriver");
                    if (browserPath != null) {
                        ChromeOptions opt2 = new ChromeOptions();
                        opt2.setBinary(browserPath);
                        return new SmartClientChromeDriver(opt2);
                    }
                    return new SmartClientChromeDriver();
                case "*iexplore":
                    log.info("Creating a SmartClientIEDriver");
                    if (browserPath != null) {
                        log.warn("Path not supported for Internet Explorer!");
                    }
                    return new SmartClientIEDriver();
                case "*msedge":
                    log.info("Creating a SmartClientEdgeDriver");
                    if (browserPath != null) {
                        log.warn("Path not supported for MS Edge!");
                    }
                    return new SmartClientEdgeDriver();
                default:
                    throw new UnsupportedOperationException("Unsupported browser: "+browserType+" with path: "+browserPath);
            }
        }
    }

    private void createSmartClientWebDriver() {
        // Browser startup can be flaky, so we make multiple attempts at starting the browser
        // before allowing the test to fail, clearing the leaked processes of each failed attempt.
        for (int i = 0; i < N_DRIVER_ATTEMPTS; i++) {
            // Record the geckodriver processes already running so we can tell which ones this
            // attempt spawned.
            Set<Long> preAttemptGeckos = snapshotChildGeckodriverPids();
            // The creator runs on its own thread so that a hung browser launch can be bounded by
            // DRIVER_TIMEOUT.
            try {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<SmartClientWebDriver> future = executor.submit(new SmartClientWebDriverCreator());
                try {
                    // Blocks for up to DRIVER_TIMEOUT (60 s). The driver field is set only when
                    // this returns.
                    driver = future.get(DRIVER_TIMEOUT, TimeUnit.SECONDS);
                    // Success: capture this instance's process tree for cleanup on stop().
                    captureProcessInfo(preAttemptGeckos);
                    return;
                }
                catch (TimeoutException e) {
                    // Give up on this attempt; its leaked processes are reaped below.
                    future.cancel(true);
                }
                finally {
                    // Runs on every path, so each attempt's executor thread is interrupted and not
                    // reused.
                    executor.shutdownNow();
                }
            }
            catch (ExecutionException | InterruptedException e) {
                log.error("Hit exception trying to create a SmartClientWebDriver", e);
            }
            // This attempt failed: reap any geckodriver/Firefox processes it leaked.
            cleanupFailedBrowserLaunch(preAttemptGeckos);
            // Waits 5 s between attempts. Five attempts mean at most about 5 × (60 + 5) s before
            // giving up.
            Utils.sleep(5000);
        }
        // The port hint is added only when a pooled port was in use.
        throw new SessionNotCreatedException("Unable to create SmartClientWebDriver after "+N_DRIVER_ATTEMPTS+" attempts"+
            (geckodriverPort == null ? "" : " on geckodriver port " + geckodriverPort + " (is that port free?)") +
            ".  Cannot proceed.");
    }

    /** Reaps the geckodriver/firefox processes leaked by a failed startup {@link #createSmartClientWebDriver}
     *  attempt, leaving the geckodriver processes that existed before the attempt intact.  The
     *  attempt's processes are identified by removing the pre-existing set of geckodriver processes
     *  from the current one; each is killed by PID and its Firefox profile dir deleted. */
    private void cleanupFailedBrowserLaunch(Set<Long> preAttemptGeckos) {
        log.info("Cleaning up after failed browser launch attempt");
        // The diff against the pre-attempt snapshot limits killing to geckodrivers that appeared
        // during this attempt. Off Linux both sets are empty, so nothing happens.
        Set<Long> nowGeckos = snapshotChildGeckodriverPids();
        nowGeckos.removeAll(preAttemptGeckos);
        for (Long geckoPid: nowGeckos) {
            // Grab the profile dir from the attempt's Firefox, then kill the whole tree,
            // then delete the profile dir.
            String profile = findFirefoxProfileDirUnderGeckodriver(geckoPid);
            // No start-tick check is made here, because the PID was just seen in the snapshot.
            killProcessTree(geckoPid, "geckodriver", null);
            if (profile != null) {
                try {
                    FileUtils.deleteDirectory(new File(profile));
                }
                catch (IOException e) {
                    log.warn("Could not delete profile dir " + profile, e);
                }
            }
        }
    }

    /** Find the -profile path for the Firefox spawned under {@code geckodriverPid}. */
    private static String findFirefoxProfileDirUnderGeckodriver(long geckodriverPid) {
        Long ff = firstChildWithCommand(geckodriverPid, "firefox");
        return ff == null ? null : readProfileDirFromCmdline(ff);
    }

    /** Returns the PIDs of currently-running geckodriver processes that are descendants of this
     *  JVM.  /proc is the set of processes visible in the running system or container. */
    private static Set<Long> snapshotChildGeckodriverPids() {
        Set<Long> pids = new HashSet<>();
        // Off Linux there is no /proc, so an empty set is returned and the diff-based cleanup does
        // nothing.
        if (!SystemUtils.IS_OS_LINUX) return pids;
        try {
            for (long descendant : descendantsOf(jvmPid())) {
                if (isGeckodriverCommand(procCommand(descendant))) {
                    pids.add(descendant);
                }
            }
        }
        catch (Exception e) {
            log.warn("Could not snapshot geckodriver descendants", e);
        }
        return pids;
    }

    /** @return true if the {@code /proc/<pid>/cmdline} command name (the first NUL-separated token)
     *          is a geckodriver executable.  Matches by the executable name's {@code geckodriver}
     *          prefix so any suffix (geckodriver, geckodriver-32, ...) is caught. */
    private static boolean isGeckodriverCommand(String command) {
        if (command == null || command.isEmpty()) return false;
        int slash = command.lastIndexOf('/');
        String name = slash >= 0 ? command.substring(slash + 1) : command;
        // Only the part after the last "/" is tested, so a path prefix does not matter.
        return name.startsWith("geckodriver");
    }

    /** SIGKILLs all descendants of {@code pid}, then {@code pid} itself.
     *  If {@code expectedCommandSubstring} is non-null, the root's cmdline command must contain
     *  it; if {@code expectedStartTicks} is non-null, the root's start ticks must still match it.
     *  Otherwise nothing is killed. */
    private static void killProcessTree(Long pid, String expectedCommandSubstring, Long expectedStartTicks) {
        if (pid == null) return;
        if (!SystemUtils.IS_OS_LINUX) return;
        Long current = procStartTicks(pid);
        // A null value means the process has already exited, so there is nothing to kill.
        if (current == null) return;
        String cmd = procCommand(pid);
        // An exited process reads as "", which fails a non-empty substring check, so nothing is
        // killed.
        if (expectedCommandSubstring != null && !cmd.contains(expectedCommandSubstring)) return;
        if (expectedStartTicks != null && !expectedStartTicks.equals(current)) {
            log.warn("PID " + pid + " no longer refers to the captured process (start ticks " + current +
                " != captured " + expectedStartTicks + "); skipping kill to avoid clobbering an " +
                "unrelated process on this host");
            return;
        }
        // Descendants are killed before the root. Once the root is gone, its children are
        // reparented and would no longer appear under it.
        for (long descendant : descendantsOf(pid)) sigkill(descendant);
        sigkill(pid);
    }

    /** Records the geckodriver/firefox processes that this instance's browser spawned, by
     *  subtracting the set of geckodriver processes that existed before startup ({@code
     *  preAttemptGeckos}) from those present now.  A new geckodriver with a Firefox child is
     *  preferred; otherwise the first live new geckodriver is kept.
     *
     *  <p>This method does not throw: any fault here is logged and leaves the captured state
     *  empty. */
    private void captureProcessInfo(Set<Long> preAttemptGeckos) {
        // Reset any previously-captured state up front, so stale PIDs are never reused.
        firefoxPid = null;
        geckodriverPid = null;
        firefoxStartTicks = null;
        geckodriverStartTicks = null;
        profileDir = null;
        if (!SystemUtils.IS_OS_LINUX) return;
        if (!(driver instanceof SmartClientFirefoxDriver)) return;
        try {
            Set<Long> nowGeckos = snapshotChildGeckodriverPids();
            nowGeckos.removeAll(preAttemptGeckos);
            for (long candidate: nowGeckos) {
                // Candidates that have already exited are skipped.
                Long ticks = procStartTicks(candidate);
                if (ticks == null) continue;
                // Remember the first live geckodriver as a fallback, in case no candidate with a
                // Firefox child is found.
                if (geckodriverPid == null) {
                    geckodriverPid = candidate;
                    geckodriverStartTicks = ticks;
                }
                // A geckodriver with a Firefox child replaces the fallback and ends the search.
                Long ff = firstChildWithCommand(candidate, "firefox");
                if (ff == null) continue;
                geckodriverPid = candidate;
                geckodriverStartTicks = ticks;
                firefoxPid = ff;
                // May be null if Firefox exits in the meantime. killProcessTree then skips the
                // tick comparison but still requires a live "firefox" command.
                firefoxStartTicks = procStartTicks(ff);
                profileDir = readProfileDirFromCmdline(firefoxPid);
                return;
            }
        }
        catch (Exception e) {
            log.warn("Could not capture Firefox/geckodriver process info", e);
        }
    }

    /** Extracts the -profile path from a process's cmdline, or null if not present. */
    private static String readProfileDirFromCmdline(long pid) {
        if (!SystemUtils.IS_OS_LINUX) return null;
        try {
            byte[] raw = Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline"));
            // split drops trailing empty tokens, so the NUL after the last argument adds no empty
            // entry.
            String[] args = new String(raw).split("\0");
            // Stops one short of the end, so args[j + 1] always exists. A trailing "-profile" with
            // no value yields null.
            for (int j = 0; j < args.length - 1; j++) {
                if ("-profile".equals(args[j]) || "--profile".equals(args[j])) return args[j + 1];
            }
        }
        catch (IOException e) {
            return null;
        }
        return null;
    }

    /** @return this JVM's PID, parsed from the JMX runtime name ("pid@host"). */
    private static long jvmPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Relies on the runtime name having the form "pid@host". For example, "4321@box" gives
        // 4321.
        return Long.parseLong(name.substring(0, name.indexOf('@')));
    }

    /** Reads whitespace-separated fields after the (comm) field of {@code /proc/<pid>/stat},
     *  starting at field 3 (the state code).  comm can contain spaces and parens, so strip by the
     *  last {@code )} rather than by whitespace.
     *  @return field[0] == state, field[1] == ppid, field[i - 3] == field i of the kernel stat
     *  layout (see proc(5) stats list by number, which starts counting from 1). Null if the
     *  process has exited or cannot be read. */
    private static String[] procStatFields(long pid) {
        try {
            String stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")));
            // Skips past the last ")" and the space after it, so a comm containing spaces or
            // parens cannot shift the fields. For example, "1234 (a b) S 1 ..." yields
            // fields[0]="S" and fields[1]="1".
            return stat.substring(stat.lastIndexOf(')') + 2).trim().split("\\s+");
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** @return the parent PID of {@code pid}, or null if it has exited. */
    private static Long procParent(long pid) {
        String[] fields = procStatFields(pid);
        // Index 1 is kernel field 4, the parent PID.
        return (fields != null && fields.length >= 2) ? Long.valueOf(fields[1]) : null;
    }

    /** @return the process start time (kernel stat field 22 in clock ticks since boot) used as a
     * fingerprint across PID recycles, or null if the process has exited. */
    private static Long procStartTicks(long pid) {
        String[] fields = procStatFields(pid);
        // Index 19 is kernel field 22 (start time), because index = field - 3. Fewer than 20
        // fields counts as unreadable and returns null.
        return (fields != null && fields.length >= 20) ? Long.valueOf(fields[19]) : null;
    }

    /** @return the {@code /proc/<pid>/cmdline} argv (split on NUL) or an empty array if exited. */
    private static String[] procCmdline(long pid) {
        try {
            byte[] raw = Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline"));
            return new String(raw).split("\0");
        }
        catch (IOException | RuntimeException e) {
            return new String[0];
        }
    }

    /** @return the command name (first NUL-separated cmdline token) or {@code ""} if exited. */
    private static String procCommand(long pid) {
        String[] args = procCmdline(pid);
        return args.length == 0 ? "" : args[0];
    }

    /** Snapshot of all live processes in the container or system as a {@code pid -> ppid} map. */
    private static Map<Long, Long> procParents() {
        Map<Long, Long> parents = new HashMap<>();
        File[] entries = new File("/proc").listFiles();
        // listFiles returns null when /proc cannot be listed, and an empty map follows.
        if (entries == null) return parents;
        for (File entry : entries) {
            String name = entry.getName();
            // Only numeric entries are processes. Entries such as "self" or "cpuinfo" are skipped.
            if (!name.matches("\\d+")) continue;
            long pid = Long.parseLong(name);
            Long parent = procParent(pid);
            // Processes that exit during the scan are left out.
            if (parent != null) parents.put(pid, parent);
        }
        return parents;
    }

    /** Walks the snapshot {@code root -> * -> *} parent chain to compute every transitive
     *  descendant pid. */
    private static Set<Long> descendantsOf(long root) {
        Map<Long, Long> parents = procParents();
        Set<Long> result = new HashSet<>();
        boolean grew = true;
        // Repeats full passes until a pass adds nothing. This catches grandchildren whatever order
        // the map iterates in, and it always ends because the result only grows within the
        // snapshot.
        while (grew) {
            grew = false;
            for (Map.Entry<Long, Long> e : parents.entrySet()) {
                long pid = e.getKey();
                long parent = e.getValue();
                // Already counted; skipping it keeps "grew" false once nothing new is found.
                if (result.contains(pid)) continue;
                // A pid joins when its parent is the root or already a known descendant. The root
                // itself is never added.
                if (parent == root || result.contains(parent)) {
                    result.add(pid);
                    grew = true;
                }
            }
        }
        return result;
    }

    /** @return a direct child of {@code parent} whose command contains the given substring, or
     *  null if none exist. */
    private static Long firstChildWithCommand(long parent, String commandSubstring) {
        for (Map.Entry<Long, Long> e : procParents().entrySet()) {
            // Looks only at direct children, and the first match in map order wins. A child that
            // has exited reads as "" and never matches.
            if (e.getValue() == parent && procCommand(e.getKey()).contains(commandSubstring)) {
                return e.getKey();
        }   }
        return null;
    }

    /** Sends SIGKILL (9) to {@code pid} via the kill command and waits for the command to finish. */
    private static void sigkill(long pid) {
        try {
            // Waits for kill to finish, so the process should be gone before the next step runs.
            new ProcessBuilder("kill", "-9", String.valueOf(pid)).start().waitFor();
        }
        catch (IOException | InterruptedException e) {
            log.warn("Could not kill PID " + pid, e);
        }
    }

    /** Reaps this instance's Firefox/geckodriver process trees by PID, then deletes its profile
     *  dir.  Each captured PID's start ticks are re-checked before the kill, so a PID recycled to
     *  an unrelated process is left alone.  Clears the captured state afterwards. */
    private void reapCapturedProcessTree() {
        // Firefox is killed first, then geckodriver. Each is checked on its own against its
        // command and start ticks.
        killProcessTree(firefoxPid, "firefox", firefoxStartTicks);
        killProcessTree(geckodriverPid, "geckodriver", geckodriverStartTicks);
        if (profileDir != null) {
            try {
                FileUtils.deleteDirectory(new File(profileDir));
            }
            catch (IOException e) {
                log.warn("Could not delete profile dir " + profileDir, e);
            }
        }
        // Cleared so that a second stop() or abort() cannot act on stale PIDs.
        firefoxPid = null;
        geckodriverPid = null;
        firefoxStartTicks = null;
        geckodriverStartTicks = null;
        profileDir = null;
    }

    /**
     * Runs the killLastNamedChild script under GLOBAL_DEVENV_BASE to kill the last geckodriver
     * child of this JVM.  Only applies to a non-legacy Firefox driver on Linux; otherwise a no-op.
     */
    private void killLastWebDriverProcessTree() {
        TestRunnerLauncher launcher = (TestRunnerLauncher) TestRunner.getConfiguration();
        // Applies only to a non-legacy Firefox on Linux; all other cases return early.
        if (!(driver instanceof SmartClientFirefoxDriver) || launcher.getWebDriverLegacyMode() || !SystemUtils.IS_OS_LINUX) return;
        Integer javaPID = Utils.getJavaProcessID();
        if (javaPID == null) return;
        String base = System.getenv("GLOBAL_DEVENV_BASE");
        if (base == null) return;
        // Arguments are the JVM PID, the child name, and the current active-driver count.
        String[] killCommand = { "/bin/bash", base+"/bin/killLastNamedChild", javaPID+"", "geckodriver", activeDrivers+"" };
        Process killProcess;
        try {
            killProcess = Runtime.getRuntime().exec(killCommand);
            killProcess.waitFor();
        } catch (InterruptedException | IOException e) {
            log.warn("Caught exception while waiting for exec to complete", e);
        }
    }

    public TestRunnerWebDriver(String browserStartCommand) {
        this.browserStartCommand = browserStartCommand;
    }

    public TestRunnerWebDriver(String browserStartCommand, String browserURL) {
        this(browserStartCommand);
        this.browserURL = browserURL;
    }

    SmartClientWebDriver getSmartClientWebDriver() {
        return this.driver;
    }

    public void start() {
        // Hand out a geckodriver port for a geckodriver-launched Firefox; null when the pool is
        // empty (dynamic selection).
        if (usesGeckodriver()) geckodriverPort = acquireWebDriverPort();
        try {
            createSmartClientWebDriver();
        } catch (RuntimeException e) {
            // Never leak a claimed port if the browser fails to come up.
            releaseWebDriverPort(geckodriverPort);
            geckodriverPort = null;
            throw e;
        }
        // Reached only after a driver was created; a failed launch throws before this.
        driver.setBaseUrl(browserURL);
        // Incremented only after a successful launch.
        activeDrivers++;
    }

    public void stop() {
        // Run quit on a helper thread with a time limit, then reap whatever is left of the
        // process tree by PID.
        if (driver != null) {
            ExecutorService quitExec = Executors.newSingleThreadExecutor();
            try {
                Future<?> quitFuture = quitExec.submit(() -> {
                    // Exceptions from quit are swallowed so that reaping by PID always follows.
                    try { driver.quit(); } catch (Exception ignored) { }
                });
                try {
                    // Bounds quit to QUIT_TIMEOUT_SECONDS (15 s) so that a hung browser cannot
                    // block stop().
                    quitFuture.get(QUIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                }
                catch (TimeoutException e) {
                    log.warn("driver.quit() did not complete within " + QUIT_TIMEOUT_SECONDS + "s - reaping process tree by PID");
                    quitFuture.cancel(true);
                }
                catch (ExecutionException | InterruptedException e) {
                    log.warn("Exception while quitting driver - reaping process tree by PID", e);
                }
            }
            finally {
                quitExec.shutdownNow();
            }
            // Runs whether quit succeeded, failed or timed out. Processes quit already ended read
            // as exited and are left alone.
            reapCapturedProcessTree();
            driver = null;
        }
        // Runs even when no driver exists; releasing a null port does nothing.
        releaseWebDriverPort(geckodriverPort);
        geckodriverPort = null;
        browserMaximized = false;
        activeDrivers--;
    }

    public void restart() {
        this.stop();
        this.start();
    }

    public void abort() {
        // The script runs before the per-PID reap. Both are no-ops outside non-legacy Firefox on
        // Linux.
        killLastWebDriverProcessTree();
        reapCapturedProcessTree();
        driver = null;
        releaseWebDriverPort(geckodriverPort);
        geckodriverPort = null;
    }

    public void captureScreenshot(String filename) {
        try {
            // Waits 3 s before every screenshot.
            Utils.sleep(3000);
            File tmpFile = (File)driver.getScreenshotAs(OutputType.FILE);
            FileUtils.copyFile(tmpFile, new File(filename));
        } catch (IOException e) {
            log.error("Hit exception while trying to capture a screen shot", e);
        }
    }

    public void grab() {
        captureScreenshot(tmpDir+"/browser-final.png");
        try {
            // The console script is capped at 60 s by timeout, and the second screenshot waits for
            // it.
            Runtime.getRuntime().exec("timeout 60 showFirefoxBrowserConsole.sh").waitFor();
        } catch (Exception e) {
            log.error("Hit exception while trying to bring up the Firefox Console", e);
        }
        captureScreenshot(tmpDir+"/error-console.png");
    }

    public String getEval(String javaScript) {
        return driver.getEval(javaScript);
    }

    /**
     * Similar to getEval, but catches any exception thrown, and in case of an exception returns 'null'
     * and logs an error.
     * @param javaScript
     * @return returns the call's result or 'null' if an exception was thrown.
     */
    public String getEvalWithTry(String javaScript) {
        return getEvalWithTry(javaScript, "null");
    }

    public String getEvalWithTry(String javaScript, String fallbackValue) {
        try {
            return driver.getEval(javaScript, fallbackValue);
        } catch(Exception e) {
            log.error("getEvalWithTry("+ javaScript +") failed", e);
            return "null";
        }
    }

    public Object getAsyncEval(String javaScript, Object ... params) {
        return driver.executeAsyncScript(javaScript, params);
    }

    public Object getAsyncEvalWithTry(String javaScript, Object ... params) {
        try {
            return getAsyncEval(javaScript, params);
        } catch(Exception e) {
            log.error("getAsyncEvalWithTry("+javaScript+") failed", e);
            return null;
        }
    }

    public boolean waitForJSToSucceed(String jsQuery, int timeoutInSeconds) {
        // Always wrap the query into a block that swallows and ignores any thrown exception.
        jsQuery = "try { "+jsQuery+"; } catch(notUsed) { null; }";
        return this.driver.waitForCondition(jsQuery, timeoutInSeconds);
    }

    public boolean evalAsBoolean(String javaScript) {
        return Boolean.parseBoolean(getEval(javaScript));
    }

    public boolean getBrowserMaximized() {
        return browserMaximized;
    }

    /**
     * Maximize and restore browser. Maximizes the window, remembering its previous size.
     * If maximize set to 'false', restore previous window size.
     */
    public void setBrowserMaximization(boolean maximize) {
        WebDriver.Window window = driver.manage().window();
        if (maximize) {
            // Saved so that a later unmaximize can restore it.
            lastSize = window.getSize();
            window.maximize();
        } else {
            // Only restore when a size was saved by an earlier maximize.
            if (lastSize != null) window.setSize(lastSize);
            // Cleared after restoring, so a second unmaximize without a maximize in between does
            // nothing.
            lastSize = null;
        }
        browserMaximized = maximize;
    }

    public void open(String url) {
        log.info("Opening URL: "+url);
        try {
            driver.get(url, false);
        } catch(Exception e) {
            log.error("Failed to open url "+url, e);
        }
    }

    public void click(String locator, int timeoutInSeconds) {
        By by = ByScLocator.scLocator(locator);
        if (driver.waitForElementClickable(by, timeoutInSeconds)) {
            // Clicks only after the element became clickable within the timeout; otherwise a
            // Selenium TimeoutException is thrown.
            driver.click(by);
        } else throw new org.openqa.selenium.TimeoutException("Timed out trying to click "+locator);
    }

    public String getHtmlSource() {
        return driver.getPageSource();
    }

    public boolean waitForElementPresent(String locator, int timeoutInSeconds) {
        return driver.waitForElementPresent(ByScLocator.scLocator(locator), timeoutInSeconds);
    }

    public boolean waitForElementClickable(String locator, int timeoutInSeconds) {
        return driver.waitForElementClickable(ByScLocator.scLocator(locator), timeoutInSeconds);
    }

    public void clearDeveloperConsoleMessages() {
        String javascript = "selenium.browserbot.getCurrentWindow().isc.Log.clear()";
        getEvalWithTry(javascript);
    }

    public String getDeveloperConsoleMessages() {
        String messageArray = "selenium.browserbot.getCurrentWindow().isc.Log.getMessages()";
        return getEvalWithTry(messageArray+".join('\\n')");
    }
}
