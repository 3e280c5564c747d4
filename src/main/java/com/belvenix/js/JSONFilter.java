package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wraps data (a bean, a Map, or a Collection of them) with the {@link IBeanFilter} that turns
 * each record into the Map to send. DataSource unwraps it and applies the filter itself;
 * {@link JSTranslater} writes it as the filtered record, or the list of filtered records when the
 * data is a Collection. Null and simple values (strings, numbers, dates ...) are not filtered.
 */
public class JSONFilter implements IToJSON {

    private final Object obj;
    private final IBeanFilter beanFilter;

    public JSONFilter(Object obj, IBeanFilter beanFilter) {
        this.obj = obj;
        this.beanFilter = beanFilter;
    }

    public Object getObj() {
        return obj;
    }

    public IBeanFilter getBeanFilter() {
        return beanFilter;
    }

    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
        // Without a filter, obj is written as it stands.
        if (beanFilter == null) {
            jsTrans.toJS(obj, out);
        } else if (obj instanceof Collection) {
            List records = new ArrayList();
            // Each element is filtered into a new list; obj is not modified.
            for (Object item : (Collection) obj) records.add(filter(item, jsTrans));
            jsTrans.toJS(records, out);
        } else {
            jsTrans.toJS(filter(obj, jsTrans), out);
        }
    }

    private Object filter(Object item, JSTranslater jsTrans) throws UnconvertableException {
        // Null and simple values pass through unfiltered, so item is non-null below.
        if (item == null || JSTranslater.isSimple(item)) return item;
        try {
            // Most specific interface first, as each extends the next; context is always null.
            if (beanFilter instanceof IContextBeanFilterWithNullControl) {
                return ((IContextBeanFilterWithNullControl) beanFilter)
                        .filter(item, null, jsTrans.isOmitNullMapValues());
            }
            if (beanFilter instanceof IContextBeanFilter) {
                return ((IContextBeanFilter) beanFilter).filter(item, null);
            }
            return beanFilter.filter(item);
        } catch (Exception e) {
            throw new UnconvertableException("Bean filter " + beanFilter + " failed on " +
                    item.getClass().getName(), e);
        }
    }
}
