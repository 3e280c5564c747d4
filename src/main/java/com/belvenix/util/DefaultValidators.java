package com.belvenix.util;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Validation helpers, and the server data context (SDC) that "when" criteria are evaluated
 * against. SDC paths are dotted names under one of the context roots <code>auth</code> (the
 * user), <code>request</code> (the current request) and <code>session</code> (the HTTP
 * session), such as "auth.userId"; criteria leave them as they are rather than reading them as
 * subquery shortcuts.
 */
public class DefaultValidators {

    private static final String[] SDC_ROOTS = { "auth", "request", "session" };

    /** True when name is a path in the server data context: one of the SDC roots and a dot. */
    public static boolean isSDCPrefix(String name) {
        if (name == null) return false;
        for (String root : SDC_ROOTS) {
            // The dot is required, so "auth.userId" matches but a bare "auth" or a field such as
            // "authorName" does not.
            if (name.startsWith(root + ".")) return true;
        }
        return false;
    }

    /**
     * Adds the server data context of the request to a record that "when" criteria are matched
     * against: "auth" (userId, userRoles, authenticated), "request" (dataSource, operationType,
     * operationId, criteria, values, oldValues) and "session" (the HTTP session's attributes).
     * Criteria reach them by dotted field names such as "auth.userId".
     */
    public static void injectRequestContext(Map record, DSRequest dsRequest) {
        Map<String, Object> auth = new HashMap<String, Object>();
        Map<String, Object> request = new HashMap<String, Object>();
        Map<String, Object> session = new HashMap<String, Object>();
        // One failing getter ends the whole block, so every entry after it stays unset too: if
        // getUserRoles throws, "authenticated" and all request and session entries are missing.
        try {
            auth.put("userId", dsRequest.getUserId());
            auth.put("userRoles", dsRequest.getUserRoles());
            auth.put("authenticated", dsRequest.getAuthenticated());
            request.put("dataSource", dsRequest.getDataSourceName());
            request.put("operationType", dsRequest.getOperationType());
            request.put("operationId", dsRequest.getOperationId());
            request.put("criteria", dsRequest.getCriteria());
            request.put("values", dsRequest.getValues());
            request.put("oldValues", dsRequest.getOldValues());
            HttpServletRequest servletRequest = dsRequest.getHttpServletRequest();
            // getSession(false) means evaluating criteria never creates a session; without one,
            // "session" stays an empty map.
            HttpSession httpSession = servletRequest == null ? null : servletRequest.getSession(false);
            if (httpSession != null) {
                for (java.util.Enumeration<String> e = httpSession.getAttributeNames(); e.hasMoreElements();) {
                    String name = e.nextElement();
                    session.put(name, httpSession.getAttribute(name));
                }
            }
        } catch (Exception e) {
            // a context part that cannot be read stays empty
        }
        // The three maps are always put, even after a failure, and they replace any fields of
        // these names already in the record.
        record.put("auth", auth);
        record.put("request", request);
        record.put("session", session);
    }

    /**
     * A copy of the criteria in which every valuePath naming a server data context path (see
     * {@link #isSDCPrefix}) is replaced by the value found at that path in the record.
     */
    public static Map resolveSDC(Map criteria, Map record, DSRequest dsRequest, DataSource dataSource) {
        if (criteria == null) return null;
        // This is a shallow copy, so the caller's criteria stay unchanged. Nested criteria are
        // copied by the recursion below, while other values are shared.
        Map copy = new LinkedHashMap(criteria);
        Object sub = copy.get("criteria");
        if (sub instanceof Collection) {
            List resolved = new ArrayList();
            // Entries that are not Maps are kept as they are.
            for (Object c : (Collection) sub) resolved.add(c instanceof Map ? resolveSDC((Map) c, record, dsRequest, dataSource) : c);
            copy.put("criteria", resolved);
        }
        Object valuePath = copy.get("valuePath");
        if (valuePath instanceof String && isSDCPrefix((String) valuePath)) {
            // A missing step, or one that passes through a value that is not a Map, gives null.
            // Dropping valuePath makes the criterion compare against this literal value.
            copy.put("value", pathValue(record, (String) valuePath));
            copy.remove("valuePath");
        }
        return copy;
    }

    private static Object pathValue(Map record, String path) {
        Object current = record;
        // The split is on a literal dot: "auth.userId" reads record.get("auth"), then
        // get("userId") on that map.
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) return null;
            current = ((Map) current).get(part);
        }
        return current;
    }
}
