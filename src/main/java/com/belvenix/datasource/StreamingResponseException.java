package com.belvenix.datasource;

/** A DataSource cannot stream the response of this request. */
public class StreamingResponseException extends Exception {

    /**
     * Checked exception; the message is the only detail it carries.
     */
    public StreamingResponseException(String message) {
        super(message);
    }
}
