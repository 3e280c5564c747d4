/*
 * Checks that HttpUtil.httpGet retries a 404 only when numRetriesFileNotFound is given, against a
 * local server that answers every third request with 200 and the others with 404.
 */
package com.belvenix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class HttpUtilTest {

    /** A file the remote run publishes late (404 at first) is asked for again, as often as allowed. */
    @Test
    void notFoundIsRetriedOnlyWhenAsked() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Requests 1 and 2 get 404, and request 3 gets 200.
            boolean published = requests.incrementAndGet() % 3 == 0;
            byte[] body = (published ? "batchStartTime=1" : "missing").getBytes();
            ex.sendResponseHeaders(published ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The static retry delay is cut to 1 ms for speed, and restored in finally so that other
        // tests see the old value.
        long delay = HttpUtil.retryDelayMillis;
        HttpUtil.retryDelayMillis = 1;
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tmp/TestRunnerLauncher-i-1.properties";
            // Request 1 gets a 404 that is not retried, and its body can still be read.
            SimpleHttpResponse once = HttpUtil.httpGet(url);
            assertFalse(once.isSuccess());
            assertEquals("missing", once.getBodyAsString());

            // Request 2 gets a 404 and its retry, request 3, gets 200, so one of the 12 allowed
            // retries is used; the total of 3 confirms the first call made one request.
            SimpleHttpResponse retried = HttpUtil.httpGet(url, Map.of("numRetriesFileNotFound", 12));
            assertTrue(retried.isSuccess());
            assertEquals("batchStartTime=1", retried.getBodyAsString());
            assertEquals(3, requests.get());
        } finally {
            HttpUtil.retryDelayMillis = delay;
            server.stop(0);
        }
    }
}
