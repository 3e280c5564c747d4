/*
 * Exercises a StreamDataSource defined inline on channel "ticks". A fetch with a symbol criterion
 * blocks until a matching message arrives on that channel. An add publishes its values merged into
 * the messageTemplate. Because fetch blocks, waitingFetch runs it on another thread. Each test
 * keeps publishing until the future completes, since the fetch subscribes only once it starts.
 * Messages reach the channel in three ways: as strings through send, as adds, or as Maps through
 * deliver.
 */
package com.belvenix.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** A stream DataSource on the configured dispatcher: fetch waits for a message, add publishes one. */
class StreamDataSourceTest {

    /**
     * The template supplies desk 'fx' and price 0. An add of {symbol: JPY, price: 3} arrives as
     * JPY, desk fx, price 3, so supplied values replace the template's values and missing ones
     * come from it.
     */
    static final String DS = "<DataSource ID='ticks' serverConstructor='com.belvenix.messaging.StreamDataSource'"
            + " transport='jms'><jms><channel>ticks</channel></jms>"
            + "<messageTemplate>{desk:'fx', price:0}</messageTemplate>"
            + "<fields><field name='symbol' type='text'/><field name='price' type='float'/>"
            + "<field name='desk' type='text'/></fields></DataSource>";

    @Test
    void fetchWaitsForAMatchingMessageAndAddPublishesThroughTheTemplate() throws Exception {
        DataSource ds = DataSource.fromXML(DS);
        CompletableFuture<DSResponse> fetch = waitingFetch(ds, "EUR");
        // the fetch subscribes when it starts: publish until it has taken a matching message
        while (!fetch.isDone()) {
            // A non-matching GBP message is sent first in each round, so the fetch has to skip it
            // and return only the EUR record.
            ISCMessageDispatcher.instance().send(new ISCMessage("ticks", "{symbol:'GBP', price:2}"));
            ISCMessageDispatcher.instance().send(new ISCMessage("ticks", "{symbol:'EUR', price:1.5}"));
            Thread.sleep(50);
        }
        // The loop has already seen the future done, so the one-second timeout only unwraps the
        // result.
        Map record = (Map) ((List) fetch.get(1, TimeUnit.SECONDS).getData()).get(0);
        assertEquals("EUR", record.get("symbol"));

        ISCSubscriber listener = new ISCSubscriber();
        // This listener subscribes after the fetch has finished, and it receives the message that
        // the add below publishes.
        ISCMessageDispatcher.instance().subscribe(listener, "ticks");
        new DSRequest(ds, "add").setValues(Map.of("symbol", "JPY", "price", 3)).execute();
        ISCMessage published = listener.nextMessage(5000);
        assertNotNull(published);
        Map data = (Map) published.getData();
        assertEquals("JPY", data.get("symbol"));
        assertEquals("fx", data.get("desk"));
        // The price is compared through Number.intValue because the numeric type of the published
        // value is not pinned down.
        assertEquals(3, ((Number) data.get("price")).intValue());
    }

    @Test
    void anAddSatisfiesAWaitingFetch() throws Exception {
        DataSource ds = DataSource.fromXML(DS);
        CompletableFuture<DSResponse> fetch = waitingFetch(ds, "CHF");
        while (!fetch.isDone()) {
            // Each add publishes to "ticks", so an add can satisfy the waiting fetch just as a
            // sent message does.
            new DSRequest(ds, "add").setValues(Map.of("symbol", "GBP", "price", 2)).execute();
            new DSRequest(ds, "add").setValues(Map.of("symbol", "CHF", "price", 4)).execute();
            Thread.sleep(50);
        }
        DSResponse response = fetch.get(1, TimeUnit.SECONDS);
        Map record = (Map) ((List) response.getData()).get(0);
        assertEquals("CHF", record.get("symbol"));
        // desk "fx" was never supplied to the add, so its presence shows that the fetched record
        // is the template-merged message.
        assertEquals("fx", record.get("desk"));
        assertEquals(4, ((Number) record.get("price")).intValue());
    }

    @Test
    void aClientsObjectSatisfiesAWaitingFetch() throws Exception {
        DataSource ds = DataSource.fromXML(DS);
        CompletableFuture<DSResponse> fetch = waitingFetch(ds, "NOK");
        // the WebSocket endpoint delivers a client's data as the Map it parsed
        while (!fetch.isDone()) {
            // deliver passes the Map itself as the message data, rather than a string to be
            // parsed.
            ISCMessageDispatcher.instance().deliver(new ISCMessage("ticks", Map.of("symbol", "NOK", "price", 5)));
            Thread.sleep(50);
        }
        Map record = (Map) ((List) fetch.get(1, TimeUnit.SECONDS).getData()).get(0);
        assertEquals("NOK", record.get("symbol"));
    }

    /**
     * supplyAsync runs the fetch on the common pool. Checked exceptions are wrapped because a
     * Supplier cannot throw them, and they resurface from the future's get.
     */
    static CompletableFuture<DSResponse> waitingFetch(DataSource ds, String symbol) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new DSRequest(ds, "fetch").setCriteria(Map.of("symbol", symbol)).execute();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
