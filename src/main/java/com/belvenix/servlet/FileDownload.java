package com.belvenix.servlet;

import com.belvenix.base.Config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Serves the files of the web root (the <code>webRoot</code> setting) under the paths the servlet
 * is mapped to (skins, locales, fonts ...): the request's path below the context is the file's
 * path below the web root. Answers 304 to a client whose copy is current and 404 to a path
 * outside the web root or to a missing file.
 */
public class FileDownload extends BaseServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            String webRoot = Config.getGlobal().getPath("webRoot");
            String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
            // Canonical forms resolve ".." and symbolic links, so the prefix test below compares
            // real locations. For example, a path of /skins/../../x resolves above the root and
            // answers 404.
            File root = new File(webRoot).getCanonicalFile();
            File file = new File(root, path).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // HTTP dates carry whole seconds, so milliseconds are dropped. For example, 12345 ms
            // becomes 12000. Otherwise a file would stay newer than the If-Modified-Since value
            // the client echoes back, and 304 would never be sent.
            long lastModified = file.lastModified() / 1000 * 1000;
            // This is -1 when the header is absent, and the test below then fails.
            long since = request.getDateHeader("If-Modified-Since");
            if (since >= 0 && lastModified <= since) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            String mimeType = getServletContext().getMimeType(file.getName());
            response.setContentType(mimeType != null ? mimeType : "application/octet-stream");
            response.setDateHeader("Last-Modified", lastModified);
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
        } catch (Throwable e) {
            handleError(response, e);
        }
    }
}
