package com.belvenix.datasource;

/**
 * How text criteria match a field's value, as a request's <code>textMatchStyle</code> names it:
 * "exact", "exactCase", "substring" or "startsWith". <code>toString()</code> gives that name.
 */
public enum TextMatchStyle {
    EXACT("exact"),
    EXACT_CASE("exactCase"),
    SUBSTRING("substring"),
    STARTS_WITH("startsWith");

    private final String value;

    TextMatchStyle(String value) {
        this.value = value;
    }

    /**
     * This gives the request's name, not the constant's. Parse with findValueOf, since
     * valueOf("exact") throws.
     */
    public String toString() {
        return value;
    }

    /** The style with this name, or null for null or an unknown name. */
    public static TextMatchStyle findValueOf(String value) {
        for (TextMatchStyle style : values()) {
            // The match is case-sensitive: "Exact" finds nothing.
            if (style.value.equals(value)) return style;
        }
        return null;
    }
}
