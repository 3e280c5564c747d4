/*
 * Checks that JMSMessageDispatcher still delivers when the configured connection factory name is
 * not bound. The test subscribes to channel "fallback", sends one message and waits up to five
 * seconds for it to come back. The finally block stops the dispatcher and removes the setting, so
 * other tests see the default factory again.
 */
package com.belvenix.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belvenix.base.Config;

import org.junit.jupiter.api.Test;

class JMSMessageDispatcherTest {

    /** A connection factory name that is not bound falls back to the topic connection factory. */
    @Test
    void unboundFactoryNameFallsBackToTheTopicFactory() throws Exception {
        Config.getGlobal().put("messaging.jms.connectionFactory", "NoSuchFactory");
        JMSMessageDispatcher dispatcher = new JMSMessageDispatcher();
        try {
            ISCSubscriber subscriber = new ISCSubscriber();
            dispatcher.subscribe(subscriber, "fallback", null);
            dispatcher.send(new ISCMessage("fallback", "reached"));
            ISCMessage received = subscriber.nextMessage(5000);
            assertNotNull(received);
            assertEquals("reached", received.getData());
        } finally {
            dispatcher.stop();
            Config.getGlobal().remove("messaging.jms.connectionFactory");
        }
    }
}
