package com.belvenix.servlet;

import com.belvenix.util.DataTools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Loads a project in one response: the DataSources named in the <code>dataSource</code>
 * parameter (as {@link DataSourceLoader} writes them), then the screens named in
 * <code>screenName</code> (as {@link ScreenLoaderServlet} writes them), assigned to
 * <code>var screens</code>. Both parameters are comma separated and optional; an unknown name
 * answers 404.
 */
public class ProjectLoaderServlet extends BaseServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            RequestContext context = RequestContext.instance(this, request, response);
            StringBuilder script = new StringBuilder();
            // Loading any named item can fail here. Since the script is only buffered, the 404
            // goes out with nothing of it written.
            try {
                String dataSources = request.getParameter("dataSource");
                if (dataSources != null) {
                    for (String name : DataTools.commaSeparatedStringToList(dataSources)) {
                        // Names are trimmed, so "a, b" names "a" and "b".
                        script.append(DataSourceLoader.getDefinitionScript(name.trim()));
                    }
                }
                String screens = request.getParameter("screenName");
                if (screens != null) {
                    // ownerId is passed on as given, null when absent.
                    script.append("var screens = ").append(ScreenLoaderServlet.getScreensScript(
                        DataTools.commaSeparatedStringToList(screens), request.getParameter("ownerId")));
                }
            } catch (Exception e) {
                log.warn("Project not loaded: " + e);
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return;
            }
            sendText(context, script.toString(), "application/javascript");
        } catch (Throwable e) {
            handleError(response, e);
        }
    }
}
