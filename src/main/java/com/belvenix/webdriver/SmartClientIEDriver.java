package com.belvenix.webdriver;

import org.openqa.selenium.ie.InternetExplorerDriver;

/**
 * The framework-aware WebDriver on Internet Explorer 11 (Windows only).
 */
public class SmartClientIEDriver extends SmartClientWebDriver {

    /**
     * Starts with Selenium's default Internet Explorer options and driver service.
     */
    public SmartClientIEDriver() {
        super(new InternetExplorerDriver());
    }
}
