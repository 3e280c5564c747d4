/*
 * Checks the isc_reifyCustomizations DataSource over the sample web root. Setup adds four org-1
 * rows: inline script, inline CSS, a reference and an external file. The tests check the markup
 * getCustomJS builds from these rows, that the reference URL it emits is served by RESTHandler to
 * a user of that org, and the statuses IDACall gives each role. One test also adds an org-2 row,
 * which stays in place until putBack restores the root.
 */
package com.belvenix.tools.dmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.auth.Authentication;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.servlet.IDACall;
import com.belvenix.servlet.RESTHandler;
import com.belvenix.test.tools.SampleWebRoot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The customizations DataSource of the sample web root (isc_reifyCustomizations, over H2). */
class ReifyCustomizationsTest {

    /**
     * Holds the id of the reference row from setup; the expected reference URL ends with it.
     */
    static Object referenceId;

    @BeforeAll
    static void customizations() throws Exception {
        SampleWebRoot.use();
        add("inline", null, "var a = 1;");
        add("inline", "text/css", ".x { color: red }");
        // The add response's data map carries the id generated for the new row.
        referenceId = add("reference", null, "var r = 2;").get("id");
        add("externalFile", null, "/static/lib.js");
    }

    @AfterAll
    static void putBack() {
        SampleWebRoot.restore();
    }

    /**
     * Every row is for org 1, loads beforeLoad and applies to both environments; a null mimeType
     * is used for the script rows.
     */
    static Map add(String loadStyle, String mimeType, String contents) throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("orgId", 1);
        values.put("loadTiming", "beforeLoad");
        values.put("loadStyle", loadStyle);
        values.put("environment", "both");
        values.put("mimeType", mimeType);
        values.put("contents", contents);
        DSRequest add = new DSRequest("isc_reifyCustomizations", "add");
        add.setValues(values);
        return add.execute().getDataMap();
    }

    @Test
    void markupForEachLoadStyle() throws Exception {
        // The surrounding quotes are part of the string because it is compared as the value of a
        // src attribute.
        String url = "\"isomorphic/RESTHandler?isc_isReifyCustomizationRequest=true&isc_dataFormat=json&operationType=viewFile"
                   + "&_dataSource=isc_reifyCustomizations&download_fieldname=contents&id=" + referenceId + "\"";
        // Outside runTime the CSS comes first in a style tag, then the inline script, then the
        // reference as a RESTHandler URL and the external file as its own path.
        assertEquals("<style>\n.x { color: red }\n</style><script>\nvar a = 1;\n</script>"
                     + "<script src=" + url + "></script>\n<script src=\"/static/lib.js\"></script>\n",
                     ReifyCustomizations.getCustomJS(1L, 5L, "beforeLoad", false, null));
        // at runTime, inside a script tag, a referenced customization is inlined
        assertEquals("</script>\n<style>\n.x { color: red }\n</style>\n<script>\nvar a = 1;\nvar r = 2;",
                     ReifyCustomizations.getCustomJS(1L, 5L, List.of("beforeLoad"), true, "SKIP_EXTERNAL_FILES", null));
    }

    @Test
    void aUserWithoutDevIdGetsTheirOrgsCustomizationsOnly() throws Exception {
        DSRequest add = new DSRequest("isc_reifyCustomizations", "add");
        // An org-2 row that must not appear in org 1's output.
        add.setValues(new HashMap(Map.of("orgId", 2, "loadTiming", "beforeLoad", "loadStyle", "inline",
                                         "environment", "both", "contents", "var other = 3;")));
        add.execute();
        // With no dev id, org 1 still gets exactly the markup it got with dev id 5; the org-2
        // script is absent.
        assertEquals("</script>\n<style>\n.x { color: red }\n</style>\n<script>\nvar a = 1;\nvar r = 2;",
                     ReifyCustomizations.getCustomJS(1L, null, List.of("beforeLoad"), true, "SKIP_EXTERNAL_FILES", null));
    }

    @Test
    void theReferenceURLServesTheContentsToTheirOrgsUser() throws Exception {
        // Captures the query string of the first RESTHandler src URL in the markup, which is the
        // reference row's URL.
        Matcher url = Pattern.compile("src=\"isomorphic/RESTHandler\\?([^\"]*)\"")
                             .matcher(ReifyCustomizations.getCustomJS(1L, 5L, "beforeLoad", false, null));
        url.find();
        MockHttpServletRequest http = new MockHttpServletRequest("GET", "/isomorphic/RESTHandler");
        // Each parameter is split on = without URL decoding, which is enough here because the
        // query holds no encoded characters.
        for (String param : url.group(1).split("&")) http.addParameter(param.split("=")[0], param.split("=")[1]);
        // A session user in org 1, the org that owns the reference row.
        http.getSession().setAttribute(Authentication.USER_ATTRIBUTE, Map.of("id", 5, "orgId", 1));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new RESTHandler().processRequest(http, response);
        assertEquals("var r = 2;", response.getContentAsString());
        // The contents are served inline, with the file name taken from
        // download_fieldname=contents.
        assertEquals("inline; filename=\"contents\"", response.getHeader("Content-Disposition"));
    }

    /** The statuses IDACall answers a user in the role with for each operation of a transaction. */
    static String statuses(String role, String... operationTypes) throws Exception {
        StringBuilder operations = new StringBuilder();
        for (String type : operationTypes) {
            if (operations.length() > 0) operations.append(",");
            // Each operation type becomes one operation of the transaction on
            // isc_reifyCustomizations.
            operations.append("{\"dataSource\":\"isc_reifyCustomizations\",\"operationType\":\"" + type + "\"}");
        }
        MockHttpServletRequest http = new MockHttpServletRequest("POST", "/isomorphic/IDACall");
        http.addUserRole(role);
        http.addParameter("_transaction", "{\"operations\":[" + operations + "]}");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new IDACall().processRequest(http, response);
        // Collects every status in the response in order, joined by spaces; three operations give,
        // for example, "-3 -3 -3".
        Matcher m = Pattern.compile("\"status\":(-?\\d+)").matcher(response.getContentAsString());
        StringBuilder result = new StringBuilder();
        while (m.find()) result.append(result.length() > 0 ? " " : "").append(m.group(1));
        return result.toString();
    }

    @Test
    void onlySuperusersGetPastViewingFilesOverIDACall() throws Exception {
        // A developer is answered -3 for every operation, fetch included, while a superuser's
        // fetch succeeds with 0.
        assertEquals("-3 -3 -3", statuses("developer", "fetch", "add", "remove"));
        assertEquals("0", statuses("superuser", "fetch"));
    }
}
