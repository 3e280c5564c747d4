/*
 * Bridges channel messaging onto a JMS provider, where each channel maps to a JNDI-bound
 * destination or else to a topic created on demand. One lazily opened connection and one
 * client-acknowledge session serve both directions. On publish, deliver encodes the payload as
 * JSON text or as a serialized object. On subscribe, one consumer per subscriber and channel
 * decodes incoming JMS messages back into ISCMessages and hands them to the subscriber. deliver,
 * subscribe, unsubscribe, unregister and stop synchronize on the dispatcher. Provider-reported
 * connection errors lead to a reconnect through onException.
 */
package com.belvenix.messaging;

import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.util.DataTools;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.ConnectionMetaData;
import jakarta.jms.Destination;
import jakarta.jms.ExceptionListener;
import jakarta.jms.InvalidDestinationException;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageEOFException;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.ObjectMessage;
import jakarta.jms.ResourceAllocationException;
import jakarta.jms.Session;
import jakarta.jms.StreamMessage;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;

public class JMSMessageDispatcher extends ISCMessageDispatcher
    implements ExceptionListener {
    
    private static Logger   log = new Logger(JMSMessageDispatcher.class.getName());    
    
    /**
     * Topics created by getDestination for channels with no JNDI entry, cached so each channel
     * reuses one topic until closeConnection clears the map.
     */
    private Map<String,Destination>         dynamicDestinationForChannel = Collections.synchronizedMap(new HashMap<String,Destination>());
    /**
     * For each subscriber, the consumer it holds on each channel; a present entry is how subscribe
     * recognizes a repeat call for the same subscriber and channel.
     */
    private Map<ISubscriber,Map<String,MessageConsumer>> messageConsumersForSubscriber = Collections.synchronizedMap(new HashMap<ISubscriber,Map<String,MessageConsumer>>());
    
    /**
     * Static, so it is shared by every instance in the JVM; connect and closeConnection on any
     * instance replace or clear it.
     */
    static ConnectionFactory        connectionFactory;
    Connection                      connection;
    String                          clientID;
    String                          jmsContext;
    String                          jndiPrefix;
    Context                         jndiContext;
    /**
     * Created on the first getSession call and reset to null by stop and closeConnection, so the
     * next use opens a fresh session on the current connection.
     */
    Session                         session;
    boolean                         useDurableTopics = false;
    /**
     * Only the value "json" changes behavior, selecting text messages with JSON bodies; every
     * other value, including the default, sends serialized Java objects.
     */
    String                          messageEncoding = config.getString("messaging.jms.encoding", "java");
    JSTranslater                    jsTrans;                                //  only initialized if messageEncoding = "json"

    public JMSMessageDispatcher() throws Exception {
           
        jmsContext = config.getString("messaging.jms.context", "");
        jndiPrefix = config.getString("messaging.jms.jndiPrefix", null);

        
        // Resolved once here; every later lookup in getDestination and connect uses this context
        // together with the optional jndiPrefix.
        jndiContext = JNDI.bindConfiguredContext(jmsContext);
            
        useDurableTopics = config.getBoolean("messaging.jms.useDurableTopics");
        
        if ("json".equals(messageEncoding)) {
            // Compact output that keeps null map values, so published JSON has no extra whitespace
            // but still carries keys whose value is null.
            jsTrans = JSTranslater.get().enablePrettyPrinting(false).omitNullMapValues(false);
            jsTrans.strictJSONMode();
        }
    }

    public synchronized Destination getDestination(String channel) throws Exception {
        try {
            // A JNDI lookup is attempted on every call, before the cache of dynamically created
            // topics is checked.
            return (Destination) JNDI.lookup(jndiContext, jndiPrefix, channel, Destination.class);
        } catch (Exception e) {
            // not available via JNDI - fall back to a dynamically created topic
            Destination destination = dynamicDestinationForChannel.get(channel);
            if (destination != null) return destination;
            log.info("Destination for channel '"+channel+"' not available via JNDI - dynamically creating");
            // The topic is created through getSession, which opens the connection if needed, so a
            // failed first lookup can be what starts the JMS connection.
            destination = getSession().createTopic(channel);            
            dynamicDestinationForChannel.put(channel, destination);
            return destination;
        }
    }
    
    public boolean getUseDurableTopics() {
        return this.useDurableTopics;
    }

    public void setClientID(String clientID) throws Exception {
        this.clientID = clientID;
    }
    
    public Session getSession() throws Exception {
        if (this.session == null) {
            // Non-transacted with CLIENT_ACKNOWLEDGE, so a consumed message stays unacknowledged
            // until the listener in subscribe calls acknowledge.
            session = getConnection().createSession(false, Session.CLIENT_ACKNOWLEDGE);
        }
        
        return session;
    }
    
    /**
     * Connects lazily; a JMSException during connect is logged and rethrown, while other
     * exceptions, such as no factory being found, propagate without logging here.
     */
    public Connection getConnection() throws Exception {
        try {
            if (connection == null)
                connect();
        } catch (JMSException e) {
            log.forceError("Failed to connect to JMS server", e);
            throw e;
        }
        return connection;
    }

    public void connect() throws Exception {
        
        // Any earlier connection is closed first, which also clears the session and the cached
        // dynamic topics, so connect serves as reconnect too.
        if (connection != null ||
            connectionFactory != null)
            closeConnection();

        connectionFactory = null;
        
        // Look up the generic ConnectionFactory first, then fall back to the
        // topic and queue connection factory names.
        try {
            // Three configurable JNDI names are tried in order: the generic connection factory,
            // then the topic factory, then the queue factory. The first lookup that returns a
            // non-null factory wins, and lookup failures are skipped silently.
            connectionFactory = (ConnectionFactory) JNDI.lookup
                    (jndiContext, 
                     jndiPrefix, 
                     config.getString("messaging.jms.connectionFactory", 
                                      "ConnectionFactory"), 
                     ConnectionFactory.class);
        } catch (Exception e) {
        }
        
        if (connectionFactory == null) 
        {
            try {
                connectionFactory = (ConnectionFactory) JNDI.lookup(jndiContext, 
                                                jndiPrefix,
                                                config.getString("messaging.jms."
                                                                +"topicConnectionFactory", 
                                                                 "TopicConnectionFactory"), 
                                                ConnectionFactory.class);
            } catch (Exception e) {
                // not found - try the name for the queue factory
                    
            }
        }
        
        if (connectionFactory == null) {
            try {
                connectionFactory = (ConnectionFactory) JNDI.lookup(jndiContext, 
                                                jndiPrefix,
                                                config.getString("messaging.jms."
                                                                 +"queueConnectionFactory", 
                                                                 "QueueConnectionFactory"),
                                                ConnectionFactory.class);
            } catch (Exception e) {}
        }    
            
        if (connectionFactory == null) 
            throw new Exception("Unable to find any JMS factories - check your server.properties configuration."
                                +" You must provide a messaging.jms.connectionFactory entry that points to a jakarta.jms.ConnectionFactory"
                                +" instance exposed vi JNDI");
                
        
        connection = connectionFactory.createConnection();
        // The client ID has to be applied before the connection is otherwise used, since JMS
        // rejects setClientID afterwards; subscribe relies on it for durable subscriptions.
        if (clientID!=null)
            connection.setClientID(clientID);
        try {
            ConnectionMetaData cmd = connection.getMetaData();
            log.info("Initializing JMS connection" 
                            +" - JMS API version: "+cmd.getJMSVersion()
                            +" - provider: "+cmd.getJMSProviderName()
                            +" version "+cmd.getProviderVersion()
                            +" clientID: "+clientID
                            +" message encoding: "+messageEncoding);
        } catch (Exception e) { log.warn("Unable to obtain JMS connection metadata", e); }
        
        try {
            // Registers this dispatcher so provider-reported connection failures reach
            // onException; a provider that refuses the listener is tolerated.
            connection.setExceptionListener(this);
        } catch (Exception e) {
        }
        // Consumers receive no messages until the connection is started.
        connection.start();

    }
    
    /**
     * Only these four exception types cause a reconnect, and any other JMSException is ignored. A
     * failed reconnect is logged rather than thrown, because this runs on a provider callback.
     */
    public void onException(JMSException e) {
        if (e instanceof jakarta.jms.IllegalStateException
                || e instanceof InvalidDestinationException
                || e instanceof MessageEOFException
                || e instanceof ResourceAllocationException) {
            log.warn("caught exception, attempting to reconnect", e);
            try {
              connect();
            } catch (Exception ee) {
             log.forceError("Unable to reconnect to server", ee);
            }
        }
    }
    
    /**
     * Closes the session, forgets every subscriber's consumers, then closes the connection. A
     * failure closing the session is swallowed so the cleanup in finally and the connection close
     * still run.
     */
    public synchronized void stop() {
        log.debug("JMS Connection (clientID: "+clientID+") stopping");
        try {
            if (session != null) {
                log.debug("closing session");
                session.close();
            }
        } catch (Exception e) {
        } finally {
            session=null;
            messageConsumersForSubscriber.clear();
        }
        closeConnection();        
    }
    
    /**
     * Not synchronized, unlike stop. Even when close throws, the finally block nulls the
     * connection, the shared factory and the session and clears the dynamic topics.
     */
    public void closeConnection() {
        log.debug("JMS Connection (clientID: "+clientID+") closing JMS connection");
        try {
            if (connection != null)
                connection.close();
        } catch (JMSException e) {
            // no-op
        } finally {
            connection = null;
            connectionFactory = null;
            session = null;
            dynamicDestinationForChannel.clear();
        }
    }
    
    public void destroy() {
        stop();        
    }

    /**
     * Each target channel gets its own JMS message and a short-lived producer, so a message for
     * [a, b] is sent twice, once per destination. An exception on one channel aborts the channels
     * after it.
     */
    public synchronized void deliver(ISCMessage iscMessage) throws Exception {
        
        Iterator i = iscMessage.getTargetChannels().iterator();
        while (i.hasNext()) {
            String channel = (String) i.next();
            Destination destination = getDestination(channel);
            
            Session session = getSession();
        
            Message message = null;
            Object data = iscMessage.getData();
            
            if ("json".equals(messageEncoding)) {
                message = session.createTextMessage(jsTrans.toJS(data));
            }
            else {
                // With any encoding other than JSON the payload must be Serializable; otherwise
                // this cast throws ClassCastException and the remaining channels are not sent.
                message = session.createObjectMessage((java.io.Serializable)data);
            }
            
            MessageProducer producer = getSession().createProducer(destination);        
            producer.send(message);
            producer.close();
        }
    }
    
    /**
     * Creates at most one consumer per subscriber and channel. A repeat call for the same pair
     * returns without change, so a different selector on the second call has no effect.
     */
    public synchronized void subscribe(final ISubscriber subscriber, 
                                       final String channel, 
                                       String selector)
        throws Exception {
        
        Map<String,MessageConsumer> messageConsumerForChannel = messageConsumersForSubscriber.computeIfAbsent(subscriber, s -> new HashMap<String,MessageConsumer>());
        if (messageConsumerForChannel.get(channel) == null) {
        
            Destination destination = getDestination(channel);
            
            MessageConsumer consumer = null;
            // A durable subscription named after the channel is used only when the destination is
            // a topic, a client ID was set and useDurableTopics is on; otherwise a plain consumer
            // with the selector is created.
            if (destination instanceof Topic
                && clientID != null
                && useDurableTopics)
                consumer = getSession().createDurableSubscriber((Topic)destination, channel, selector, false);
            else            
              consumer = getSession().createConsumer(destination, selector);
            consumer.setMessageListener(new MessageListener() {
                public void onMessage(Message jmsMessage) {
                    try {
                        ISCMessage iscMessage = convertToISCMessage(jmsMessage, channel);
                        subscriber.send(iscMessage);
                        // Acknowledged only after the subscriber accepted the message. If
                        // conversion or send throws, acknowledge is skipped and the error is
                        // logged; in client-acknowledge mode an acknowledge covers every message
                        // the session has consumed so far.
                        jmsMessage.acknowledge();
                    } catch (Exception e) {
                        log.error("Unable to deliver/acknowldge jms message", e);
                    }
                }
            });
                    
            messageConsumerForChannel.put(channel, consumer);

        }        
    }       
    public synchronized void unsubscribe(ISubscriber subscriber, String channel)
        throws Exception {
        Map<String,MessageConsumer> messageConsumerForChannel = messageConsumersForSubscriber.get(subscriber);
        // Removing the consumer from the map first means a repeated unsubscribe for the same pair
        // finds nothing and does nothing; errors while detaching or closing are swallowed.
        MessageConsumer messageConsumer = messageConsumerForChannel == null ? null : messageConsumerForChannel.remove(channel);
        if (messageConsumer != null) {
            try {
                messageConsumer.setMessageListener(null);
            } catch (JMSException e) {
            }
            try {
                messageConsumer.close();
            } catch (JMSException e) {
            }
        }
    }

    public synchronized void unregister(ISubscriber subscriber) throws Exception {
        Map<String,MessageConsumer> messageConsumerForChannel = messageConsumersForSubscriber.get(subscriber);
        if (messageConsumerForChannel != null) {
            // Iterates over a copy of the channel names because unsubscribe removes entries from
            // the same map.
            for (String channel : new ArrayList<String>(messageConsumerForChannel.keySet())) unsubscribe(subscriber, channel);
        }
        messageConsumersForSubscriber.remove(subscriber);
    }
    
    /**
     * Decodes by JMS message type. BytesMessage and TextMessage bodies become strings, which the
     * JSON encoding then parses. A MapMessage becomes a HashMap of its entries, an ObjectMessage
     * yields its object, and a StreamMessage is rejected. A body that fails JSON parsing is logged
     * and kept as the raw string.
     */
    public ISCMessage convertToISCMessage(Message jmsMessage, String channel)
        throws Exception {
        Object data = null;
        if (jmsMessage instanceof BytesMessage) {
            // Raw bytes carry no type information, so they are accepted only when the JSON
            // encoding says how to read them.
            if (!"json".equals(messageEncoding))  throw new Exception("You must set messaging.jms.encoding in your server.properties to specify an encoding for BytesMessages");
            
            long bodyLength = ((BytesMessage)jmsMessage).getBodyLength();
            if (bodyLength != 0) {
              // The body length is cast to int, and the bytes are decoded with the platform
              // default charset.
              byte[] buf = new byte[(int)bodyLength];
              ((BytesMessage)jmsMessage).readBytes(buf);
              data = new String(buf);
              try {
                data = jsTrans.fromJS((String) data);
              } catch (UnconvertableException ue) {
                log.error("Unable to convert message to JSON: " + data, ue);
              }
            } else {
              // An empty body leaves data null, which the ISCMessage constructor logs and replaces
              // with an empty string; a message of a type not matched below ends the same way.
              log.debug("Null message body received");
            }
        } 
        else if (jmsMessage instanceof MapMessage) {
            Map map = new HashMap();
            Enumeration e = ((MapMessage)jmsMessage).getMapNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                map.put(key, ((MapMessage)jmsMessage).getObject(key));
            }
            data = map;
        } 
        else if (jmsMessage instanceof ObjectMessage) {
            data = ((ObjectMessage)jmsMessage).getObject();
        } 
        else if (jmsMessage instanceof StreamMessage) {
            throw new Exception("StreamMessage encoding is not supported at this time");
        }
        else if (jmsMessage instanceof TextMessage) {
            data = ((TextMessage)jmsMessage).getText();
            if ("json".equals(messageEncoding)) {
                try {
                  data = jsTrans.fromJS((String) data);
                } catch (UnconvertableException ue) {
                  log.error("Unable to convert message to JSON: " + data, ue);
                }
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Decoded jmsMessage for channel: "+channel+" data: "+DataTools.prettyPrint(data));
        }            
            
        // The JMS message ID becomes the ISCMessage ID, so incoming messages never draw a new
        // counter-based ID.
        return new ISCMessage(channel, (Serializable)data, jmsMessage.getJMSMessageID());
    }

}
