package com.belvenix.sql;

import com.belvenix.log.Logger;

/**
 * The log of the SQL that the SQL layer runs, under the category <code>com.belvenix.SQL</code>
 * so it can be switched on and off apart from the rest.
 */
public class SQLLogger {

    private static Logger log = new Logger("com.belvenix.SQL");

    /**
     * info() joins its arguments before the logger checks the level, so callers can test this
     * first and skip building large SQL strings.
     */
    public static boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public static boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /** Logs a message and, on the next line, the SQL it is about. */
    public static void info(String message, String sql) {
        log.info(message + ":\n" + sql);
    }

    public static void debug(String message) {
        log.debug(message);
    }
}
