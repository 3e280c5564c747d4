/*
 * Routes messages between subscribers inside one JVM. Channel membership lives in static maps
 * shared by every instance and guarded by the class lock. subscribe and unsubscribe keep the
 * channel-to-subscriber and subscriber-to-channel maps consistent with each other. deliver reads
 * both maps to build one message per subscriber, narrowed to the channels that subscriber joined.
 * Sending happens outside the lock, so a slow or failing subscriber neither blocks other callers
 * nor stops delivery to the rest.
 */
package com.belvenix.messaging;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalMessageDispatcher extends ISCMessageDispatcher {
    private static Logger log = new Logger(LocalMessageDispatcher.class.getName());
    
    private static final Map<String,Set<ISubscriber>> channelToSubscriberMap = new HashMap<String,Set<ISubscriber>>();
    /**
     * Holds the first non-null selector given for each channel; later selectors are ignored, and
     * any subscriber leaving the channel drops the entry for all of them.
     */
    private static final Map<String,String>           selectorForSubscribedChannelMap = new HashMap<String,String>();
    private static final Map<ISubscriber,Set<String>> subscriberToChannelMap = new HashMap<ISubscriber,Set<String>>();
    /**
     * Consulted only by isRegistered; subscribe works without a prior register.
     */
    private static final Set<ISubscriber> localSubscribers = new HashSet<ISubscriber>();
    String clientID;

    public void setClientID(String clientID) throws Exception {
        this.clientID = clientID;
    }
    public void register(ISubscriber sub) throws Exception {
        synchronized (LocalMessageDispatcher.class) {
            localSubscribers.add(sub);
        }
    }

    public boolean isRegistered(ISubscriber sub) throws Exception {
        synchronized (LocalMessageDispatcher.class) {
            return localSubscribers.contains(sub);
        }
    }
    public void unregister(ISubscriber sub) throws Exception {
        synchronized (LocalMessageDispatcher.class) {
            Set<String> channels = subscriberToChannelMap.get(sub);
            // Copies the channel set because unsubscribe removes from the original while it is
            // being iterated.
            if (channels != null) channels = new HashSet<String>(channels);
            if (channels != null) {
                log.debug("unregistering channels: "+DataTools.prettyPrint(channels));
                Iterator<String> i = channels.iterator();
                while (i.hasNext()) {
                    String channel = i.next();
                    log.debug("unregistering channel: "+channel);
                    unsubscribe(sub, channel);
                }
            }
            localSubscribers.remove(sub);
        }        
    }
    /**
     * A null subscriber is rejected before the lock is taken; subscribing twice to the same
     * channel leaves both maps unchanged because they hold sets.
     */
    public void subscribe(ISubscriber sub, String chan, String selector) throws Exception {
        if (sub == null) {
            Exception e = new Exception("Subscriber is null");
            log.warn("Subscriber is null", e);
            throw e;
        }
        synchronized (LocalMessageDispatcher.class) {
            Set<String> channels = subscriberToChannelMap.get(sub);
            if (channels == null) {
                channels = new HashSet<String>();
                subscriberToChannelMap.put(sub, channels);
            }
            channels.add(chan);
            Set<ISubscriber> subscribers = channelToSubscriberMap.get(chan);
            if (subscribers == null) {
                subscribers = new HashSet<ISubscriber>();
                channelToSubscriberMap.put(chan, subscribers);
            }
            subscribers.add(sub);
            if (selectorForSubscribedChannelMap.get(chan) == null && selector != null) {
                selectorForSubscribedChannelMap.put(chan, selector);
            }
        }
    }
    public void unsubscribe(ISubscriber sub, String chan) throws Exception {
        synchronized (LocalMessageDispatcher.class) {
            Set<ISubscriber> subscribers = channelToSubscriberMap.get(chan);
            if (subscribers != null) subscribers.remove(sub); 
            Set<String> channels = subscriberToChannelMap.get(sub);
            if (channels != null) {
                channels.remove(chan);
                // A subscriber with no channels left is removed from the map, so isSubscribed and
                // deliver treat it as unknown.
                if (channels.isEmpty()) {
                    subscriberToChannelMap.remove(sub);
                }
            }
            selectorForSubscribedChannelMap.remove(chan);
        }
    } 
    
    public boolean isSubscribed(ISubscriber sub, String channel) throws Exception {
        synchronized (LocalMessageDispatcher.class) {
            Set<String> channels = subscriberToChannelMap.get(sub);
            if (channels != null) {
                if (channels.contains(channel)) return true;
            }
            
            return false;
        }
    }
    
    public void deliver(ISCMessage msg) throws Exception {
        List<String> targetChannels = msg.getTargetChannels();
        // A message with a null channel list is dropped without any log entry.
        if (targetChannels == null) {
            return;
        }
        
        Map<ISubscriber,ISCMessage> targetSubscriberToMessageMap =
            new HashMap<ISubscriber,ISCMessage>();
        
        // Targets are computed under the lock and collected in a map, then sent after the lock is
        // released.
        synchronized (LocalMessageDispatcher.class) {
            
            Iterator<String> i = targetChannels.iterator();
            while (i.hasNext()) {
                String channel = i.next();
                log.debug("sending message to channel: "+channel);
                Set<ISubscriber> channelMembers = channelToSubscriberMap.get(channel);
                if (channelMembers == null) {
                    continue;
                }
                
                Iterator<ISubscriber> j = channelMembers.iterator();
                while (j.hasNext()) {
                    ISubscriber subscriber = j.next();
                    
                    // A subscriber on several target channels is visited once per channel, but
                    // only the first visit builds its message, so a subscriber on both a and b
                    // gets one copy of a message sent to [a, b].
                    if (targetSubscriberToMessageMap.containsKey(subscriber)) {
                        // Avoid sending duplicate messages to the same subscriber
                        continue;
                    }
                    
                    // we want to narrow the list of channels this subscriber gets to
                    // only those channels to which they are subscribed
                    List<String> channelsIntersection =
                    DataTools.setIntersection(targetChannels, 
                                              subscriberToChannelMap.get(subscriber));
                    // Each subscriber gets its own ISCMessage that shares the original data and
                    // ID, with its channel list cut to the overlap: a message for [a, b] reaching
                    // a subscriber on b and c lists only [b].
                    ISCMessage targetedMessage = new ISCMessage(channelsIntersection, msg.getData(), msg.getID());
                    
                    targetSubscriberToMessageMap.put(subscriber, targetedMessage);
                }
            }
            
        }

        Iterator<Map.Entry<ISubscriber,ISCMessage>> i = targetSubscriberToMessageMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<ISubscriber,ISCMessage> e =  i.next();
            ISubscriber  s = e.getKey();
            ISCMessage targetedMessage = e.getValue();
            
            try {
                // A failure is logged for that subscriber alone, and delivery continues to the
                // remaining ones.
                s.send(targetedMessage);
            } catch (Exception ee) {
                log.warn("Failed to deliver messsage "+(targetedMessage == null ? "NULL" : targetedMessage.getID())+" to subscriber '"+(s == null ? "NULL" : Integer.valueOf(s.hashCode()))+"' delivering to channel(s): "+(targetedMessage == null ? "NULL" : targetedMessage.getTargetChannels()), ee);
            }
        }
        
        
    } 

    /**
     * Nothing to release, since this dispatcher holds no external connection.
     */
    public void stop() { }
    public void closeConnection() { }
}
