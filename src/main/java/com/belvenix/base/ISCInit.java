package com.belvenix.base;

import com.belvenix.log.Logger;

/**
 * Framework start-up: runs once, whichever entry point (servlet container, command-line tool,
 * WebSocket endpoint) comes first.
 */
public class ISCInit {
    private static Logger log = new Logger(ISCInit.class.getName());

    private static boolean initialized = false;

    public static void go(Class<?> caller) {
        go(caller.getName());
    }

    public static synchronized void go(String caller) {
        if (initialized) return;
        Config.getGlobal();
        initialized = true;
        log.info("Framework initialized by " + caller);
    }
}
