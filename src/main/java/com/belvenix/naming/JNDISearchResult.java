package com.belvenix.naming;

/**
 * One object found by {@link JNDI#searchTreeForClass}: the full JNDI name it is bound under.
 */
public class JNDISearchResult {

    /**
     * The full name uses "/" joins, except after a parent ending in "/" or ":".
     */
    private final String path;

    public JNDISearchResult(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
