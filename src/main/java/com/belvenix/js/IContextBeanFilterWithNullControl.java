package com.belvenix.js;

import java.util.Map;

/**
 * A context bean filter that is also told whether null values are to be left out of the Map it
 * returns.
 */
public interface IContextBeanFilterWithNullControl extends IContextBeanFilter {

    /**
     * JSONFilter prefers this overload, passing the translater's omitNullMapValues setting.
     */
    Map filter(Object bean, Object context, boolean omitNullMapValues) throws Exception;
}
