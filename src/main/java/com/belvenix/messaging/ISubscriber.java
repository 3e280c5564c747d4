package com.belvenix.messaging;

/**
 * A receiver of messages that an {@link ISCMessageDispatcher} delivers: a WebSocket connection,
 * or a server-side {@link ISCSubscriber} that code reads with {@link #nextMessage(long)}.
 */
public interface ISubscriber {

    /** Delivers a message to this subscriber. */
    void send(ISCMessage message) throws Exception;

    /**
     * The next message delivered to this subscriber; waits up to <code>timeout</code> ms
     * (-1: without limit) and returns null when none arrived in time.
     */
    ISCMessage nextMessage(long timeout) throws Exception;
}
