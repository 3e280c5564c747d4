package com.belvenix.autotest;

/**
 * Base of the test harness's helpers and DAOs: they read the settings of the current run from
 * one shared <code>config</code>, which <code>TestRunner.setConfiguration</code> installs before
 * anything runs; a class run on its own (<code>junit/AutoTextTestCase</code> under JUnit) gets
 * <code>TestRunnerDriver</code>'s, whose settings come from the environment.
 */
public class ConfiguredBase {

    /** The configuration of the current run, shared by every subclass. */
    protected static TestRunnerConfiguration config;

    public static TestRunnerConfiguration getConfiguration() {
        // The driver is built only on first use and only if nothing was installed. If initFileRoot
        // throws, config stays null, so the next call tries again.
        if (config == null) {
            try {
                TestRunnerDriver driver = new TestRunnerDriver();
                driver.initFileRoot();
                config = driver;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return config;
    }

    /**
     * Replaces the configuration for every subclass at once. Passing null makes the next
     * getConfiguration build a TestRunnerDriver.
     */
    public static void setConfiguration(TestRunnerConfiguration configuration) {
        config = configuration;
    }
}
