/*
 * Builds a Selenium WebDriver from a named block of the shared config, retrying with a per-attempt
 * timeout. get() creates a fresh WebDriverCreator for each attempt, runs it on its own
 * single-thread executor and waits up to DRIVER_TIMEOUT seconds for the driver. WebDriverCreator
 * reads webDriver.<name>, requires its browser key, and in call() turns the options subtree into
 * Firefox, Chrome, Safari or Edge options before starting the driver. A failed or timed-out
 * attempt is followed by a fixed sleep, and get() throws once N_DRIVER_ATTEMPTS attempts have all
 * failed.
 */
package com.belvenix.autotest;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.openqa.selenium.PageLoadStrategy;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariOptions;

/**
 * Provides an WebDriver for a named browser configuration.  Configuration is loaded
 * from the webDriver config block.
 */
public class WebDriverProvider extends Base {

    private static Logger log = new Logger(WebDriverProvider.class.getName());

    /**
     * Seconds that get() waits for one driver creation before cancelling it, since the value is
     * passed with TimeUnit.SECONDS.
     */
    public static int DRIVER_TIMEOUT = 60;

    // delay between driver creation attempts, and the number of attempts made
    public static int DRIVER_CREATE_MAX_WAIT_MS = 10000;
    /**
     * With the defaults, the worst case before get() gives up is 5 × (60 s timeout + 10 s sleep) =
     * 350 seconds, because the sleep also follows the last failed attempt.
     */
    public static int N_DRIVER_ATTEMPTS = 5;   

    /**
     * Holds one parsed webDriver.<name> block and creates the driver when run as a Callable, so
     * the work can be abandoned by a timeout.
     */
    private static class WebDriverCreator implements Callable<WebDriver> {
        protected String webDriver;
        protected Config driverConfig;
        protected String browser;
        protected Config driverOptions;

        /**
         * Runs inside get()'s try block, so a missing block or missing browser key is only logged
         * and still goes through every attempt and sleep before the final exception.
         */
        public WebDriverCreator(String webDriver) throws Exception {
            this.webDriver = webDriver;
            this.driverConfig = config.getSubtree("webDriver." + webDriver);
            // An absent block shows up as an empty subtree rather than null, so size() == 0 is the
            // "not found" test.
            if (driverConfig.size() == 0) {
                throw new Exception("Unable to find config block webDriver." + webDriver);
            }
            this.browser = driverConfig.getString("browser");
            if (browser == null) {
                throw new Exception("Unable to find config: webDriver." + webDriver + ".browser");
            }

            // options may also be empty; the lookups below then fall back to their defaults and
            // the loops skip.
            this.driverOptions = driverConfig.getSubtree("options");
        }

        @Override
        public WebDriver call() throws Exception {
            log.info("Creating a WebDriver for: " + browser);

            if ("firefox".equals(browser)) {
                FirefoxOptions options = new FirefoxOptions();

                Config capabilities = driverOptions.getSubtree("capabilities");
                if (capabilities.size() > 0) {
                    // Capability values arrive as strings: exactly "true" or "false" become
                    // booleans and anything else stays a string, so "5" is set as the text "5",
                    // not a number.
                    for (Iterator i = capabilities.keySet().iterator(); i.hasNext();) {
                        String key = (String)i.next();
                        String value = capabilities.getString(key);
                        if ("true".equals(value)) {
                            options.setCapability(key, true);
                        } else if ("false".equals(value)) {
                            options.setCapability(key, false);
                        } else {
                            options.setCapability(key, value);
                        }
                    }
                }

                // Firefox takes the flag "-headless", while the Chrome branch uses
                // "--headless=new"; the two are not interchangeable.
                boolean headless = driverOptions.getBoolean("headless", false);
                if (headless) options.addArguments("-headless");

                String binary = driverOptions.getString("binary", null);
                if (binary != null) {
                    options.setBinary(binary);
                }

                // Called unconditionally after the capabilities loop, so a capability named
                // acceptInsecureCerts is overwritten here, and becomes false when the option is
                // absent.
                boolean acceptInsecureCerts = driverOptions.getBoolean("acceptInsecureCerts", false);
                options.setAcceptInsecureCerts(acceptInsecureCerts);

                List<String> arguments = driverOptions.getList("arguments", null);
                if (arguments != null) {
                    options.addArguments(arguments);
                }

                // PageLoadStrategy.fromString rejects unknown text; that failure ends this attempt
                // and get() retries with the same config.
                String pageLoadStrategy = driverOptions.getString("pageLoadStrategy", null);
                if (pageLoadStrategy != null) {
                    options.setPageLoadStrategy(PageLoadStrategy.fromString(pageLoadStrategy));
                }

                String unhandledPromptBehaviour = driverOptions.getString("unhandledPromptBehaviour", null);
                if (unhandledPromptBehaviour != null) {
                    options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.fromString(unhandledPromptBehaviour));
                }

                // Read only to warn; the flag has no effect on the options built.
                boolean legacy = driverOptions.getBoolean("legacy", false);
                // Selenium 4 has no legacy (pre-geckodriver) Firefox mode
                if (legacy) log.warn("webDriver." + webDriver + ".options.legacy is not supported by Selenium 4; ignored");

                Config preferences = driverOptions.getSubtree("preferences");

                // This is misnamed ... it's not preferences, it's about:config settings
                if (preferences.size() > 0) {
                    // Preference values are typed in order: "true"/"false" become booleans, text
                    // that parses as an int becomes an int, and the rest stay strings. For example
                    // "42" gives 42, "-1" gives -1, and "4.2" stays "4.2".
                    for (Iterator i = preferences.keySet().iterator(); i.hasNext();) {
                        String key = (String)i.next();
                        String value = preferences.getString(key);

                        if ("true".equals(value)) {
                            options.addPreference(key, true);
                        } else if ("false".equals(value)) {
                            options.addPreference(key, false);
                        } else {
                            try {
                                // Integer.valueOf also throws on null, so a key with no value
                                // would be added as a null string preference.
                                Integer asInt = Integer.valueOf(value);
                                options.addPreference(key, asInt.intValue());
                            }
                            catch (NumberFormatException mustBeAString) {
                                options.addPreference(key, value);
                            }
                        }
                    }
                }

                return new FirefoxDriver(options);
            } else if ("googlechrome".equals(browser)) {
                ChromeOptions options = new ChromeOptions();

                Config capabilities = driverOptions.getSubtree("capabilities");
                if (capabilities.size() > 0) {
                    for (Iterator i = capabilities.keySet().iterator(); i.hasNext();) {
                        String key = (String)i.next();
                        String value = capabilities.getString(key);
                        if ("true".equals(value)) {
                            options.setCapability(key, true);
                        } else if ("false".equals(value)) {
                            options.setCapability(key, false);
                        } else {
                            options.setCapability(key, value);
                        }
                    }
                }

                boolean headless = driverOptions.getBoolean("headless", false);
                if (headless) options.addArguments("--headless=new");

                String binary = driverOptions.getString("binary", null);
                if (binary != null) {
                    options.setBinary(binary);
                }

                boolean acceptInsecureCerts = driverOptions.getBoolean("acceptInsecureCerts", false);
                options.setAcceptInsecureCerts(acceptInsecureCerts);

                List<String> arguments = driverOptions.getList("arguments", null);
                if (arguments != null) {
                    options.addArguments(arguments);
                }

                String pageLoadStrategy = driverOptions.getString("pageLoadStrategy", null);
                if (pageLoadStrategy != null) {
                    options.setPageLoadStrategy(PageLoadStrategy.fromString(pageLoadStrategy));
                }

                String unhandledPromptBehaviour = driverOptions.getString("unhandledPromptBehaviour", null);
                if (unhandledPromptBehaviour != null) {
                    options.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.fromString(unhandledPromptBehaviour));
                }

                // Values go through as the config's raw objects with no true/false conversion, so
                // nested structures reach Chrome in whatever form the config holds them.
                Config experimentalOptions = driverOptions.getSubtree("experimentalOptions");

                if (experimentalOptions.size() > 0) {
                    for (Iterator i = experimentalOptions.keySet().iterator(); i.hasNext();) {
                        String key = (String)i.next();
                        Object value = experimentalOptions.get(key);
                        options.setExperimentalOption(key, value);
                    }
                }

                // Each entry is a filesystem path to an extension file, wrapped in File for
                // ChromeOptions.
                List<String> extensions = driverOptions.getList("extensions", null);
                if (extensions != null) {
                    List<File> paths = new ArrayList<>();
                    for (String s : extensions) {
                        paths.add(new File(s));
                    }
                    options.addExtensions(paths);
                }

                return new ChromeDriver(options);
            } else if ("safari".equals(browser)) {
                SafariOptions options = new SafariOptions();

                Config capabilities = driverOptions.getSubtree("capabilities");
                if (capabilities.size() > 0) {
                    for (Iterator i = capabilities.keySet().iterator(); i.hasNext();) {
                        String key = (String)i.next();
                        String value = capabilities.getString(key);
                        if ("true".equals(value)) {
                            options.setCapability(key, true);
                        } else if ("false".equals(value)) {
                            options.setCapability(key, false);
                        } else {
                            options.setCapability(key, value);
                        }
                    }
                }
                // Safari honours only the capabilities subtree; headless, binary and the other
                // options keys are ignored for it.
                return new SafariDriver(options);
            } else if ("MicrosoftEdge".equals(browser)) {
                EdgeOptions options = new EdgeOptions();

                Config capabilities = driverOptions.getSubtree("capabilities");
                if (capabilities.size() > 0) {
                    for (Iterator i = capabilities.keySet().iterator(); i.hasNext();) {
                        String key = (String)i.next();
                        String value = capabilities.getString(key);
                        if ("true".equals(value)) {
                            options.setCapability(key, true);
                        } else if ("false".equals(value)) {
                            options.setCapability(key, false);
                        } else {
                            options.setCapability(key, value);
                        }
                    }
                }

                // Edge reads capabilities and pageLoadStrategy only.
                String pageLoadStrategy = driverOptions.getString("pageLoadStrategy", null);
                if (pageLoadStrategy != null) {
                    options.setPageLoadStrategy(PageLoadStrategy.fromString(pageLoadStrategy));
                }

                return new EdgeDriver(options);
            }

            // Browser names match case-sensitively, so values such as "chrome" or "edge" reach
            // this exception, which is logged and retried like any other failure.
            throw new UnsupportedOperationException("Unsupported browser: " + browser);
        }
    }

    public static WebDriver get(String webDriver) throws Exception {
        for (int i=0; i < WebDriverProvider.N_DRIVER_ATTEMPTS; i++) {
            try {
                // A new executor per attempt keeps a creation that hung in an earlier attempt from
                // blocking the next one.
                ExecutorService executor = Executors.newSingleThreadExecutor(); 
                Future<WebDriver> future = executor.submit(new WebDriverCreator(webDriver)); 
                try { 
                    // An exception thrown inside call() arrives here wrapped in an
                    // ExecutionException and is logged by the outer catch.
                    return (WebDriver) future.get(DRIVER_TIMEOUT, TimeUnit.SECONDS); 

                } catch (TimeoutException e) { 
                    // A timeout is not logged; the creation thread is interrupted and the loop
                    // moves on to the sleep and the next attempt.
                    future.cancel(true); 
                } finally { 
                    // Runs on success as well. shutdownNow only stops the worker thread and does
                    // not close a driver that was already returned.
                    executor.shutdownNow(); 
                }
            } catch (Exception e) {
                log.error("Hit exception trying to create a WebDriver", e);
            }

            try {
                // An interrupt during this wait is swallowed, so retries continue even when the
                // calling thread has been interrupted.
                Thread.sleep(WebDriverProvider.DRIVER_CREATE_MAX_WAIT_MS);
            }
            catch (InterruptedException e) { // java dicttates we catch it. we ignore it.
            }            
        }        

        // Reached only after every attempt has timed out or thrown; the causes were logged above,
        // not chained to this exception.
        throw new Exception("Unable to create WebDriver: " + webDriver);
    }
}
