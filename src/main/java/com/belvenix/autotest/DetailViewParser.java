package com.belvenix.autotest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;

/**
 * Reads the test results that a test page shows in its result viewer, the element with id
 * <code>isc_AutoTest_DetailViewer</code>: each table inside it is one result, each of its rows a
 * title cell and a value cell. The titles, lower-cased and without spaces, become the keys
 * (<code>result</code>, <code>description</code>, <code>detail</code>); the values are the cells'
 * text, with line breaks kept.
 */
public class DetailViewParser {

    public static final String VIEWER_ID = "isc_AutoTest_DetailViewer";

    /** One map per result shown in the viewer, in page order. */
    public static List<Map<String, String>> parse(String html) throws Exception {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        NodeList tables = new NodeList();
        // Tables at every depth under the viewer are collected, so a nested table yields its own
        // record as well.
        findViewer(html).collectInto(tables, new NodeClassFilter(TableTag.class));
        for (int i = 0; i < tables.size(); i++) {
            Map<String, String> record = new LinkedHashMap<String, String>();
            for (TableRow row : ((TableTag) tables.elementAt(i)).getRows()) {
                TableColumn[] cells = row.getColumns();
                // Rows with fewer than two cells are skipped, and cells after the second are
                // ignored.
                if (cells.length < 2) continue;
                // For example, a title cell "Detail Text" gives the key "detailtext".
                String key = text(cells[0]).replaceAll("\\s+", "").toLowerCase();
                // A repeated key keeps its first position in the map but takes the later value.
                if (key.length() > 0) record.put(key, text(cells[1]));
            }
            // A table with no keyed row adds nothing, so the list can hold fewer entries than
            // there are tables.
            if (!record.isEmpty()) results.add(record);
        }
        return results;
    }

    /** The markup of the viewer element alone. */
    public static String getDetailViewerHtml(String html) throws Exception {
        return findViewer(html).toHtml();
    }

    private static Node findViewer(String html) throws Exception {
        NodeList found = Parser.createParser(html, null)
            .extractAllNodesThatMatch(new HasAttributeFilter("id", VIEWER_ID));
        if (found.size() == 0) throw new Exception("No element with id " + VIEWER_ID + " in the page");
        // When several elements match, only the first is used.
        return found.elementAt(0);
    }

    private static String text(Node cell) {
        NodeList children = cell.getChildren();
        String markup = children == null ? "" : children.toHtml();
        // Example: "a<br/>b &amp; <i>c</i>" becomes "a\nb & c". Unescaping comes after tag
        // removal, so "&lt;b&gt;" survives as the literal text "<b>".
        String text = markup.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
        return StringEscapeUtils.unescapeHtml(text).trim();
    }
}
