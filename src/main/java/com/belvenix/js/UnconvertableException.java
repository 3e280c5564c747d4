package com.belvenix.js;

/**
 * Thrown when a value cannot be turned into JavaScript/JSON text (a container that contains
 * itself, a bean property whose getter fails, a bean filter that fails), or when text given to
 * {@link JSTranslater#fromJS(String)} is not a JavaScript/JSON literal.
 */
public class UnconvertableException extends Exception {

    public UnconvertableException(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying failure, e.g. the exception from a bean filter or getter.
     */
    public UnconvertableException(String message, Throwable cause) {
        super(message, cause);
    }
}
