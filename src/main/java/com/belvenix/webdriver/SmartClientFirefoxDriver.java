/*
 * Wraps a new FirefoxDriver in SmartClientWebDriver, built with default settings, with
 * caller-given browser options, or with a given geckodriver service plus options.
 */
package com.belvenix.webdriver;

import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.GeckoDriverService;

/**
 * The framework-aware WebDriver on Firefox, through geckodriver.
 */
public class SmartClientFirefoxDriver extends SmartClientWebDriver {

    public SmartClientFirefoxDriver() {
        super(new FirefoxDriver());
    }

    public SmartClientFirefoxDriver(FirefoxOptions options) {
        super(new FirefoxDriver(options));
    }

    /**
     * The service controls how geckodriver itself is started, such as its executable and port,
     * while the options configure the Firefox browser.
     */
    public SmartClientFirefoxDriver(GeckoDriverService service, FirefoxOptions options) {
        super(new FirefoxDriver(service, options));
    }
}
