package com.belvenix.datasource;

/** Translates a field value on its way out of a DataSource. */
public interface DataTranslator {

    /**
     * Returns the value to hand out in place of the given one.
     */
    Object translate(Object value) throws Exception;
}
