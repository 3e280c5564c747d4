/*
 * Sends one GET or POST with Apache HttpClient and returns its status, headers, body and charset
 * as a SimpleHttpResponse. httpGet and httpPost only build the request, POST adding a url-encoded
 * form body from params, and hand it to execute. execute applies the headers and basic
 * authentication from the options, opens a client for this call alone, and repeats the request
 * while the answer is 404 and retries remain. The logger and the retry pause are the only state
 * shared between calls.
 */
package com.belvenix.util;

import com.belvenix.log.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP GET and POST (Apache HttpClient) returning a {@link SimpleHttpResponse}. The options
 * map may hold:
 * <ul>
 * <li><code>params</code>: a Map of form parameters (POST, url-encoded)</li>
 * <li><code>headers</code>: a Map of request headers</li>
 * <li><code>username</code>, <code>password</code>: HTTP basic authentication, sent up front</li>
 * <li><code>numRetriesFileNotFound</code>: how many times to ask again, after a pause, while the
 * server answers 404 (a file that is not published yet)</li>
 * </ul>
 */
public class HttpUtil {

    private static Logger log = new Logger(HttpUtil.class.getName());

    /** The pause before asking again after a 404. */
    static long retryDelayMillis = 5000;

    public static SimpleHttpResponse httpGet(String url) throws IOException, InterruptedException {
        return httpGet(url, null);
    }

    public static SimpleHttpResponse httpGet(String url, Map options) throws IOException, InterruptedException {
        return execute(new HttpGet(url), options);
    }

    public static SimpleHttpResponse httpPost(String url, Map options) throws IOException, InterruptedException {
        HttpPost post = new HttpPost(url);
        // With no options map or no params entry, the POST is sent with an empty form body.
        Map params = options != null ? (Map) options.get("params") : null;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                // Keys go through String.valueOf; a null value is passed on as null instead of
                // becoming the text "null".
                pairs.add(new BasicNameValuePair(String.valueOf(key), value == null ? null : value.toString()));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, options);
    }

    private static SimpleHttpResponse execute(HttpRequestBase request, Map options)
        throws IOException, InterruptedException
    {
        // With no numRetriesFileNotFound option, a 404 is returned at once like any other status.
        int retries = 0;
        if (options != null) {
            Map headers = (Map) options.get("headers");
            if (headers != null) {
                for (Object name : headers.keySet()) {
                    request.setHeader(String.valueOf(name), String.valueOf(headers.get(name)));
                }
            }
            Object username = options.get("username");
            if (username != null) {
                Object password = options.get("password");
                // For example, username "a" with no password encodes "a:" in UTF-8 and then
                // Base64. The header is set before the first request, not after a challenge from
                // the server.
                String pair = username + ":" + (password == null ? "" : password);
                request.setHeader("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
            }
            Object n = options.get("numRetriesFileNotFound");
            // Any value whose toString is an integer works, such as 3 or "3"; a non-numeric value
            // throws NumberFormatException before any request is sent.
            if (n != null) retries = Integer.parseInt(n.toString());
        }

        // The client is closed when the method returns, so connections are not kept between calls.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            for (int attempt = 0; ; attempt++) {
                // Each response is closed at the end of its iteration, so the body must be copied
                // into a byte array before anything else.
                try (CloseableHttpResponse response = client.execute(request)) {
                    int status = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    byte[] body = entity != null ? EntityUtils.toByteArray(entity) : null;
                    // With retries 2, attempts 0 and 1 that get 404 pause and ask again, and
                    // attempt 2 returns whatever it gets, 404 included. That is at most three
                    // requests and ten seconds of waiting at the default pause. Other statuses
                    // return on the first try.
                    if (status == HttpStatus.SC_NOT_FOUND && attempt < retries) {
                        log.info(request.getURI() + " not found; asking again (" + (attempt + 1) + " of " + retries + ")");
                        // An interrupt during the pause ends the retries with InterruptedException
                        // to the caller.
                        Thread.sleep(retryDelayMillis);
                        continue;
                    }
                    // Stays null when there is no body or the Content-Type names no charset.
                    Charset charset = null;
                    if (entity != null) {
                        ContentType type = ContentType.get(entity);
                        if (type != null) charset = type.getCharset();
                    }
                    return new SimpleHttpResponse(status, response.getAllHeaders(), body, charset);
                }
            }
        }
    }
}
