/*
 * Wraps a Selenium client so each session starts with the configured command timeout and a cleared
 * maximized flag, waits three seconds before every screenshot, and records whether the browser is
 * maximized so callers change maximization only when it differs.
 */
package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.thoughtworks.selenium.DefaultSelenium;

public class TestRunnerSelenium extends DefaultSelenium {

	private static Logger log = new Logger(TestRunnerSelenium.class.getName());
	private static String tmpDir = System.getenv("TMP_DIR") != null ? 
        System.getenv("TMP_DIR") :
        "/tmp";
	
	private boolean browserMaximized;

    public TestRunnerSelenium(String serverHost, int serverPort,
            String browserStartCommand, String browserURL) {
		
		super(serverHost, serverPort, browserStartCommand, browserURL);
	}

	@Override
	public void start() {
		super.start();		
		// A fresh session is treated as unmaximized, so the first test asking for maximization
		// triggers a resize.
		browserMaximized = false;
        int timeout = TestRunner.getConfiguration().getSeleniumTimeout();
        // Configuration gives seconds but Selenium takes milliseconds as a string: 30 becomes
        // "30000".
        setTimeout(Integer.toString(timeout * 1000));
	}

	@Override
	public void captureScreenshot(String filename) {       
	    // give a time for X to repaint screen
		Utils.sleep(3000);
		super.captureScreenshot(filename);
	}
	
	/** Captures a final screenshot of the browser and one of its error console.
	 */
	public void grab() {
		captureScreenshot(tmpDir + "/browser-final.png");
        try {
            // waitFor blocks until the console script exits, capped at 60 seconds by timeout, so
            // the second screenshot follows it.
            Runtime.getRuntime().exec("timeout 60 showFirefoxBrowserConsole.sh").waitFor();
        } catch (Exception e) {
            log.error("Hit exception while trying to take screen shot",e);
        }	   
		captureScreenshot(tmpDir + "/error-console.png");
	}
	
	public boolean getBrowserMaximized() {
	    return browserMaximized;
	}
	
	public void setBrowserMaximized(boolean maximized) {
	   browserMaximized = maximized;
	}
	
}
