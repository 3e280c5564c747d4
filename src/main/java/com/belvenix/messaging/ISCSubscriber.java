/*
 * Buffers messages pushed by a dispatcher in an unbounded thread-safe queue, so a consumer thread
 * can pull them in arrival order.
 */
package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ISCSubscriber implements ISubscriber {

    static Config  config = Config.getGlobal();                       
    private static Logger   log = new Logger(ISCSubscriber.class.getName());
        
    LinkedBlockingQueue<ISCMessage>  queue = new LinkedBlockingQueue<ISCMessage>();
    
    public void send(ISCMessage message) throws Exception {
        queue.add(message);
    }

    /**
     * A timeout of -1 blocks until a message arrives; any other value waits up to that many
     * milliseconds and returns null if nothing came.
     */
    public ISCMessage nextMessage(long timeout) throws Exception {
        if (timeout == -1) {
            return (ISCMessage) queue.take();
        }
        else {
            return (ISCMessage) queue.poll(timeout, TimeUnit.MILLISECONDS);
        }
    }

}
