package com.belvenix.autotest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DetailViewParserTest {

    /** A test page as the harness reads it: results only from the viewer, a table each. */
    @Test
    void resultsAreReadFromTheViewerOnly() throws Exception {
        // The table outside the viewer also has a Result row, to show it is ignored. Inside the
        // viewer, the cases are &amp; decoded, <b> stripped, <br> turned into a newline and an
        // empty cell giving "".
        String page = "<html><body><table><tr><td>Result</td><td>not a result</td></tr></table>"
            + "<div id='isc_AutoTest_DetailViewer'>"
            + "<table><tr><td class='detailTitle'>Result</td><td>passed</td></tr>"
            + "<tr><td>Description</td><td>grid &amp; form</td></tr><tr><td>Detail</td><td></td></tr></table>"
            + "<table><tr><td>Result</td><td><b>failed</b></td></tr>"
            + "<tr><td>Description</td><td>save</td></tr><tr><td>Detail</td><td>line 1<br>line 2</td></tr></table>"
            + "</div></body></html>";

        List<Map<String, String>> results = DetailViewParser.parse(page);
        assertEquals(2, results.size());
        // Map equality also checks that no keys other than these three are present.
        assertEquals(Map.of("result", "passed", "description", "grid & form", "detail", ""), results.get(0));
        assertEquals("failed", results.get(1).get("result"));
        assertEquals("line 1\nline 2", results.get(1).get("detail"));

        String viewer = DetailViewParser.getDetailViewerHtml(page);
        assertTrue(viewer.startsWith("<div id='isc_AutoTest_DetailViewer'>"));
        assertFalse(viewer.contains("not a result"));
    }

    /** Without the viewer both throw, and the harness keeps the whole page instead. */
    @Test
    void aPageWithoutTheViewerIsRejected() {
        // Both calls are expected to throw rather than return an empty list or an empty string.
        assertThrows(Exception.class, () -> DetailViewParser.parse("<html><body>Error 500</body></html>"));
        assertThrows(Exception.class, () -> DetailViewParser.getDetailViewerHtml("<html></html>"));
    }
}
