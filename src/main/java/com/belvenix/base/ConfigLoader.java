package com.belvenix.base;

/**
 * Names of the settings files that the framework reads.
 */
public class ConfigLoader {

    /** The server's settings, read from the classpath. */
    public static final String server = "server.properties";
}
