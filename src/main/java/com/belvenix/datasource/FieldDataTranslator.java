package com.belvenix.datasource;

/**
 * A DataTranslator that gets both the raw value as a String and the value after type coercion.
 */
public interface FieldDataTranslator extends DataTranslator {

    Object translate(String rawValue, Object coercedValue) throws Exception;

    default Object translate(Object value) throws Exception {
        // A null value gives a null raw string, not the text "null".
        return translate(value == null ? null : value.toString(), value);
    }
}
