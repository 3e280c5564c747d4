package com.belvenix.js;

import java.util.Map;

/**
 * Turns a bean (or a record already taken from one) into the Map of values that is sent on,
 * e.g. leaving out properties. Paired with the data in a {@link JSONFilter}.
 */
public interface IBeanFilter {

    /**
     * JSONFilter wraps an exception thrown here in an UnconvertableException.
     */
    Map filter(Object bean) throws Exception;
}
