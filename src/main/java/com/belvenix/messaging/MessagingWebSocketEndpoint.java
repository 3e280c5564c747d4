package com.belvenix.messaging;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerApplicationConfig;
import jakarta.websocket.server.ServerEndpointConfig;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Websocket endpoint for realtime messaging.
 * <p>
 * This class follows the Websocket endpoint specification from a class that:
 * <ol>
 *     <li>Extends {@code jakarta.websocket.Endpoint}
 *     <li>Implements {@code onOpen()}
 *     <li>Implements {@code onClose()}
 *     <li>Implements {@code onError()}
 *     <li>Handles commands sent by the client via
 *         a dedicated {@code MessageHandler.Whole<String>}
 * </ol>
 */
public class MessagingWebSocketEndpoint
extends Endpoint
implements ServerApplicationConfig
{
	/**
	 * Shared by every connection instance. It is set once in the static initializer below.
	 */
	protected static Config config;

    /** Logger for all server-side logging. */
	protected static Logger log;

    protected static JSTranslater jsTrans;

    /** Keepalive interval passed to the client in the connect callback
     * (configured via 'messaging.websocket.keepaliveInterval').
     */
    protected int keepaliveInterval = -1;

    /** Connection time-to-live passed to the client in the connect callback
     * (configured via 'messaging.websocket.connectionTTL').
     */
    protected int connectionTTL = 0;

    /** Length of time to wait before re-establishing a keepalive if it failed */
    protected int keepaliveReestablishDelay = -1;

    /** Connect timeout passed to the client in the connect callback
     * (configured via 'messaging.websocket.connectTimeout').
     */
    protected int connectTimeout = -1;

    /** Time (in ms) after which an async remote send is considered expired if it hasn't
     * yet been fulfilled. Default is 20s; configurable via 'messaging.websocket.async.timeout' in
     * server.properties */
    protected long asyncTimeout = 20000;

    /** The client ID provided by the browser client web application */
    protected String clientID = null;

    /** The ID of this connection, provided by the client in the query string */
    protected String connectionID = null;

    protected ISCMessageDispatcher dispatcher = null;
    protected ISubscriber subscriber = null;
    protected Session session = null;
    protected RemoteEndpoint.Basic remoteEndpointBasic = null;
    protected RemoteEndpoint.Async remoteEndpointAsync = null;
    protected Future asyncSendFuture = null;
    private final Object BASIC_LOCK = new Object();
    private final Object ASYNC_LOCK = new Object();
    static {
        // Runs once when the class loads, before any connection. ISCInit.go is called before the
        // global Config is read.
        ISCInit.go(MessagingWebSocketEndpoint.class);
        config = Config.getGlobal();
        log = new Logger(MessagingWebSocketEndpoint.class.getName());
        jsTrans = JSTranslater.instance();
    }

    /** Standard Java endpoint callback method for when a new connection is opened.
     * Registers a subscriber with the message dispatcher so that messages are sent to
     * this endpoint, then sends the connect callback to the client.
     * @param session  The current session
     * @param endpointConfig  Configuration data for this endpoint
     */
	@Override
	public void onOpen(Session session, EndpointConfig endpointConfig) {
        log.debug("In WebsocketEndpoint.onOpen() for endpoint '" + this.hashCode() + "'");
        // Config for client interaction and configuring parameters
        this.keepaliveInterval 			= config.getInt("messaging.websocket.keepaliveInterval",-1);
        // These settings are only forwarded to the client in the connect callback. When unset, the
        // defaults (-1, 0, -1, -1) are sent as they are.
        this.connectionTTL 				= config.getInt("messaging.websocket.connectionTTL",0);
        this.keepaliveReestablishDelay 	= config.getInt("messaging.websocket.keepaliveReestablishDelay",-1);
        this.connectTimeout 			= config.getInt("messaging.websocket.connectTimeout",-1);
        // Stored before any send, since doSendText returns silently while session is null.
        this.session = session;
        // Exactly one of remoteEndpointAsync and remoteEndpointBasic is set per connection.
        // doSendText picks its path from which one is non-null.
        if (config.getBoolean("messaging.websocket.async", false)) {
            remoteEndpointAsync = session.getAsyncRemote(); // We get this early and re-use it
            asyncTimeout = config.getLong("messaging.websocket.async.timeout", asyncTimeout);
            // The same asyncTimeout also bounds the wait on the previous future in doSendText.
            remoteEndpointAsync.setSendTimeout(asyncTimeout);
            log.debug("Using async endpoint (messaging.websocket.async: true, timeout: " + asyncTimeout + ")");
            try {
                // With batching off, each sendText goes out immediately instead of waiting in a
                // buffer.
                remoteEndpointAsync.setBatchingAllowed(false);
            } catch (IOException ignore) { }
        } else {
            log.debug("Using synchronous endpoint (messaging.websocket.async: false)");
            remoteEndpointBasic = session.getBasicRemote();  // We get this early and re-use it
            try {
                remoteEndpointBasic.setBatchingAllowed(false);
            } catch (IOException ignore) { }
        }

        // Any failure from here on, including a bad connectionID or channel literal, is logged and
        // the session is closed by cleanup(false).
        try {
            // Extract params from query string
            Map queryParams = ServletTools.parseQueryString(session.getQueryString());
            this.clientID = (String)queryParams.get("clientID");
            this.connectionID = (String)queryParams.get("connectionID");
            // connectionID is pasted unescaped between single quotes in every hand-built outbound
            // message, so only identifiers are accepted. Anything else aborts the connection
            // through the catch below.
            if (!DataTools.isIdentifier(connectionID)) {
                throw new Exception("connectionID is not a valid identifier: " + DataTools.escapeHTML(connectionID));
            }
            // subscribedChannels arrives as a JS literal and is decoded into a map of channels.
            Map channels = (Map)jsTrans.fromJS((String)queryParams.get("subscribedChannels"));

            // Init dispatcher, subscriber
            config.getString("messaging.subscriberImplementer");
            this.subscriber = new ISCWebSocketSubscriber(this);
            this.dispatcher = ISCMessageDispatcher.instance();
            // clientID is optional and is set on the shared dispatcher only when the query string
            // supplies it.
            if (this.clientID != null) this.dispatcher.setClientID(this.clientID);
            // The subscriber is registered before it is subscribed to the channels map.
            this.dispatcher.register(this.subscriber);
            this.dispatcher.subscribe(this.subscriber, channels);

            // Register the callback for messages from the client
            this.session.addMessageHandler(new ISCMessageHandler(this));

            // Sent last, once the subscriber is registered and the handler installed. It also
            // needs a non-null dispatcher for its class name.
            this.sendConnectCallback();
        } catch (Exception e) {
            log.error("Exception onOpen", e);
            cleanup(false);
        }
	}

    /** Log and clean up the closed connection */
    @Override
    public void onClose(Session session, CloseReason closeReason) {
        CloseReason.CloseCode closeCode = closeReason.getCloseCode();
        if (closeCode == CloseReason.CloseCodes.CANNOT_ACCEPT
            || closeCode == CloseReason.CloseCodes.TOO_BIG
            || closeCode == CloseReason.CloseCodes.VIOLATED_POLICY
            || closeCode == CloseReason.CloseCodes.UNEXPECTED_CONDITION)
        {
            // Serious failures, such as a message the container can't handle,
            // are indicated with the above close codes
            log.error("Websocket closed unexpectedly: " + closeReason);
        }
        // TOO_BIG gets both the error above and this limits report. Either value may print as null
        // on containers that getWebSocketConfigParam does not recognise.
        if (closeCode == CloseReason.CloseCodes.TOO_BIG) {
            // Give diagnostic info to help the server admin debug the size problem
            log.warn("Websocket message size limits - max text: "
                     + getWebSocketConfigParam(session, "getMaxTextMessageBufferSize")
                     + ", max binary: " + getWebSocketConfigParam(session, "getMaxBinaryMessageBufferSize"));
        }
        log.debug("In WebsocketEndpoint.onClose() for endpoint '" + this.hashCode() + "' with close code " + closeCode);
        // Passing true avoids closing a session that is already closing.
        cleanup(true);
    }

    /** Log and clean up the connection after an error */
    @Override
    public void onError(Session session, Throwable thr) {
        log.debug("In WebsocketEndpoint.onError() for endpoint '" + this.hashCode() + "'");
        // Unlike onClose, this closes the session itself.
        cleanup(false);
    }

    /** This method captures all cleanup to be performed when a connection is closed, whether that be
     *  normally by the client or unexpectedly.
     * @param calledFromOnClose - Whether this method is being called from within onClose - if this is the
     *                            case, we obviously don't want to close it again!
     */
    public void cleanup(boolean calledFromOnClose) {
        // This can run more than once, for example after a failed send and then from onClose. Each
        // step is skipped once its field is null.
        log.debug("In WebsocketEndpoint.cleanup() for endpoint '" + this.hashCode() + "'");
        this.stopDispatcher();
        // Clearing the remotes makes later doSendText calls return without sending.
        if (remoteEndpointBasic != null) {
            remoteEndpointBasic = null;
        }
        if (remoteEndpointAsync != null) {
            remoteEndpointAsync = null;
        }
        if (!calledFromOnClose) {
            // session is set to null even when close() throws.
            if (session != null) try {
                session.close();
            } catch (Exception ignore) {
            } finally {
                session = null;
            }
        }
    }

    /** This method takes this connection's subscriber off the dispatcher, which others share */
    public void stopDispatcher() {
        if (dispatcher != null) {
            if (subscriber != null) {
                // subscriber is cleared only when unregister succeeds. dispatcher is dropped
                // regardless, so a failed unregister is not retried.
                try { dispatcher.unregister(this.subscriber); subscriber = null; } catch (Exception ignore) { }
            }
            dispatcher = null;
        }
    }

    /**
     * Push-only bridge from the shared dispatcher to one endpoint. The dispatcher calls send(),
     * and polling is not supported.
     */
    private static class ISCWebSocketSubscriber implements ISubscriber {
        MessagingWebSocketEndpoint webSocketEndpoint;

        private ISCWebSocketSubscriber(MessagingWebSocketEndpoint thisConn) {
            webSocketEndpoint = thisConn;
            log.debug("Created WebSocketSubscriber '" + this.hashCode()
                      + "' for endpoint '" + thisConn.hashCode() + "'");
        }

        @Override
        public void send(ISCMessage msg) throws Exception {
            log.debug("In send() for WebSocketSubscriber '" + this.hashCode()
                      + "' for endpoint '" + webSocketEndpoint.hashCode()
                      + "'.  Message is [" + msg.getData().toString() + "]");
            try {
                webSocketEndpoint.sendMessage(msg);
            } catch (Exception e) {
                // A failed send tears down this connection, then rethrows so the dispatcher sees
                // the failure.
                webSocketEndpoint.cleanup(false);
                throw e;
            }
        }

        @Override
        public ISCMessage nextMessage(long timeoutMillis) throws Exception {
            throw new Exception("nextMessage() not supported");
        }
    }

    /** This is the callback that receives inbound messages from realtime messaging clients. */
    private static class ISCMessageHandler
    implements MessageHandler.Whole<String>
    {
        MessagingWebSocketEndpoint webSocketEndpoint;

        private ISCMessageHandler(MessagingWebSocketEndpoint thisConn) {
            webSocketEndpoint = thisConn;
        }

        @Override
        public void onMessage(String strMsg) {
            Map msgFromJs;
            try {
                // Each inbound text must be a JS object literal with a "command" key. A missing
                // command is ignored, and any exception is logged without closing the connection.
                msgFromJs = (Map)jsTrans.fromJS(strMsg);
                String command = (String)msgFromJs.get("command");
                if (command != null) {
                    if ("send".equals(command)) {
                        List channels = (List)msgFromJs.get("sendToChannels");
                        Object data = msgFromJs.get("data");
                        ISCMessage msgToSend = new ISCMessage(channels, data);
                        log.debug("In ISCMessageHandler.onMessage() for " + "'" + "send"
                                  + "' to channel(s) " + channels + ".  Message is " + data);
                        // After clientConnTerminate or cleanup the dispatcher is null. A later
                        // "send" then fails here and is only logged by the catch below.
                        webSocketEndpoint.dispatcher.deliver(msgToSend);
                    } else if ("keepalive".equals(command)) {
                        webSocketEndpoint.sendKeepalive();
                    } else if ("clientConnTerminate".equals(command)) {
                        webSocketEndpoint.clientConnTerminate();
                    } else {
                        log.warn("Ignored unknown command from client: " + command);
                    }
                }
            } catch (Exception e) {
                log.error("Failure in onMessage handler", e);
            }
        }
    }

    /** Helper method to send a text message to the client
     * @param text  String content to be sent to the client
     */
    protected void doSendText(String text) throws Exception {
        // The path is chosen by whichever remote onOpen set. It is checked again under the lock
        // because cleanup can clear it from another thread.
        if (remoteEndpointAsync != null) {
            synchronized(ASYNC_LOCK) {
                if (remoteEndpointAsync == null || session == null || !session.isOpen())
                    return;
                if (asyncSendFuture != null) {
                    // We keep track of the previous future. The large majority of the time, this will be
                    // done, so this call will be a no-op. If there was a connection issue, though, then
                    // this call will throw a TimeoutException, at which point we can close the session.
                    try {
                        // Waits up to asyncTimeout for the previous send before starting a new
                        // one, so at most one async send is in flight per connection. With the
                        // 20000 ms default, a stalled client holds this thread for up to 20 s
                        // before the TimeoutException.
                        asyncSendFuture.get(asyncTimeout, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException te) {
                        log.warn("Attempt to complete a previous async remote send timed out after "
                                + asyncTimeout + "ms.  Connection to this client will now be cleaned up; "
                                + "the client will re-establish the connection in a few seconds if it is still active");
                        asyncSendFuture = null;
                        // The rethrow reaches ISCWebSocketSubscriber.send, which then cleans up
                        // the whole connection.
                        throw te;
                    }
                }
                // The returned future is not awaited here. Its outcome is only checked by the next
                // call.
                asyncSendFuture = remoteEndpointAsync.sendText(text);

            }
        } else {
            // sendText on the basic remote blocks. The lock keeps sends on this connection one at
            // a time.
            synchronized(BASIC_LOCK) {
                if (remoteEndpointBasic == null || session == null
                    || !session.isOpen()) return;
                // Note that this doesn't mean that the other side has it yet
                remoteEndpointBasic.sendText(text);
            }
        }
    }

    /** Send to the client the confirmation that the connection has been closed. */
    public void clientConnTerminate() throws Exception {
        String msg = "";
        // Unregistering first means no further channel messages are pushed after the completion
        // notice, while the session stays open.
        this.stopDispatcher();
        // Built as a JS object literal with single-quoted values, not strict JSON. The client's
        // translator has to accept that form.
        msg += "{";
        msg += "  command: 'clientConnTerminateComplete'";
        msg += "  ,connectionID: '" + this.connectionID + "'";
        msg += "}";
        doSendText(msg);
    }

    /** Send to the client the message indicating the server side is alive. */
    public void sendKeepalive() throws Exception {
        String msg = "";
        msg += "{";
        msg += "  command: 'keepalive'";
        msg += "  ,connectionID: '" + this.connectionID + "'";
        msg += "}";
        doSendText(msg);
    }
    
    /** Send to the client the message with config data for the current
     * connection and dispatcher.  This is called once the connection is
     * opened to configure the JavaScript client for operating on this
     * particular connection.
     */
    public void sendConnectCallback() throws Exception {
        String msg = "";
        boolean useDurableTopics = false;
        String dispatcherName = dispatcher.getClass().getName();
        if (dispatcherName.equals("com.belvenix.messaging.JMSMessageDispatcher")) {
            // Read only for the JMS dispatcher, and without a default.
            useDurableTopics = config.getBoolean("messaging.jms.useDurableTopics");
        }
        msg += "{";
        msg += "  command: 'connectCallback'";
        msg += "  ,connectionID: '" + this.connectionID + "'";
        msg += "  ,config: {";
        msg += "    keepaliveInterval: " + this.keepaliveInterval;
        msg += "    ,connectionTTL: " + this.connectionTTL;
        msg += "    ,connectTimeout: " + this.connectTimeout;
        msg += "    ,keepaliveReestablishDelay: " + this.keepaliveReestablishDelay;
        msg += "    ,dispatcherImplementer: '" + this.dispatcher.getClass().getName() + "'";
        msg += "    ,useDurableTopics: " + useDurableTopics;
        msg += "  }";
        msg += "}";
        doSendText(msg);
    }

    /** Send a message to this particular client.  The message is delivered by the
     * {@link ISCMessageDispatcher} to an {@link ISCWebSocketSubscriber} and then
     * passed to this method, where it is translated to JSON and sent over the wire.
     *
     * @param msgToSend  ISCMessage that is delivered and ready to send to the client
     */
    public void sendMessage(ISCMessage msgToSend) throws Exception {
        DataTypeMap msgMap;

        // Arguments alternate key, value. Unlike the hand-built commands, this payload is
        // serialised by toJS.
        msgMap = DataTools.buildMap(new Object[] {"connectionID", this.connectionID
                    ,"channels", msgToSend.getTargetChannels()
                    ,"id", msgToSend.getID()
                    ,"data", msgToSend.getData()});
        doSendText(jsTrans.toJS(msgMap));
    }

    /** Terminate the current connection (i.e. asks client to clean up connection).
     */
    public void terminateConnection() throws Exception {
        String msg = "";
        msg += "{";
        msg += "  command: 'serverConnTerminate'";
        msg += "  ,connectionID: '" + this.connectionID + "'";
        msg += "}";
        // This only asks the client to disconnect. The server-side session is left open.
        doSendText(msg);
    }

    @Override
    public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned) {
        Set<ServerEndpointConfig> result = new HashSet<>();
        // Off by default. An empty set registers no programmatic endpoint.
        if (!config.getBoolean("messaging.websocket.enabled", false)) {
            log.debug("Websocket support disabled via server.properties setting: messaging.websocket.enabled");
            return result;
        }
        String endpointURI = config.getString("messaging.websocket.URI");
        log.info("Registering Realtime Messaging endpoint at: " + endpointURI);
        // With the default configurator, the container creates a new endpoint instance per
        // connection. That is why per-connection state lives in instance fields and shared state
        // in statics.
        result.add(ServerEndpointConfig.Builder.create(MessagingWebSocketEndpoint.class, endpointURI).build());
        return result;
    }

    @Override
    public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
        // All scanned annotated endpoints are kept.
        return scanned;
    }

    /**
     * Extracts websocket-related config params from a session instance
     * We don't actually have the compile-time references for these, so we do this with reflection
     * Only Tomcat and Jetty sessions are handled.
     */
    private Integer getWebSocketConfigParam(Session session, String getterName) {
        try {
            // Tomcat is tried first, then Jetty. A missing class throws and is caught. If neither
            // session type matches, the result is null.
            Class tomcatSessionClass = Reflection.classForName("org.apache.tomcat.websocket.WsSession");
            if (tomcatSessionClass.isAssignableFrom(session.getClass())) {
                Method getterMethod = tomcatSessionClass.getMethod(getterName);
                return (Integer)getterMethod.invoke(session);
            }
        } catch (Exception e) {
            log.debug("Can't extract param " + getterName + " from Tomcat\n" , e);
        }
        try {
            Class jettySessionClass = Reflection.classForName("org.eclipse.jetty.websocket.api.Session");
            Class jettyPolicyClass = Reflection.classForName("org.eclipse.jetty.websocket.api.WebSocketPolicy");
            if (jettySessionClass.isAssignableFrom(session.getClass())) {
                // Jetty keeps the message size limits on a policy object, not on the session.
                Method policyGetter = jettySessionClass.getMethod("getPolicy");
                Object policy = policyGetter.invoke(session);
                Method getterMethod = jettyPolicyClass.getMethod(getterName);
                return (Integer)getterMethod.invoke(policy);
            }
        } catch (Exception e) {
            log.error("Can't extract param " + getterName + " from Jetty\n" , e);
        }
        return null;
    }
}
