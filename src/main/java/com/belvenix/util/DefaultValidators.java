package com.belvenix.util;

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
            if (name.startsWith(root + ".")) return true;
        }
        return false;
    }
}
