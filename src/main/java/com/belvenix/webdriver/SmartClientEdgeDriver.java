package com.belvenix.webdriver;

import org.openqa.selenium.edge.EdgeDriver;

/**
 * The framework-aware WebDriver on Microsoft Edge.
 */
public class SmartClientEdgeDriver extends SmartClientWebDriver {

    /**
     * Starts Edge with Selenium's default options and driver service.
     */
    public SmartClientEdgeDriver() {
        super(new EdgeDriver());
    }
}
