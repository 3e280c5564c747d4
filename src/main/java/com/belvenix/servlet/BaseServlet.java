package com.belvenix.servlet;

import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * What the framework's servlets share: the framework is started before the first request, a
 * logger under the servlet's class name, and one way of answering a request that failed.
 */
public class BaseServlet extends HttpServlet {

    protected Logger log = new Logger(getClass().getName());

    @Override
    public void init() throws ServletException {
        ISCInit.go(getClass().getName());
    }

    /**
     * Logs the failure and, while the response is not committed, answers 500 with the message as
     * plain text (no stack trace goes to the client).
     */
    public void handleError(HttpServletResponse response, Throwable e) {
        log.error("Error while handling request", e);
        // Once committed, headers have gone out and the response cannot be reset, so the failure
        // is only logged.
        if (response == null || response.isCommitted()) return;
        try {
            // Clears buffered output and headers so partial content does not come before the error
            // text.
            response.reset();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write("Error: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
        } catch (IOException | IllegalStateException ignored) {
        }
    }

    /** Sends the text as the answer, in UTF-8, compressed where the request allows it. */
    public static void sendText(RequestContext context, String text, String contentType) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The whole text is buffered before compression, and a null text throws here.
        buf.write(text.getBytes(StandardCharsets.UTF_8));
        context.response.setContentType(contentType + ";charset=UTF-8");
        new ServletCompression().compressAndSend(context, buf);
    }
}
