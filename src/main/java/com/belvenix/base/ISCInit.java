package com.belvenix.base;

import com.belvenix.log.Logger;

/**
 * Framework start-up: runs once, whichever entry point (servlet container, command-line tool,
 * WebSocket endpoint) comes first.
 */
public class ISCInit {
    private static Logger log = new Logger(ISCInit.class.getName());

    private static boolean initialized = false;

    /**
     * Only the caller's class name is used, for the log line.
     */
    public static void go(Class<?> caller) {
        go(caller.getName());
    }

    public static synchronized void go(String caller) {
        // Later calls return here without work. The flag is set only after the settings step, so
        // if that step throws, the next call runs it again.
        if (initialized) return;
        Config config = Config.getGlobal();
        // webRoot auto-detection: once the container's root is known, the setting holds the path
        String webRoot = config.getPath("webRoot");
        if (webRoot != null) config.put("webRoot", webRoot);
        initialized = true;
        log.info("Framework initialized by " + caller);
    }
}
