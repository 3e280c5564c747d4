package com.belvenix.js;

import java.util.Map;

/**
 * A bean filter that is also given the context of the conversion; DataSource passes its
 * validation context, and {@link JSTranslater} passes null when it writes a {@link JSONFilter}.
 */
public interface IContextBeanFilter extends IBeanFilter {

    /**
     * JSONFilter calls this in place of filter(bean), with a null context.
     */
    Map filter(Object bean, Object context) throws Exception;
}
