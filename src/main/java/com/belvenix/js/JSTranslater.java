package com.belvenix.js;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.belvenix.util.DataTools;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;

/**
 * Turns Java values into JavaScript or JSON text and parses such text back.
 * <p>
 * Written: null, strings and characters, numbers, booleans, dates, calendars and java.time
 * values (LocalDate as a logical date, LocalTime as a logical time), enums (their name), Maps
 * (as objects, keys as strings), Collections and arrays (as arrays), objects that implement
 * {@link IToJSON} (they write themselves; {@link JSONFilter} applies its bean filter), and any
 * other object as a bean: an object of its readable properties (an object without any is
 * written as the string of its toString()). A logical date (ISCDate, java.sql.Date) is written as
 * the string "yyyy-MM-dd" and a logical time (ISCTime, java.sql.Time) as "HH:mm:ss", in the
 * server's time zone, the forms in which criteria for such fields come back. In JavaScript mode
 * (the default) any other date is written as <code>new Date(millis)</code>; in strict JSON mode ({@link #strictJSONMode()}) as the UTC
 * string <code>"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"</code>, and NaN/Infinity, which JSON lacks, as null.
 * A container that contains itself cannot be written ({@link UnconvertableException}).
 * <p>
 * Parsed by {@link #fromJS(String)}: JSON, and the JavaScript literal forms written by hand or
 * by this class: unquoted and single-quoted keys, single-quoted strings, comments, trailing
 * commas, <code>undefined</code>, NaN, Infinity and <code>new Date(millis)</code> or
 * <code>new Date("ISO date")</code>. Objects become LinkedHashMaps, arrays ArrayLists, whole
 * numbers Integer (or Long, or BigInteger when larger), other numbers Double.
 * <p>
 * A translater's settings are its own; {@link #get()}/{@link #instance()} give a new one with the
 * default settings, so callers may change them. Conversions keep no state in the translater, so
 * one translater may be used by several threads.
 */
public class JSTranslater {

    /** Containers whose one-line form is at most this long stay on one line when collapsing. */
    private static final int SMALL_CONTAINER_LENGTH = 80;
    private static final String INDENT = "    ";

    private boolean prettyPrinting = false;
    private boolean collapseSmallContainers = false;
    private boolean omitNullMapValues = false;
    private boolean strictJSON = false;
    /**
     * Recorded for callers that switch it off; this translater writes identifiers and values
     * unchanged either way, as no obfuscated client runtime is part of this project.
     */
    private boolean obfuscation = true;

    /** The conversion under way on this thread, so that an IToJSON writing back through the
     *  same translater continues its indentation and its check for containers within themselves. */
    private final ThreadLocal<Context> current = new ThreadLocal<>();

    public JSTranslater() {
    }

    /** A new translater with the default settings. */
    public static JSTranslater get() {
        return new JSTranslater();
    }

    /** A new translater with the default settings. */
    public static JSTranslater instance() {
        return new JSTranslater();
    }

    /** A new translater in strict JSON mode. */
    public static JSTranslater strict() {
        return new JSTranslater().strictJSONMode();
    }

    /** Line breaks and indentation of four spaces per level. */
    public JSTranslater enablePrettyPrinting(boolean prettyPrinting) {
        this.prettyPrinting = prettyPrinting;
        return this;
    }

    /** When pretty printing, an object or array holding only simple values stays on one line
     *  while that line is at most 80 characters. */
    public JSTranslater collapseSmallContainers(boolean collapseSmallContainers) {
        this.collapseSmallContainers = collapseSmallContainers;
        return this;
    }

    /** Leave out Map entries and bean properties whose value is null. */
    public JSTranslater omitNullMapValues(boolean omitNullMapValues) {
        this.omitNullMapValues = omitNullMapValues;
        return this;
    }

    /** Write JSON only: dates as UTC ISO strings, non-finite numbers as null. */
    public JSTranslater strictJSONMode() {
        this.strictJSON = true;
        return this;
    }

    public void setObfuscation(boolean obfuscation) {
        this.obfuscation = obfuscation;
    }

    boolean isOmitNullMapValues() {
        return omitNullMapValues;
    }

    /** The JavaScript (or, in strict mode, JSON) text of value. */
    public String toJS(Object value) throws UnconvertableException {
        StringWriter out = new StringWriter();
        try {
            toJS(value, out);
        } catch (IOException e) {
            throw new UnconvertableException("Unexpected error writing to a string", e);
        }
        return out.toString();
    }

    /** Writes the JavaScript (or, in strict mode, JSON) text of value to out. */
    public void toJS(Object value, Writer out) throws UnconvertableException, IOException {
        Context outer = current.get();
        if (outer != null) {
            write(value, out, outer);
            return;
        }
        Context context = new Context();
        current.set(context);
        try {
            write(value, out, context);
        } finally {
            current.remove();
        }
    }

    private static class Context {
        int depth;
        final Map<Object, Boolean> path = new IdentityHashMap<>();
    }

    /** Values written as one token: strings, numbers, booleans, characters, dates, enums. */
    static boolean isSimple(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || asDate(value) != null || value instanceof Enum;
    }

    /** A Date, Calendar or java.time date/time value as a Date (java.sql's for the logical ones); else null. */
    static Date asDate(Object value) {
        if (value instanceof Date) return (Date) value;
        if (value instanceof Calendar) return ((Calendar) value).getTime();
        if (value instanceof LocalDate) return java.sql.Date.valueOf((LocalDate) value);
        if (value instanceof LocalTime) return java.sql.Time.valueOf((LocalTime) value);
        if (value instanceof LocalDateTime) return java.sql.Timestamp.valueOf((LocalDateTime) value);
        if (value instanceof TemporalAccessor && ((TemporalAccessor) value).isSupported(ChronoField.INSTANT_SECONDS)) {
            return Date.from(Instant.from((TemporalAccessor) value));
        }
        return null;
    }

    private void write(Object value, Writer out, Context ctx) throws UnconvertableException, IOException {
        if (value == null) {
            out.write("null");
        } else if (value instanceof IToJSON) {
            enter(value, ctx);
            ((IToJSON) value).toJSON(out, this);
            ctx.path.remove(value);
        } else if (value instanceof String || value instanceof Character) {
            writeString(value.toString(), out);
        } else if (value instanceof Enum) {
            writeString(((Enum) value).name(), out);
        } else if (value instanceof Boolean) {
            out.write(value.toString());
        } else if (value instanceof Number) {
            writeNumber((Number) value, out);
        } else if (asDate(value) != null) {
            writeDate(asDate(value), out);
        } else if (value instanceof Map) {
            writeObject(value, (Map) value, out, ctx);
        } else if (value instanceof Collection) {
            writeArray(value, new ArrayList((Collection) value), out, ctx);
        } else if (value.getClass().isArray()) {
            writeArray(value, DataTools.arrayToList(value), out, ctx);
        } else {
            Map properties = beanProperties(value);
            if (properties == null) writeString(value.toString(), out);
            else writeObject(value, properties, out, ctx);
        }
    }

    private void enter(Object container, Context ctx) throws UnconvertableException {
        if (ctx.path.put(container, Boolean.TRUE) != null) {
            throw new UnconvertableException("Can't convert a " + container.getClass().getName() +
                    " that contains itself");
        }
    }

    private void writeObject(Object container, Map map, Writer out, Context ctx)
            throws UnconvertableException, IOException {
        List<Map.Entry> entries = new ArrayList<>();
        for (Object e : map.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            if (!(omitNullMapValues && entry.getValue() == null)) entries.add(entry);
        }
        enter(container, ctx);
        if (entries.isEmpty()) {
            out.write("{}");
        } else if (writeCollapsed(map, entries.stream().map(Map.Entry::getValue).toList(), out)) {
            // written on one line
        } else {
            out.write("{");
            ctx.depth++;
            boolean first = true;
            for (Map.Entry entry : entries) {
                if (!first) out.write(",");
                first = false;
                newline(out, ctx);
                writeString(String.valueOf(entry.getKey()), out);
                out.write(":");
                write(entry.getValue(), out, ctx);
            }
            ctx.depth--;
            newline(out, ctx);
            out.write("}");
        }
        ctx.path.remove(container);
    }

    private void writeArray(Object container, List list, Writer out, Context ctx)
            throws UnconvertableException, IOException {
        enter(container, ctx);
        if (list.isEmpty()) {
            out.write("[]");
        } else if (writeCollapsed(list, list, out)) {
            // written on one line
        } else {
            out.write("[");
            ctx.depth++;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.write(",");
                newline(out, ctx);
                write(list.get(i), out, ctx);
            }
            ctx.depth--;
            newline(out, ctx);
            out.write("]");
        }
        ctx.path.remove(container);
    }

    /** When pretty printing with collapseSmallContainers, writes shown (a Map or List of the
     *  given members) on one line if its members are simple and it is short enough; returns
     *  whether it did. */
    private boolean writeCollapsed(Object shown, Collection members, Writer out)
            throws UnconvertableException, IOException {
        if (!prettyPrinting || !collapseSmallContainers) return false;
        for (Object member : members) {
            if (member != null && !isSimple(member)) return false;
        }
        JSTranslater oneLine = new JSTranslater().omitNullMapValues(omitNullMapValues);
        oneLine.strictJSON = strictJSON;
        String line = oneLine.toJS(shown);
        if (line.length() > SMALL_CONTAINER_LENGTH) return false;
        out.write(line);
        return true;
    }

    private void newline(Writer out, Context ctx) throws IOException {
        if (!prettyPrinting) return;
        out.write("\n");
        for (int i = 0; i < ctx.depth; i++) out.write(INDENT);
    }

    private void writeNumber(Number number, Writer out) throws IOException {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                out.write(strictJSON ? "null" : Double.isNaN(d) ? "NaN" : d > 0 ? "Infinity" : "-Infinity");
            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                out.write(Long.toString((long) d));
            } else {
                out.write(number.toString());
            }
        } else if (number instanceof BigDecimal) {
            out.write(((BigDecimal) number).toPlainString());
        } else {
            out.write(number.toString());
        }
    }

    private void writeDate(Date date, Writer out) throws IOException {
        if (date instanceof ISCDate || date instanceof java.sql.Date) {
            writeString(new SimpleDateFormat("yyyy-MM-dd").format(date), out);
        } else if (date instanceof ISCTime || date instanceof java.sql.Time) {
            writeString(new SimpleDateFormat("HH:mm:ss").format(date), out);
        } else if (strictJSON) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            writeString(iso.format(date), out);
        } else {
            out.write("new Date(" + date.getTime() + ")");
        }
    }

    private static void writeString(String s, Writer out) throws IOException {
        out.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.write("\\\""); break;
                case '\\': out.write("\\\\"); break;
                case '\n': out.write("\\n"); break;
                case '\r': out.write("\\r"); break;
                case '\t': out.write("\\t"); break;
                case '\b': out.write("\\b"); break;
                case '\f': out.write("\\f"); break;
                default:
                    // control characters, and the line separators JavaScript ends a string at
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.write(String.format("\\u%04x", (int) c));
                    } else {
                        out.write(c);
                    }
            }
        }
        out.write('"');
    }

    /** The readable properties of a bean in name order, or null when it has none. */
    private Map beanProperties(Object bean) throws UnconvertableException {
        Map properties = new LinkedHashMap();
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                Method getter = pd.getReadMethod();
                if (getter == null || getter.getParameterCount() > 0) continue;
                if (!getter.canAccess(bean)) getter.setAccessible(true);
                Object value = getter.invoke(bean);
                properties.put(pd.getName(), value);
            }
        } catch (Exception e) {
            throw new UnconvertableException("Can't read the properties of a " +
                    bean.getClass().getName(), e);
        }
        return properties.isEmpty() ? null : properties;
    }

    /**
     * Parses JavaScript/JSON literal text (see the class comment). Null, empty or blank text gives
     * null; text that is not one literal (a trailing semicolon aside) throws.
     */
    public Object fromJS(String text) throws UnconvertableException {
        if (text == null || text.trim().isEmpty()) return null;
        Parser parser = new Parser(text);
        Object value = parser.value();
        parser.skipSpace();
        if (parser.peek() == ';') parser.pos++;
        parser.skipSpace();
        if (parser.pos < text.length()) throw parser.error("Unexpected text after the value");
        return value;
    }

    /**
     * Parses text that must match pattern (a SimpleDateFormat pattern, in the server's time zone)
     * in full: text left over after the pattern, or a field out of its range, throws.
     */
    public static Date parseDate(String pattern, String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null) {
            throw new ParseException("Unparseable date: \"" + text + "\"", position.getErrorIndex());
        }
        if (position.getIndex() != text.length()) {
            throw new ParseException("Unexpected text after the date: \"" + text + "\"", position.getIndex());
        }
        return date;
    }

    /** Recursive descent over one literal. */
    private static class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        UnconvertableException error(String message) {
            return new UnconvertableException(message + " at position " + pos + " of: " +
                    (s.length() > 200 ? s.substring(0, 200) + "..." : s));
        }

        char peek() {
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        void skipSpace() throws UnconvertableException {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (s.startsWith("//", pos)) {
                    while (pos < s.length() && s.charAt(pos) != '\n') pos++;
                } else if (s.startsWith("/*", pos)) {
                    int end = s.indexOf("*/", pos + 2);
                    if (end < 0) throw error("Unclosed comment");
                    pos = end + 2;
                } else {
                    return;
                }
            }
        }

        void expect(char c) throws UnconvertableException {
            skipSpace();
            if (peek() != c) throw error("Expected '" + c + "'");
            pos++;
        }

        Object value() throws UnconvertableException {
            skipSpace();
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"' || c == '\'') return string();
            if (c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9')) return number();
            String word = identifier();
            switch (word) {
                case "null": case "undefined": return null;
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "NaN": return Double.NaN;
                case "Infinity": return Double.POSITIVE_INFINITY;
                case "new": return newDate();
                default: throw error(word.isEmpty() ? "Expected a value" : "Unexpected word '" + word + "'");
            }
        }

        String identifier() {
            int start = pos;
            while (pos < s.length() && (Character.isJavaIdentifierPart(s.charAt(pos)))) pos++;
            return s.substring(start, pos);
        }

        Map object() throws UnconvertableException {
            Map map = new LinkedHashMap();
            pos++;
            skipSpace();
            while (peek() != '}') {
                String key;
                char c = peek();
                if (c == '"' || c == '\'') {
                    key = string();
                } else if (c >= '0' && c <= '9') {
                    key = String.valueOf(number());
                } else {
                    key = identifier();
                    if (key.isEmpty()) throw error("Expected a key");
                }
                expect(':');
                map.put(key, value());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                    skipSpace();
                } else if (peek() != '}') {
                    throw error("Expected ',' or '}'");
                }
            }
            pos++;
            return map;
        }

        List array() throws UnconvertableException {
            List list = new ArrayList();
            pos++;
            skipSpace();
            while (peek() != ']') {
                list.add(value());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                    skipSpace();
                } else if (peek() != ']') {
                    throw error("Expected ',' or ']'");
                }
            }
            pos++;
            return list;
        }

        String string() throws UnconvertableException {
            char quote = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw error("Unclosed string");
                char c = s.charAt(pos++);
                if (c == quote) return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) throw error("Unclosed string");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'v': sb.append('\u000b'); break;
                    case '0': sb.append('\0'); break;
                    case '\n': break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error("Bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException nfe) {
                            throw error("Bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }

        Object number() throws UnconvertableException {
            int start = pos;
            if (peek() == '-' || peek() == '+') pos++;
            if (s.startsWith("Infinity", pos)) {
                pos += 8;
                return s.charAt(start) == '-' ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
            }
            boolean whole = true;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c >= '0' && c <= '9') {
                    pos++;
                } else if (c == '.' || c == 'e' || c == 'E'
                        || ((c == '-' || c == '+') && (s.charAt(pos - 1) == 'e' || s.charAt(pos - 1) == 'E'))) {
                    whole = false;
                    pos++;
                } else {
                    break;
                }
            }
            String text = s.substring(start, pos);
            try {
                if (!whole) return Double.valueOf(text);
                BigInteger big = new BigInteger(text);
                if (big.bitLength() < 32) return big.intValue();
                if (big.bitLength() < 64) return big.longValue();
                return big;
            } catch (NumberFormatException e) {
                pos = start;
                throw error("Bad number '" + text + "'");
            }
        }

        /** After "new": Date(millis) or Date("ISO date"). */
        Date newDate() throws UnconvertableException {
            skipSpace();
            if (!"Date".equals(identifier())) throw error("Only 'new Date(...)' is understood");
            expect('(');
            Object arg = value();
            expect(')');
            if (arg instanceof Number) return new Date(((Number) arg).longValue());
            if (arg instanceof String) {
                String text = (String) arg;
                String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
                for (String pattern : patterns) {
                    try {
                        return parseDate(pattern, text);
                    } catch (ParseException ignored) {
                        // try the next form
                    }
                }
            }
            throw error("Can't make a Date of " + arg);
        }
    }
}
