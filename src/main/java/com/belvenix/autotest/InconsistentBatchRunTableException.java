package com.belvenix.autotest;

/**
 * Thrown when the batch-run records contradict what a run expects of them, for example when
 * there is not exactly one record for a batch start time.
 */
public class InconsistentBatchRunTableException extends Exception {

    /**
     * Checked exception, so each caller must catch or declare it.
     */
    public InconsistentBatchRunTableException(String message) {
        super(message);
    }
}
