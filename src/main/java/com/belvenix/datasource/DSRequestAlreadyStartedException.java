package com.belvenix.datasource;

/** A request was changed after its processing had started. */
public class DSRequestAlreadyStartedException extends RuntimeException {

    public DSRequestAlreadyStartedException(String message) {
        super(message);
    }
}
