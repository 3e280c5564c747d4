package com.belvenix.datasource;

/** The DataSource does not support the requested operation type. */
public class OperationNotSupportedException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it.
     */
    public OperationNotSupportedException(String message) {
        super(message);
    }
}
