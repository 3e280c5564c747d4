/*
 * Keeps one shared Selenium RC server for the process. getInstance hands out the singleton,
 * startSeleniumServer builds and boots a server from global config and environment settings,
 * getSeleniumPort tells clients where to connect, and stopSeleniumServer shuts it down and drops
 * the reference. When selenium.server.start is false, start does nothing and the port comes
 * straight from config.
 */
package com.belvenix.autotest;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.File;

import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumServer;

public class SeleniumServerHelper {
    private static Logger log = new Logger(SeleniumServerHelper.class.getName());
    /**
     * TMP_DIR, or /tmp when unset, is the directory that gets the selenium.log file.
     */
    private static String tmpDir  = (System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp");
    private static SeleniumServerHelper INSTANCE;
    /**
     * Read once when the class loads, falling back to 4444; later config changes don't affect it.
     */
    private static int defaultSeleniumServerPort = Config.getGlobal().getInt("selenium.server.port", 4444);
    private SeleniumServer seleniumServer;

    //private constructor to avoid client applications to use constructor
    private SeleniumServerHelper(){}

    /**
     * The instance is created on the first call and reused by every later call.
     */
    public static SeleniumServerHelper getInstance(){
        if(INSTANCE == null){
            INSTANCE = new SeleniumServerHelper();
        }
        return INSTANCE;
    }

    public SeleniumServer getSeleniumServer() {
        return seleniumServer;
    }

    /**
     * Returns 0 while no server exists, including after a failed start or after a stop; with
     * selenium.server.start false, the configured selenium.server.port.
     */
    public int getSeleniumPort() {

        // selenium.server.start false: an RC server already listens on selenium.server.port
        if (!Config.getGlobal().getBoolean("selenium.server.start", true)) {
            return Config.getGlobal().getInt("selenium.server.port", 4444);
        }
        if(seleniumServer == null){
            return 0;
        }
        return seleniumServer.getPort();
    }

    public void startSeleniumServer() {
        // With the flag off, no server object is created, so seleniumServer stays as it was.
        if (!Config.getGlobal().getBoolean("selenium.server.start", true)) return;
        try {
            TestRunnerConfiguration config = TestRunner.getConfiguration();
            File userExtensions = ISCFile.getCanonicalFile(config.getUserExtensionsFile());

            // Get the setting for selenium server port
            int port = defaultSeleniumServerPort;
            // DEV_SELENIUM_SERVER_PORT overrides the configured port; a non-numeric value such as
            // "abc" makes Integer.valueOf throw, and the catch below restores the default.
            String seleniumServerPortString = System.getenv("DEV_SELENIUM_SERVER_PORT");

            try {
                if (seleniumServerPortString != null) {
                    port = Integer.valueOf(seleniumServerPortString);
                    log.info("Selenium server port set to: " + port);
                }
            } catch (Exception e) {
                log.error("Failed to initialize selenium port from env var 'DEV_SELENIUM_SERVER_PORT' with value: " +
                          seleniumServerPortString + " - backing off to default value: " + defaultSeleniumServerPort, e);
                port = defaultSeleniumServerPort;
            }

            RemoteControlConfiguration conf = new RemoteControlConfiguration();
            // A missing extensions file is only logged; the server still boots without it.
            if (userExtensions != null && userExtensions.exists()) {
                conf.setUserExtensions(userExtensions);
            } else {
                log.error("Coudn't find the selenium user extensions configured to be at " + config.getUserExtensionsFile());
            }
            log.info("Selenium server starting on port: " + port);
            conf.setPort(port);
            conf.setLogOutFileName(tmpDir + "/selenium.log");
            // 15 * 60 gives a 900-second timeout.
            conf.setTimeoutInSeconds(15 * 60);

            seleniumServer = new SeleniumServer(false, conf);
            seleniumServer.boot();
            log.info("Selenium server started on port: " + port);
        } catch (Exception e) {
            // "create" means the constructor threw and the field is still null; "start" means it
            // was assigned and boot threw, so the field keeps that instance.
            log.error("Could not " + (seleniumServer == null ? "create" : "start") + " Selenium Server.", e);
        }
    }

    public void stopSeleniumServer() {
        if (seleniumServer != null) {
            try {
                seleniumServer.stop();
                log.info("Selenium server stopped");
                // The reference is cleared only after stop succeeds, so a failed stop leaves it
                // set and a later call tries again.
                seleniumServer = null;
            } catch (Exception e) {
                log.error("Could not stop Selenium Server.", e);
            }
        }
    }
}
