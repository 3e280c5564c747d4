package com.belvenix.datasource;

import java.util.HashMap;
import java.util.Map;

/**
 * A record held as a Map that is treated like a bean: its relation fields are resolved as for
 * bean records.
 */
public class ISCMapBean extends HashMap<String, Object> {

    public ISCMapBean() {
    }

    public ISCMapBean(Map<String, Object> values) {
        // Copies the given entries; later changes to the source map are not seen.
        super(values);
    }
}
