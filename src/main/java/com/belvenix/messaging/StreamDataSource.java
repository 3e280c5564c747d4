/*
 * Connects a data source to the messaging dispatcher: fetches subscribe to a channel and turn
 * incoming messages into responses, while adds build a message from the request values and publish
 * it. Both operations read a serverConfig block, accept only the "jms" transport, and need a
 * channel under its "jms" map. A fetch registers its own subscriber with the shared dispatcher
 * singleton and always unregisters it when it ends. initStreamRouting is a separate static entry
 * point that runs one DataSourceDataChanged fetch on a background thread.
 */
package com.belvenix.messaging;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSRequestCallback;
import com.belvenix.datasource.DSRequestRunner;
import com.belvenix.datasource.DSResponse;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamDataSource extends BasicDataSource {

    private static Logger log = new Logger(StreamDataSource.class.getName());
    /**
     * Set only by initStreamRouting; each call replaces it with a new single-thread pool without
     * shutting down the previous one.
     */
    static ExecutorService executor;

    public StreamDataSource(){
        super();
    }

    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception{
        super.init(theConfig, dsRequest);
    }

    public static void initStreamRouting() throws Exception {
        executor = Executors.newFixedThreadPool(1);
        DSRequest dataSourceDataChangedRequest = new DSRequest("DataSourceDataChanged","fetch");
        dataSourceDataChangedRequest.setCallback(new DSRequestCallback(){
            @Override
            public void callback(DSResponse dsResponse) {
                dsResponse.getRecord();
            }
        });

        // The fetch runs on the pool's one thread, so the caller returns at once while the fetch,
        // and any callback, runs there.
        Runnable dataSourceDataChangedObserver = new DSRequestRunner(dataSourceDataChangedRequest);
        executor.execute(dataSourceDataChangedObserver);
    }

    public DSResponse executeFetch(DSRequest dsRequest) throws Exception {
        DataTypeMap serverConfig = getServerConfig(dsRequest);
        if (serverConfig == null) throw new Exception("You must define a serverConfig");
        String  transport   = serverConfig.getString("transport");
        if (transport == null) throw new Exception("You must specify a transport");
        // With no messageFormat the fetch treats messages as JSON; any other value fails on the
        // first message received.
        String  messageFormat   = serverConfig.getString("messageFormat","json");

        dsRequest.getOperationType();
        if ("jms".equals(transport)){
            DataTypeMap jmsConfig   = serverConfig.getMap("jms");
            if (jmsConfig == null) throw new Exception("jms transport requires a jms config block");
            String channel = jmsConfig.getString("channel");
            if (channel == null) throw new Exception("jms transport requires a channel");

            // A new subscriber per fetch, so concurrent fetches on the same channel each get their
            // own copy of every message.
            ISubscriber subscriber = new ISCSubscriber();
            ISCMessageDispatcher dispatcher = ISCMessageDispatcher.instance();
            dispatcher.register(subscriber);
            dispatcher.subscribe(subscriber, channel);
            try {
                // The loop ends only by returning, by a thrown exception, or never while a
                // callback is set.
                while(true){
                    // wait for the next message on the channel
                    ISCMessage message = subscriber.nextMessage(-1);
                    Object serializedData = message.getData();

                    if (messageFormat.equals("json")){
                        JSTranslater jst = JSTranslater.instance();
                        // A String payload is parsed as JS/JSON; any other payload is used as it
                        // is.
                        Object data = serializedData instanceof String ? jst.fromJS((String) serializedData) : serializedData;
                        Map record = getProperties(data);
                        // skip messages that don't match the request criteria
                        if (!matchesCriteria(record, dsRequest.getAdvancedCriteria())){
                            continue;
                        }

                        DSResponse dsResponse = new DSResponse(this);
                        dsResponse.setSuccess();
                        dsResponse.setData(DataTools.makeListIfSingle(data));

                        // With a callback each matching message is pushed as its own response and
                        // waiting continues; without one the first match is returned.
                        DSRequestCallback dsrc = dsRequest.getCallback();
                        if (dsrc != null){
                            dsrc.callback(dsResponse);
                        } else {
                            return dsResponse;
                        }
                    } else {
                        // Throwing here still runs the finally block, so the subscriber is
                        // unregistered.
                        throw new Exception("messageFormat: " + messageFormat + " is not supported");
                    }
                }
            } finally {
                // a finished fetch takes its subscriber off the channel
                dispatcher.unregister(subscriber);
            }

        } else {
            throw new Exception("Transport: " + transport + " is not supported");
        }
    }

    public DSResponse executeAdd(DSRequest dsRequest) throws Exception {
        DataTypeMap serverConfig = getServerConfig(dsRequest);
        if (serverConfig == null) throw new Exception("You must define a serverConfig");
        String  transport   = serverConfig.getString("transport");
        if (transport == null) throw new Exception("You must specify a transport");
        String  messageFormat   = serverConfig.getString("messageFormat","json");
        // The template is optional; without it the message starts from an empty map.
        String messageTemplateString   = serverConfig.getString("messageTemplate");

        Object md = new HashMap();
        if (messageTemplateString != null){
            messageTemplateString = messageTemplateString.trim();

            // The format is checked only when a template is present, so an unsupported
            // messageFormat with no template still sends.
            if (messageFormat.equals("json") || messageFormat.equals("java") ){
                // This assumes a json stringified object.  JS objects work here too
                md = JSTranslater.instance().fromJS(messageTemplateString);
            } else {
                throw new Exception("messageFormat: " + messageFormat + " is not supported");
            }
        }
        // The request values are applied to the template object, and the returned object becomes
        // the message payload.
        Object result = setProperties(dsRequest.getValues(), md, dsRequest);

        if ("jms".equals(transport)){
            DataTypeMap jmsConfig   = serverConfig.getMap("jms");
            if (jmsConfig == null) throw new Exception("jms transport requires a jms config block");
            String channel = jmsConfig.getString("channel");
            if (channel == null) throw new Exception("jms transport requires a channel");

            ISCMessage iscMessage = new ISCMessage(channel, result);
            // Sent through the shared dispatcher singleton, so every subscriber on this channel
            // receives it, including fetches blocked in executeFetch.
            ISCMessageDispatcher.instance().send(iscMessage);

            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setSuccess();
            // The response echoes the request values, not the merged message that was sent.
            dsResponse.setData(dsRequest.getValues());
            return dsResponse;

        } else {
            throw new Exception("Transport: " + transport + " is not supported");
        }
    }
}
