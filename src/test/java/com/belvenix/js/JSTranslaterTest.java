/*
 * Tests JSTranslater, which turns maps, lists, beans, dates and self-writing objects into
 * JavaScript or strict JSON text and parses JavaScript literal text back into Java values.
 * Settings such as omitNullMapValues, strict, pretty printing and collapsing are chained before
 * toJS. Bean filters and IToJSON objects take part in writing through the same translater.
 * Failures when writing or parsing surface as UnconvertableException.
 */
package com.belvenix.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Writer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;

class JSTranslaterTest {

    /**
     * Public so its getters can be read as bean properties "name" and "qty". qty is always null,
     * which makes the null-omitting settings visible.
     */
    public static class Item {
        public String getName() { return "bolt"; }
        public Integer getQty() { return null; }
    }

    /**
     * A LinkedHashMap keeps insertion order, so the expected text can list the keys in a fixed
     * order. It covers a number, a list with a quote in a string, a Date, a bean and a null.
     */
    private static Map<String, Object> record() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", 7);
        m.put("tags", List.of("a", "b\"c"));
        m.put("when", new Date(1577934245123L));
        m.put("item", new Item());
        m.put("note", null);
        return m;
    }

    @Test
    void writesNestedValuesAndParsesThemBack() throws Exception {
        JSTranslater js = JSTranslater.instance();
        String text = js.toJS(record());
        // In the default mode a Date is written as a JavaScript constructor call with
        // milliseconds, and the inner quote is escaped.
        assertEquals("{\"id\":7,\"tags\":[\"a\",\"b\\\"c\"],\"when\":new Date(1577934245123),"
                + "\"item\":{\"name\":\"bolt\",\"qty\":null},\"note\":null}", text);

        Map back = (Map) js.fromJS(text);
        assertEquals(List.of("a", "b\"c"), back.get("tags"));
        assertEquals(new Date(1577934245123L), back.get("when"));
        // With nulls omitted, the bean's null qty disappears and only name survives the round
        // trip.
        assertEquals(Map.of("name", "bolt"), js.omitNullMapValues(true).fromJS(js.toJS(new Item())));

        // logical dates and times (DataSource makes them for date/time fields) as the text criteria use
        Date day = JSTranslater.parseDate("yyyy-MM-dd HH:mm", "2020-01-02 03:04");
        // ISCDate writes only the date part, ISCTime only the time part, and LocalDate its date
        // text.
        assertEquals("[\"2020-01-02\",\"03:04:00\",\"2023-05-01\"]",
                js.toJS(List.of(new ISCDate(day.getTime()), new ISCTime(day.getTime()), java.time.LocalDate.of(2023, 5, 1))));

        // strict JSON (JMS, SQL JSON fields): dates as UTC text, nulls left out when asked
        assertEquals("{\"id\":7,\"tags\":[\"a\",\"b\\\"c\"],\"when\":\"2020-01-02T03:04:05.123Z\","
                + "\"item\":{\"name\":\"bolt\"},\"x\":null}",
                JSTranslater.strict().omitNullMapValues(true).toJS(withX(record())));
    }

    /**
     * Adds a NaN value so the strict output can show how it is written.
     */
    private static Map<String, Object> withX(Map<String, Object> m) {
        m.put("x", Double.NaN);
        return m;
    }

    @Test
    void prettyPrintsAndCollapsesSmallContainers() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("a", List.of(1, 2));
        m.put("b", Map.of("c", List.of()));
        // With pretty printing each level is indented by four spaces. The lists [1,2] and [] stay
        // on one line, while the map holding "c" is spread over lines.
        assertEquals("{\n    \"a\":[1,2],\n    \"b\":{\n        \"c\":[]\n    }\n}",
                JSTranslater.instance().enablePrettyPrinting(true).collapseSmallContainers(true).toJS(m));
    }

    @Test
    void parsesJavaScriptLiteralsAndRejectsBadText() throws Exception {
        JSTranslater js = JSTranslater.instance();
        // The input uses JavaScript forms that strict JSON rejects: unquoted keys, single quotes,
        // a // comment, a trailing comma, undefined, new Date(...) and a final semicolon.
        Map m = (Map) js.fromJS("{a: 'x', // note\n b: [1, 2.5, 3000000000, true, undefined,], c: new Date(\"2020-01-02\")};");
        assertEquals("x", m.get("a"));
        // 3000000000 does not fit in an int, so it parses as a Long, and undefined becomes null.
        // Arrays.asList is used because List.of rejects a null element.
        assertEquals(java.util.Arrays.asList(1, 2.5, 3000000000L, true, null), m.get("b"));
        assertEquals(JSTranslater.parseDate("yyyy-MM-dd", "2020-01-02"), m.get("c"));
        // Text that is only whitespace parses to null instead of failing.
        assertNull(js.fromJS("  "));
        // An unclosed object fails, and so does text left over after a complete value.
        assertThrows(UnconvertableException.class, () -> js.fromJS("{a:1"));
        assertThrows(UnconvertableException.class, () -> js.fromJS("{a:1} x"));
    }

    @Test
    void unconvertibleValuesThrow() {
        Map<String, Object> self = new LinkedHashMap<>();
        self.put("me", List.of(self));
        // The map contains itself through the list, so it cannot be written and raises
        // UnconvertableException.
        assertThrows(UnconvertableException.class, () -> JSTranslater.instance().toJS(self));
        Object failing = new Object() { public String getX() { throw new IllegalStateException(); } };
        // An exception from a getter is reported as UnconvertableException.
        assertThrows(UnconvertableException.class, () -> JSTranslater.instance().toJS(failing));
    }

    @Test
    void selfWritingObjectsAndBeanFilters() throws Exception {
        List<Boolean> nullFlags = new ArrayList<>();
        // Only the three-argument filter is expected to be called. The other two throw, so the
        // test fails if the translater uses them.
        IBeanFilter onlyName = new IContextBeanFilterWithNullControl() {
            public Map filter(Object bean) { throw new UnsupportedOperationException(); }
            public Map filter(Object bean, Object ctx) { throw new UnsupportedOperationException(); }
            public Map filter(Object bean, Object ctx, boolean omitNulls) {
                nullFlags.add(omitNulls);
                return Map.of("name", ((Item) bean).getName());
            }
        };
        // The IToJSON writes itself into the given Writer through the given translater. JSONFilter
        // applies onlyName to the beans in its list and writes the plain string unchanged.
        IToJSON screen = (Writer out, JSTranslater t) -> t.toJS(
                Map.of("data", new JSONFilter(List.of(new Item(), "plain"), onlyName)), out);
        assertEquals("{\"data\":[{\"name\":\"bolt\"},\"plain\"]}",
                JSTranslater.instance().omitNullMapValues(true).toJS(screen));
        // The filter ran once, for the Item only, and received the translater's omit-nulls setting
        // of true.
        assertEquals(List.of(true), nullFlags);

        // A checked exception thrown inside a filter is also reported as UnconvertableException.
        IBeanFilter failing = bean -> { throw new Exception("no"); };
        assertThrows(UnconvertableException.class,
                () -> JSTranslater.instance().toJS(new JSONFilter(new Item(), failing)));
    }

    @Test
    void parseDateNeedsTheWholeText() throws Exception {
        // SQLWhereClause falls back to the pattern with milliseconds only when this throws
        assertThrows(ParseException.class,
                () -> JSTranslater.parseDate("yyyy-MM-dd'T'HH:mm:ss", "2020-01-02T03:04:05.123"));
        // Taking the time modulo 1000 leaves the milliseconds, which are 123 when the pattern
        // covers them.
        assertEquals(123, JSTranslater.parseDate("yyyy-MM-dd'T'HH:mm:ss.SSS", "2020-01-02T03:04:05.123")
                .getTime() % 1000);
        // Month 13 and day 40 are rejected instead of rolled over into a later date.
        assertThrows(ParseException.class, () -> JSTranslater.parseDate("yyyy-MM-dd", "2020-13-40"));
    }
}
