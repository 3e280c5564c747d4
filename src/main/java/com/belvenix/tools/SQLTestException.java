package com.belvenix.tools;

/**
 * A database test (AdminConsole.testDB) that failed: what failed, in words, and the exception
 * the driver threw.
 */
public class SQLTestException extends Exception {

    /**
     * error holds the same text passed to super, so getMessage() returns it too.
     */
    public String error;
    public Exception originalException;

    public SQLTestException(String error, Exception originalException) {
        super(error, originalException);
        this.error = error;
        this.originalException = originalException;
    }
}
