package com.belvenix.util;

/**
 * One error for a field or record in an {@link ErrorReport}: its text and how serious it is.
 */
public class ErrorMessage {

    public enum Severity { INFO, WARN, ERROR }

    private final Severity severity;
    private final String errorString;

    /** An error of severity ERROR. */
    public ErrorMessage(String errorString) {
        this(Severity.ERROR, errorString);
    }

    public ErrorMessage(Severity severity, String errorString) {
        this.severity = severity;
        this.errorString = errorString;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * Only the text is returned, so a list of messages prints as plain strings without their
     * severities.
     */
    public String toString() {
        return errorString;
    }
}
