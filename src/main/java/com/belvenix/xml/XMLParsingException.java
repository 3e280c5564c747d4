package com.belvenix.xml;

/**
 * Thrown when XML text is not well-formed or cannot be read as XML.
 */
public class XMLParsingException extends Exception {

    /**
     * The cause keeps the parser's exception, with its line and column.
     */
    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
