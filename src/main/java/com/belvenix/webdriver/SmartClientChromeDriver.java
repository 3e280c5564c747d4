package com.belvenix.webdriver;

import java.util.List;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

import com.belvenix.base.Base;
import com.belvenix.base.Config;

/**
 * The framework-aware WebDriver on Chrome (or Chromium). The chromedriver is the one Selenium
 * finds: the <code>webdriver.chrome.driver</code> system property names it (otherwise Selenium
 * Manager looks one up).
 */
public class SmartClientChromeDriver extends SmartClientWebDriver {

    /**
     * Starts Chrome as the <code>webDriver.Chrome</code> settings block describes, if there is
     * one: <code>webDriver.Chrome.options.binary</code> (the browser executable) and
     * <code>webDriver.Chrome.options.arguments</code> (comma-separated command-line switches,
     * e.g. <code>--headless=new,--no-sandbox</code>).
     */
    public SmartClientChromeDriver() {
        this(configuredOptions());
    }

    /**
     * Uses the options as given; the webDriver.Chrome settings are not read.
     */
    public SmartClientChromeDriver(ChromeOptions options) {
        super(new ChromeDriver(options));
    }

    /**
     * Same as above, with the given chromedriver service.
     */
    public SmartClientChromeDriver(ChromeDriverService service, ChromeOptions options) {
        super(new ChromeDriver(service, options));
    }

    private static ChromeOptions configuredOptions() {
        ChromeOptions options = new ChromeOptions();
        Config settings = Base.config.getSubtree("webDriver.Chrome.options");
        String binary = settings.getString("binary");
        // An empty binary setting counts as unset, leaving Selenium to find the browser.
        if (binary != null && !binary.isEmpty()) {
            options.setBinary(binary);
        }
        List<String> arguments = settings.getCommaSeparatedList("arguments");
        // Each listed switch is passed to Chrome as is.
        options.addArguments(arguments);
        return options;
    }
}
