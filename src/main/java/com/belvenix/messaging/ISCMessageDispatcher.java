/*
 * Defines the channel-based publish/subscribe contract that concrete dispatchers implement, and
 * hands out one cached dispatcher per configured class name. Callers get a dispatcher through
 * instance, then subscribe subscribers to channels, send messages, and unsubscribe or unregister.
 * send simply forwards to the abstract deliver. The selector-less, map-based and list-based
 * overloads all reduce to the abstract per-channel subscribe and unsubscribe, so a subclass only
 * has to implement those.
 */
package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ISCMessageDispatcher {
    static Config           config = Config.getGlobal();                       
    private static Logger   log = new Logger(ISCMessageDispatcher.class.getName());    
    /**
     * Keyed by the configured class name, so changing messaging.dispatcherImplementer yields a new
     * instance on the next call while the old one stays cached.
     */
    private static final Map<String,ISCMessageDispatcher> instances = new HashMap<String,ISCMessageDispatcher>();
    
    // the JVM's one dispatcher of the configured class
    public static synchronized ISCMessageDispatcher instance() throws Exception {
        String implementer = config.getString("messaging.dispatcherImplementer");
        ISCMessageDispatcher dispatcher = instances.get(implementer);
        if (dispatcher == null) {
            dispatcher = (ISCMessageDispatcher) Reflection.instantiateClass(implementer);
            instances.put(implementer, dispatcher);
        }
        return dispatcher;
    }
    public static ISCMessageDispatcher instance(RequestContext context) throws Exception {
        // the context is not used by the configured lookup
        return instance();
    }
    
    
    
    abstract public void subscribe(ISubscriber subscriber, String channel, String selector)
        throws Exception;
   
    abstract public void unsubscribe(ISubscriber subscriber, String channel)
        throws Exception;

    
    // Dispatchers that support a messaging clientID override this.
    public void setClientID(String clientID) throws Exception {
        throw new Exception("setClientID not supported on "+this.getClass().getName());
    }
    /**
     * No-op by default; subclasses that keep per-subscriber state override register and
     * unregister.
     */
    public void register(ISubscriber sub) throws Exception { }
    public void unregister(ISubscriber sub) throws Exception { }
    public void subscribe(ISubscriber sub, String chan) throws Exception {
        subscribe(sub, chan, null);
    }
    
    @SuppressWarnings("unchecked")
    public void subscribe(ISubscriber sub, Map<String,?> channels) throws Exception {
        // Each key is a channel name, and its value, if non-null, must be a Map whose String
        // "selector" entry becomes the selector. For example, {"news": {"selector": "x > 1"},
        // "chat": null} subscribes to news with that selector and to chat with none.
        if (channels != null) {
            Iterator i = channels.keySet().iterator();
            while (i.hasNext()) {
                String channel = (String)i.next();
                Map dataChannel = channels.get(channel) == null ? null 
                                    : (Map) channels.get(channel);
                String selector = dataChannel == null || dataChannel.get("selector") == null ? null :
                                   (String) dataChannel.get("selector");
                            
                subscribe(sub, channel, selector);
            }
        }
    }
    /**
     * Unsubscribes channel by channel in list order; an exception from one channel ends the loop
     * and leaves the later channels subscribed.
     */
    public void unsubscribe(ISubscriber sub, List<String> channels) throws Exception {
        Iterator i = channels.iterator();
        while (i.hasNext()) {
            String channel = (String) i.next();
            unsubscribe(sub, channel);
        }
    }
    public void send(ISCMessage msg) throws Exception {
        deliver(msg);
    }
    public abstract void deliver(ISCMessage msg) throws Exception;
    
    abstract public void stop();
    
    abstract public void closeConnection();

    /**
     * Default for dispatchers that cannot answer membership queries; callers must expect this
     * exception.
     */
    public boolean isSubscribed(ISubscriber sub, String channel) throws Exception {
        throw new Exception("Not valid for this dispatcher");
    }

    
}
