package com.belvenix.servlet;

import com.belvenix.util.DataTools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Returns the screens named in the <code>screenName</code> parameter (comma separated; the
 * optional <code>ownerId</code> picks one owner's copy) as JavaScript, through
 * {@link Screen#getLoadScript}: a JS object with each screen's definition under its name. An
 * unknown screen answers 404.
 */
public class ScreenLoaderServlet extends BaseServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The context also becomes the thread's current one. sendText() writes the script
            // through it.
            RequestContext context = RequestContext.instance(this, request, response);
            String names = request.getParameter("screenName");
            // A missing or blank parameter is answered with 400 before any screen lookup.
            if (names == null || names.trim().isEmpty()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No screenName parameter");
                return;
            }
            String script;
            try {
                // Any one failing name fails the whole request with 404, even if the other names
                // load. The exception's message becomes the error text.
                script = getScreensScript(DataTools.commaSeparatedStringToList(names), request.getParameter("ownerId"));
            } catch (Exception e) {
                log.warn("Screen not loaded: " + e);
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return;
            }
            sendText(context, script, "application/javascript");
        } catch (Throwable e) {
            handleError(response, e);
        }
    }

    /** <code>{"name": {screen}, ...}</code> for the named screens. */
    public static String getScreensScript(List<String> names, String ownerId) throws Exception {
        StringBuilder script = new StringBuilder("{");
        for (int i = 0; i < names.size(); i++) {
            // Names are trimmed, so "a, b" looks up "a" and "b".
            String name = names.get(i).trim();
            if (i > 0) script.append(",\n");
            // Backslashes are escaped before quotes, so the backslash added for a quote is not
            // doubled. For example, a"b becomes "a\"b".
            script.append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\": ");
            script.append(Screen.getLoadScript(name, ownerId));
        }
        return script.append("}\n").toString();
    }
}
