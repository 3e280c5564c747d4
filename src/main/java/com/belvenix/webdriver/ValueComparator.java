package com.belvenix.webdriver;

import java.util.List;

/**
 * How a verify-value call compares the expected value of a test step with the value read from
 * the page: by pattern (exact, glob or regex) or within a numeric tolerance. Each comparison
 * reports a mismatch through {@link #printErr(String)}.
 */
interface ValueComparator {

    void printErr(String message);

    /**
     * Java picks an overload by the static types of the arguments, so callers holding plain
     * Objects reach this form rather than the typed ones below.
     */
    boolean compare(Object expected, Object value);

    boolean compare(Long expected, String value);

    boolean compare(Long expected, Integer value);

    boolean compare(Long expected, Double value);

    boolean compare(String expected, Integer value);

    boolean compare(String expected, Long value);

    boolean compare(String expected, Double value);

    boolean compare(String expected, Boolean value);

    boolean compare(String expected, List value);

    boolean compare(String expected, String value);
}
