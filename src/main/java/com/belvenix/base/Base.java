package com.belvenix.base;

/**
 * Base class of the framework's classes: gives them the global settings as <code>config</code>.
 */
public class Base {

    /**
     * Replaced by Config.initGlobalConfig, so it follows each reload.
     */
    public static Config config = Config.getGlobal();
}
