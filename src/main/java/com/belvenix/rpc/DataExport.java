package com.belvenix.rpc;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.js.JSTranslater;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Exports records as CSV (exportAs "csv", delimiter exportDelimiter, default ","), JSON
 * ("json") or XML ("xml"), with the fields and titles given, an optional header and footer
 * line, and the line break style (dos, unix, mac; default dos). Without an output stream the
 * rows (keyed by title) become the response's data ("objects").
 */
public class DataExport {

    protected Map settings;
    protected DSRequest dsRequest;

    public DataExport(Map settings, DSRequest dsRequest) {
        this.settings = settings;
        this.dsRequest = dsRequest;
    }

    /** An export with no settings: CSV, or JS with output type {@link #OUTPUT_JS}. */
    public DataExport() {
        this(new java.util.HashMap(), null);
    }

    /** Output type for {@link #exportResultSet(List, Writer)}: the records as a JS array of objects. */
    public static final int OUTPUT_JS = 2;
    protected int outputType;

    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    public static DataExport getDataExport(Map settings, DSRequest dsRequest) {
        return new DataExport(settings, dsRequest);
    }

    private String lineBreak() {
        String style = (String) settings.get("lineBreakStyle");
        if ("unix".equalsIgnoreCase(style)) return "\n";
        if ("mac".equalsIgnoreCase(style)) return "\r";
        return "\r\n";
    }

    /**
     * Writes the records. fieldMap gives the exported fields in order, field name to title; when
     * it is empty, the fields of the first record are used under their own names.
     */
    public void exportResultSet(Iterator records, Map fieldMap, OutputStream out, DSResponse response) throws Exception {
        List<Map> rows = new ArrayList<Map>();
        List<List<Object>> cells = new ArrayList<List<Object>>();
        Map<String, String> titles = new LinkedHashMap<String, String>();
        // Titles go through String.valueOf, so a null title becomes "null". LinkedHashMap keeps
        // the fieldMap's order.
        if (fieldMap != null) for (Object k : fieldMap.keySet()) titles.put(k.toString(), String.valueOf(fieldMap.get(k)));
        while (records.hasNext()) {
            Object next = records.next();
            // Records that are not Maps are dropped without notice.
            if (!(next instanceof Map)) continue;
            Map record = (Map) next;
            // Only the first Map record sets the fields. Extra fields in later records are
            // dropped, and missing ones export as null.
            if (titles.isEmpty()) for (Object k : record.keySet()) titles.put(k.toString(), k.toString());
            Map row = new LinkedHashMap();
            List<Object> rowCells = new ArrayList<Object>();
            for (Map.Entry<String, String> e : titles.entrySet()) {
                // Two fields with the same title share one key here, so the later one wins in row,
                // while the CSV cells keep both.
                row.put(e.getValue(), record.get(e.getKey()));
                rowCells.add(record.get(e.getKey()));
            }
            rows.add(row);
            cells.add(rowCells);
        }
        // Without a stream the rows become the response data, so the response must then be
        // non-null. No settings are read.
        if (out == null) {
            response.setData(rows);
            return;
        }
        String format = settings.get("exportAs") == null ? "csv" : settings.get("exportAs").toString().toLowerCase();
        // The writer is flushed but never closed, so the caller's stream stays open.
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        String nl = lineBreak();
        if (settings.get("exportHeader") != null) w.write(settings.get("exportHeader") + nl);
        if ("csv".equals(format)) {
            String delimiter = settings.get("exportDelimiter") == null ? "," : settings.get("exportDelimiter").toString();
            // Only Boolean.TRUE suppresses the title line; the string "true" does not.
            if (!Boolean.TRUE.equals(settings.get("exportHeaderless"))) {
                w.write(csvLine(new ArrayList<Object>(titles.values()), delimiter) + nl);
            }
            for (List<Object> rowCells : cells) w.write(csvLine(rowCells, delimiter) + nl);
        } else if ("json".equals(format)) {
            // JSON ignores the delimiter and exportHeaderless and writes no line break after the
            // array.
            w.write(JSTranslater.instance().toJS(rows));
        } else if ("xml".equals(format)) {
            w.write("<List>" + nl);
            for (Map row : rows) {
                w.write("<record>");
                for (Object k : row.keySet()) {
                    Object v = row.get(k);
                    // Characters not allowed in the tag become underscores, e.g. "Unit Price"
                    // becomes "Unit_Price".
                    String tag = k.toString().replaceAll("[^A-Za-z0-9_.-]", "_");
                    // A null value gives an empty element rather than an omitted one.
                    w.write("<" + tag + ">" + (v == null ? "" : StringEscapeUtils.escapeXml10(v.toString())) + "</" + tag + ">");
                }
                w.write("</record>" + nl);
            }
            w.write("</List>" + nl);
        } else {
            throw new Exception("Export format '" + format + "' is not supported; use csv, json or xml");
        }
        if (settings.get("exportFooter") != null) w.write(settings.get("exportFooter") + nl);
        w.flush();
    }

    private static String csvLine(List<Object> values, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(delimiter);
            Object v = values.get(i);
            String s = v == null ? "" : v.toString();
            // Quoting follows the usual CSV rule: a"b becomes "a""b". With an empty delimiter
            // every value is quoted, since every string contains "".
            if (s.contains(delimiter) || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
                s = "\"" + s.replace("\"", "\"\"") + "\"";
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Writes the records to the writer: as JS when the output type is {@link #OUTPUT_JS}, else
     * as CSV with a header line of the fields of the first record.
     */
    public void exportResultSet(List records, Writer writer) throws Exception {
        // outputType defaults to 0, so CSV is used unless OUTPUT_JS is set.
        if (outputType == OUTPUT_JS) {
            writer.write(JSTranslater.instance().enablePrettyPrinting(true).toJS(records));
            writer.write(System.lineSeparator());
            return;
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Works on a copy so this export's settings are left untouched. Unix line breaks apply
        // unless the caller chose a style.
        Map csv = new java.util.HashMap(settings);
        csv.put("exportAs", "csv");
        csv.putIfAbsent("lineBreakStyle", "unix");
        // A null fieldMap makes the first record's fields the columns. The response is never used,
        // because a stream is given.
        new DataExport(csv, dsRequest).exportResultSet(records.iterator(), null, bytes, null);
        writer.write(bytes.toString(StandardCharsets.UTF_8));
    }
}
