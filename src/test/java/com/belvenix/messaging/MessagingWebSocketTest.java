/*
 * Starts the server on a random port and drives its messaging WebSocket endpoint with JDK
 * HttpClient WebSocket clients, once for each dispatcher class the parameter names. A test filter
 * registered on the endpoint URI refuses the channel "secret", so a client that asks for it gets a
 * 403 handshake response. Each client queues incoming text frames, and next() takes them in
 * arrival order. One run checks the connect reply, a send from one client to another, a publish
 * from server code, a keepalive and a refusal. After each run the dispatcher setting is put back
 * to the local dispatcher.
 */
package com.belvenix.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.spring.ServerApplication;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/** Browser-style clients on the started program's messaging endpoint, with either dispatcher. */
@SpringBootTest(classes = ServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(MessagingWebSocketTest.Filters.class)
class MessagingWebSocketTest {

    /** The auth filter as an application overrides it: channel "secret" is refused. */
    public static class RefusingFilter extends MessagingAuthFilter {
        @Override
        public boolean authenticate(String channel, HttpServletRequest request) {
            // Returning false for "secret" is what makes the eve connection further down fail with
            // status 403, even though eve also asks for "news".
            return !"secret".equals(channel);
        }
    }

    @TestConfiguration
    static class Filters {
        @Bean
        FilterRegistrationBean<RefusingFilter> refusingFilter() {
            FilterRegistrationBean<RefusingFilter> registration = new FilterRegistrationBean<>(new RefusingFilter());
            // The filter is mapped to the same URI setting that connect() uses, so it sees every
            // handshake request the test makes.
            registration.addUrlPatterns(Config.getGlobal().getString("messaging.websocket.URI"));
            return registration;
        }
    }

    @LocalServerPort
    int port;

    static final String LOCAL = "com.belvenix.messaging.LocalMessageDispatcher";

    @AfterEach
    void restore() {
        // This reset stops the JMS run from leaving its dispatcher configured for tests that run
        // afterwards.
        Config.getGlobal().put("messaging.dispatcherImplementer", LOCAL);
    }

    static class Client implements WebSocket.Listener {
        /**
         * Frames arrive on HttpClient threads, and the blocking queue hands them over to the test
         * thread.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            received.add(data.toString());
            // Asks for one more frame. The listener's default onOpen requests only one, so without
            // this call no frame after the first would be delivered.
            webSocket.request(1);
            // Returning null tells the WebSocket that the data may be released as soon as onText
            // returns.
            return null;
        }

        String next() throws InterruptedException {
            // poll returns null after 10 s with nothing queued, and assertNotNull turns that into
            // a failure with this message.
            String message = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(message, "no message within 10s");
            return message;
        }
    }

    Client connect(String clientID, String channels) {
        Client client = new Client();
        // The channel map contains braces, colons, commas and spaces, so it is URL-encoded before
        // it goes into the query string.
        String query = "clientID=" + clientID + "&connectionID=conn_" + clientID
                + "&subscribedChannels=" + URLEncoder.encode(channels, StandardCharsets.UTF_8);
        URI uri = URI.create("ws://127.0.0.1:" + port + Config.getGlobal().getString("messaging.websocket.URI") + "?" + query);
        // join blocks until the handshake completes. A refused handshake surfaces as a
        // CompletionException wrapping a WebSocketHandshakeException, which the eve check relies
        // on.
        client.socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, client).join();
        return client;
    }

    @ParameterizedTest
    @ValueSource(strings = {LOCAL, "com.belvenix.messaging.JMSMessageDispatcher"})
    void clientsExchangeMessagesOnTheirChannel(String dispatcher) throws Exception {
        // The setting is written before any client connects, so the reply to the connection
        // already names this dispatcher.
        Config.getGlobal().put("messaging.dispatcherImplementer", dispatcher);
        Client alice = connect("alice", "{news:{}}");
        Client bob = connect("bob", "{news:{}, sports:{}}");
        assertTrue(alice.next().contains("dispatcherImplementer: '" + dispatcher + "'"));
        assertTrue(bob.next().contains("connectCallback"));

        alice.socket.sendText("{command:'send', sendToChannels:['news'], data:{headline:'rain'}}", true).join();
        String delivered = bob.next();
        // bob subscribed to "news", so alice's send reaches him. The frame carries the data and
        // bob's own connectionID, conn_bob.
        assertTrue(delivered.contains("\"headline\":\"rain\"") && delivered.contains("\"connectionID\":\"conn_bob\""), delivered);

        // server code publishes through the configured dispatcher
        ISCMessageDispatcher.instance().send(new ISCMessage("sports", "goal"));
        // Only bob subscribed to "sports", so only his queue is read for the published "goal".
        assertTrue(bob.next().contains("\"data\":\"goal\""));

        bob.socket.sendText("{command:'keepalive'}", true).join();
        assertTrue(bob.next().contains("command: 'keepalive'"));

        CompletionException refused = assertThrows(CompletionException.class, () -> connect("eve", "{news:{}, secret:{}}"));
        // The 403 status comes from the handshake response, reached through the exception's cause.
        assertEquals(403, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());

        alice.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        bob.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
