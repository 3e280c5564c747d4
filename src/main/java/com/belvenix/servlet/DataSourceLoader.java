package com.belvenix.servlet;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Returns the definitions of the DataSources named in the <code>dataSource</code> parameter
 * (comma separated) as JavaScript for the client, one
 * <code>isc.DataSource.create({...});</code> statement each, holding what the DataSource lets
 * the client see (its fields, primary key, titles ...; no server-side settings). A name with no
 * DataSource answers 404.
 */
public class DataSourceLoader extends BaseServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            RequestContext context = RequestContext.instance(this, request, response);
            String names = request.getParameter("dataSource");
            // A missing or blank parameter answers 400 before any DataSource is looked up.
            if (names == null || names.trim().isEmpty()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No dataSource parameter");
                return;
            }
            StringBuilder script = new StringBuilder();
            try {
                // The script is built in full first, so one failing name sends a 404 and none of
                // the other definitions.
                for (String name : DataTools.commaSeparatedStringToList(names)) {
                    script.append(getDefinitionScript(name.trim()));
                }
            } catch (Exception e) {
                // Any failure while building, not only an unknown name, answers 404 with the
                // exception message.
                log.warn("DataSource not loaded: " + e);
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return;
            }
            sendText(context, script.toString(), "application/javascript");
        } catch (Throwable e) {
            handleError(response, e);
        }
    }

    /** The script that creates the named DataSource on the client. */
    public static String getDefinitionScript(String name) throws Exception {
        DataSource ds = null;
        try {
            ds = DataSourceManager.get(name);
            if (ds == null) throw new Exception("No DataSource '" + name + "'");
            return getDefinitionScript(ds);
        } finally {
            // Freed on every path, including when get returned null or the translation threw, so
            // ds may be null here.
            DataSourceManager.free(ds);
        }
    }

    /** The script that creates the DataSource on the client (also the loadDSFromDB tag's). */
    public static String getDefinitionScript(DataSource ds) throws Exception {
        // Pretty printing makes the definition readable on the client.
        JSTranslater jsTrans = JSTranslater.instance().enablePrettyPrinting(true);
        jsTrans.setObfuscation(false);
        return "isc.DataSource.create(" + jsTrans.toJS(ds) + ");\n";
    }
}
