/*
 * Keeps the "orders" records in a static list shared by every instance and test, with ids from a
 * static counter starting at 1. fetch filters and sorts copies, so neither step touches the stored
 * maps. update and remove find a record by comparing orderId as text, so a Long id matches an
 * Integer or String id sent in the request.
 */
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The serverObject of the test DataSource "orders": records kept in memory. Fetch applies the
 * request's criteria (as AdvancedCriteria, by its textMatchStyle) and its sort comparator.
 */
public class OrderStore {

    static final List<Map> records = new ArrayList<Map>();
    static long nextId = 1;

    public DSResponse fetch(DSRequest req) throws Exception {
        List<Map> copy = new ArrayList<Map>();
        for (Map r : records) copy.add(new LinkedHashMap(r));
        List<Map> matching = req.getAdvancedCriteria().filter(copy);
        matching.sort(req.getComparator());
        return new DSResponse(matching);
    }

    public DSResponse add(DSRequest req) {
        Map record = new LinkedHashMap(req.getValues());
        // The post-increment gives the first record id 1, the next 2.
        record.put("orderId", nextId++);
        records.add(record);
        return new DSResponse(record);
    }

    public DSResponse update(DSRequest req) {
        Object id = req.getValues().get("orderId");
        for (Map r : records) {
            if (id != null && id.toString().equals(r.get("orderId").toString())) {
                // Merges the request values into the stored map; fields not sent keep their
                // values.
                r.putAll(req.getValues());
                return new DSResponse(new LinkedHashMap(r));
            }
        }
        // An unknown or missing id gives an empty list response rather than a record.
        return new DSResponse(new ArrayList());
    }

    public DSResponse remove(DSRequest req) {
        Object id = req.getCriteria().get("orderId");
        for (Iterator<Map> i = records.iterator(); i.hasNext();) {
            Map r = i.next();
            if (id != null && id.toString().equals(r.get("orderId").toString())) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                i.remove();
                return new DSResponse(r);
            }
        }
        return new DSResponse(new ArrayList());
    }
}
