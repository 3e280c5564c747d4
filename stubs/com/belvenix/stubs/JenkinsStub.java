package com.belvenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Jenkins server (tests; by hand: main), on 127.0.0.1, answering the calls that the harness's
 * Jenkins client makes; the crumb and the build need basic authentication, the JSON API is open
 * to anonymous reads:
 * <ul>
 * <li>GET /crumbIssuer/api/xml?xpath=... : "Jenkins-Crumb:&lt;crumb&gt;";</li>
 * <li>POST /job/NAME/build or /buildWithParameters with the crumb header: 201 and a Location
 * header naming a new queue item; without the crumb: 403;</li>
 * <li>GET /queue/item/N/api/json : the item, still waiting at its first look, then with the
 * "executable" build;</li>
 * <li>GET /job/NAME/B/api/json : the build (id, number, building, result null).</li>
 * </ul>
 * State: the crumb, and the queue items with their builds, in memory.
 * By hand: <code>java com.belvenix.stubs.JenkinsStub PORT USERNAME PASSWORD</code> runs it on PORT,
 * with that account, until it is killed.
 */
public class JenkinsStub {

    /** A build that was asked for. */
    public static class QueueItem {
        public final int id;
        public final String job;
        public final Map<String, String> params;
        public int looks;
        public Integer buildNumber;

        QueueItem(int id, String job, Map<String, String> params) {
            this.id = id;
            this.job = job;
            this.params = params;
        }
    }

    public final String crumb = UUID.randomUUID().toString();
    public final List<QueueItem> queue = new ArrayList<QueueItem>();
    private final String username;
    private final String password;
    private HttpServer server;
    private int nextBuild = 41;

    public JenkinsStub(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Jenkins stand-in at " + new JenkinsStub(args[1], args[2]).start(Integer.parseInt(args[0])).getBaseURL());
    }

    public JenkinsStub start() throws IOException {
        return start(0);
    }

    /** Starts on the port given, 0 for a free one. */
    public JenkinsStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
            (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        // reading the JSON API is open to anonymous users; the crumb and builds need the account
        if (!path.endsWith("/api/json") && !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "text/plain", "authentication required");
            return;
        }
        Matcher m;
        if ("GET".equals(ex.getRequestMethod()) && path.equals("/crumbIssuer/api/xml")) {
            reply(ex, 200, "text/plain", "Jenkins-Crumb:" + crumb);
        } else if ("POST".equals(ex.getRequestMethod())
                   && (m = Pattern.compile("/job/([^/]+)/(build|buildWithParameters)").matcher(path)).matches()) {
            if (!crumb.equals(ex.getRequestHeaders().getFirst("Jenkins-Crumb"))) {
                reply(ex, 403, "text/plain", "No valid crumb was included in the request");
                return;
            }
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Any job name is accepted and the posted parameters are only stored, unlike Jenkins,
            // which answers 404 for a job it does not have.
            QueueItem item = new QueueItem(queue.size() + 1, m.group(1), parseForm(form));
            queue.add(item);
            ex.getResponseHeaders().add("Location", getBaseURL() + "/queue/item/" + item.id + "/");
            reply(ex, 201, "text/plain", "");
        } else if ((m = Pattern.compile("/queue/item/(\\d+)/api/json").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (id < 1 || id > queue.size()) {
                reply(ex, 404, "text/plain", "no such queue item");
                return;
            }
            QueueItem item = queue.get(id - 1);
            // waiting at its first look; then the build starts
            if (item.looks++ > 0 && item.buildNumber == null) item.buildNumber = nextBuild++;
            String json = "{\"id\":" + id + ",\"cancelled\":false,\"stuck\":false,\"task\":{\"name\":\"" + item.job + "\"}";
            json += item.buildNumber == null ? ",\"why\":\"Waiting for next available executor\"}"
                : ",\"executable\":{\"number\":" + item.buildNumber + ",\"url\":\"" + buildURL(item) + "\"}}";
            reply(ex, 200, "application/json", json);
        } else if ((m = Pattern.compile("/job/([^/]+)/(\\d+)/api/json").matcher(path)).matches()) {
            for (QueueItem item : queue) {
                if (item.job.equals(m.group(1)) && Integer.valueOf(m.group(2)).equals(item.buildNumber)) {
                    // A build here never finishes: building stays true and result null, unlike
                    // Jenkins, which reports a result such as SUCCESS once the build is done.
                    reply(ex, 200, "application/json", "{\"id\":\"" + item.buildNumber + "\",\"number\":"
                          + item.buildNumber + ",\"building\":true,\"result\":null,\"url\":\"" + buildURL(item) + "\"}");
                    return;
                }
            }
            reply(ex, 404, "text/plain", "no such build");
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    private String buildURL(QueueItem item) {
        return getBaseURL() + "/job/" + item.job + "/" + item.buildNumber + "/";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
