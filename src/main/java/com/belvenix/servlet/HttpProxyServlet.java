/*
 * Checks the caller's target URL against the allowed hosts, forwards the request with the shared
 * client, and copies the answer's status, content type and body back. Both GET and POST pass
 * through proxy, and a null body marks a GET.
 */
package com.belvenix.servlet;

import com.belvenix.base.Config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

/**
 * Forwards a request to the http(s) URL given in its <code>url</code> parameter and returns the
 * answer: its status, content type and body. A POST's body and content type go along; the
 * <code>url</code> parameter belongs in the query string then. Only the hosts (<code>host</code>
 * or <code>host:port</code>) that the setting <code>httpProxy.allowedHosts</code> lists are reached.
 */
public class HttpProxyServlet extends BaseServlet {

    /**
     * One client serves every request. It follows redirects and allows 30 seconds to connect; each
     * request also gets its own 60-second timeout.
     */
    private static final HttpClient client = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(30)).build();

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        proxy(request, response, null);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The whole POST body is read into memory first, so an empty POST still passes a non-null
        // (empty) array and is forwarded as a POST.
        proxy(request, response, request.getInputStream().readAllBytes());
    }

    protected void proxy(HttpServletRequest request, HttpServletResponse response, byte[] body) {
        try {
            String url = request.getParameter("url");
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "An http(s) url parameter is required");
                return;
            }
            URI target = URI.create(url);
            List allowedHosts = Config.getGlobal().getCommaSeparatedList("httpProxy.allowedHosts");
            if (!allowedHosts.contains(target.getHost()) && !allowedHosts.contains(target.getHost() + ":" + target.getPort())) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "The url's host is not in httpProxy.allowedHosts");
                return;
            }
            HttpRequest.Builder forward = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(60));
            if (body != null) {
                String type = request.getContentType();
                if (type != null) forward.header("Content-Type", type);
                forward.POST(HttpRequest.BodyPublishers.ofByteArray(body));
            }
            // The answer is buffered whole, which lets its exact length be set before writing.
            HttpResponse<byte[]> answer = client.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
            response.setStatus(answer.statusCode());
            answer.headers().firstValue("Content-Type").ifPresent(response::setContentType);
            response.setContentLength(answer.body().length);
            response.getOutputStream().write(answer.body());
        } catch (Throwable e) {
            // Malformed URLs from URI.create, timeouts and connection failures all end here.
            handleError(response, e);
        }
    }
}
