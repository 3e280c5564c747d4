package com.belvenix.datasource;

/** A named type that can build a value of itself from loose data (a map, XML records). */
public interface IType {

    String getName();

    /**
     * Builds a value of this type from the data; may throw.
     */
    Object create(Object data, ValidationContext context) throws Exception;
}
