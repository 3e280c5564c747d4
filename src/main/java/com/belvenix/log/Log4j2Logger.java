package com.belvenix.log;

import org.apache.logging.log4j.core.LoggerContext;

/**
 * Holds the Log4j 2 context that the framework's loggers write to, when the application set one
 * up from its own configuration file.
 */
public class Log4j2Logger {

    /**
     * Volatile so a context set on one thread is seen by others; null until set.
     */
    private static volatile LoggerContext loggerContext;

    public static void setLoggerContext(LoggerContext context) {
        loggerContext = context;
    }

    public static LoggerContext getLoggerContext() {
        return loggerContext;
    }
}
