/*
 * Sends named messages to Log4j 2 or to SLF4J, choosing the backend on every call from the
 * iscUseSlf4j system property. The Log4j logger is fetched on each call, from the context held by
 * Log4j2Logger when one is set, else from LogManager. The level methods route through isEnabled
 * and log. The force variants print to standard error when the level is off. A per-thread ignore
 * flag is held alongside.
 */
package com.belvenix.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.LoggerFactory;

/**
 * The framework's named logger. Messages go to Log4j 2 (the context set through
 * {@link Log4j2Logger#setLoggerContext}, else Log4j's own), or to SLF4J when the system property
 * <code>iscUseSlf4j</code> is "true".
 */
public class Logger {

    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    /** The category validation failures are logged in. */
    public static Logger validation = new Logger("Validation");

    /**
     * Each thread starts at FALSE, and setting it changes only the calling thread's value.
     */
    private static final ThreadLocal<Boolean> ignoredThread = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Whether logging is switched off for the current thread. */
    public static boolean threadIgnored() {
        return ignoredThread.get();
    }

    public static void setThreadIgnored(boolean ignored) {
        ignoredThread.set(ignored);
    }

    public Logger(Class<?> c) {
        this(c.getName());
    }

    /**
     * Fetched fresh on each call rather than cached, so a context set later through Log4j2Logger
     * also applies to Logger instances created earlier.
     */
    private org.apache.logging.log4j.Logger log4j() {
        LoggerContext context = Log4j2Logger.getLoggerContext();
        return context != null ? context.getLogger(name) : LogManager.getLogger(name);
    }

    private static boolean useSlf4j() {
        // Boolean.getBoolean reads the system property on every call, so it can be switched at
        // runtime; only "true", in any case, selects SLF4J.
        return Boolean.getBoolean("iscUseSlf4j");
    }

    private boolean isEnabled(Level level) {
        if (!useSlf4j()) return log4j().isEnabled(level);
        org.slf4j.Logger s = LoggerFactory.getLogger(name);
        if (level == Level.DEBUG) return s.isDebugEnabled();
        if (level == Level.INFO) return s.isInfoEnabled();
        if (level == Level.WARN) return s.isWarnEnabled();
        // Any level not matched above, such as ERROR, falls through to the error check.
        return s.isErrorEnabled();
    }

    private void log(Level level, Object message, Throwable t) {
        // A Throwable passed as the message also becomes the logged throwable, so its stack trace
        // is kept; String.valueOf turns a null message into "null".
        if (message instanceof Throwable && t == null) t = (Throwable) message;
        String text = String.valueOf(message);
        if (!useSlf4j()) {
            log4j().log(level, text, t);
            return;
        }
        org.slf4j.Logger s = LoggerFactory.getLogger(name);
        if (level == Level.DEBUG) s.debug(text, t);
        else if (level == Level.INFO) s.info(text, t);
        else if (level == Level.WARN) s.warn(text, t);
        else s.error(text, t);
    }

    // logs even when the level is switched off for this logger
    private void force(Level level, Object message, Throwable t) {
        if (isEnabled(level)) {
            log(level, message, t);
        } else {
            // Prints in a form such as "WARN Validation - text", so the message is not lost when
            // the backend filters it out.
            System.err.println(level + " " + name + " - " + message);
            if (t != null) t.printStackTrace();
        }
    }

    public boolean isDebugEnabled() { return isEnabled(Level.DEBUG); }
    public boolean isInfoEnabled() { return isEnabled(Level.INFO); }

    public void debug(Object message) { log(Level.DEBUG, message, null); }
    public void debug(Object message, Throwable t) { log(Level.DEBUG, message, t); }
    public void info(Object message) { log(Level.INFO, message, null); }
    public void info(Object message, Throwable t) { log(Level.INFO, message, t); }
    public void warn(Object message) { log(Level.WARN, message, null); }
    public void warn(Object message, Throwable t) { log(Level.WARN, message, t); }
    /** A warning with a detail: a Throwable is logged with its trace, anything else after the message. */
    public void warn(Object message, Object detail) {
        if (detail instanceof Throwable) log(Level.WARN, message, (Throwable) detail);
        else log(Level.WARN, message + ": " + detail, null);
    }
    public void warning(Object message) { log(Level.WARN, message, null); }
    public void error(Object message) { log(Level.ERROR, message, null); }
    public void error(Object message, Throwable t) { log(Level.ERROR, message, t); }
    public void forceWarn(Object message) { force(Level.WARN, message, null); }
    public void forceError(Object message, Throwable t) { force(Level.ERROR, message, t); }
}
