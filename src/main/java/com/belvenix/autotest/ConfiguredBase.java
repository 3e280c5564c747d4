package com.belvenix.autotest;

/**
 * Base of the test harness's helpers and DAOs: they read the settings of the current run from
 * one shared <code>config</code>, which <code>TestRunner.setConfiguration</code> installs before
 * anything runs.
 */
public class ConfiguredBase {

    /** The configuration of the current run, shared by every subclass. */
    protected static TestRunnerConfiguration config;

    public static TestRunnerConfiguration getConfiguration() {
        return config;
    }

    public static void setConfiguration(TestRunnerConfiguration configuration) {
        config = configuration;
    }
}
