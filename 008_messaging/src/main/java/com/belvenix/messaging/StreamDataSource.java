/*
 * Exposes a message channel as a data source: a fetch subscribes to a channel and blocks, turning
 * incoming messages into records, while an add builds a message from an optional template plus the
 * request values and publishes it. Both operations read the request's serverConfig, which must set
 * transport to "jms" and carry a jms block naming a channel. Fetch returns the first message that
 * matches the request's advanced criteria, or, when the request has a callback, keeps passing
 * matches to it. The static initStreamRouting starts a background fetch on DataSourceDataChanged.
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

    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);
    }

    /**
     * Assigned only by initStreamRouting; each call builds a new single-thread pool and overwrites
     * this field.
     */
    static ExecutorService executor;

    public static void initStreamRouting() throws Exception {
        executor = Executors.newFixedThreadPool(1);
        DSRequest dataSourceDataChangedRequest = new DSRequest("DataSourceDataChanged", "fetch");

        dataSourceDataChangedRequest.setCallback(new DSRequestCallback() {
            @Override
            public void callback(DSResponse dsResponse) {
                Object record = dsResponse.getRecord();
            }
        });

        // The runner is handed to the one-thread executor, so initStreamRouting returns without
        // waiting for the fetch to run.
        Runnable dataSourceDataChangedObserver = new DSRequestRunner(dataSourceDataChangedRequest);

        executor.execute(dataSourceDataChangedObserver);
    }

    public DSResponse executeFetch(DSRequest dsRequest) throws Exception {
        DataTypeMap serverConfig = getServerConfig(dsRequest);
        if (serverConfig == null)
            throw new Exception("You must define a serverConfig");

        String transport = serverConfig.getString("transport");
        if (transport == null)
            throw new Exception("You must specify a transport");

        // Defaults to json; fetch accepts no other format, but an unsupported one only fails once
        // the first message arrives.
        String messageFormat = serverConfig.getString("messageFormat", "json");
        String operationType = dsRequest.getOperationType();

        if ("jms".equals(transport)) {
            DataTypeMap jmsConfig = serverConfig.getMap("jms");
            if (jmsConfig == null)
                throw new Exception("jms transport requires a jms config block");

            String channel = jmsConfig.getString("channel");
            if (channel == null)
                throw new Exception("jms transport requires a channel");

            ISubscriber subscriber = new ISCSubscriber();
            ISCMessageDispatcher dispatcher = ISCMessageDispatcher.instance();
            // Registration comes before subscription, and the finally block undoes them in reverse
            // order.
            dispatcher.register(subscriber);
            dispatcher.subscribe(subscriber, channel);

            try {
            while (true) {
                ISCMessage message = subscriber.nextMessage(-1L); // block until message arrives

                Object payload = message.getData();

                Object data;
                if (messageFormat.equals("json")) {
                    data = JSTranslater.instance().fromJS(payload.toString());
                } else {
                    throw new Exception("messageFormat: " + messageFormat + " is not supported");
                }

                // The message is reduced to its properties so it can be tested against the
                // request's advanced criteria; a message that does not match is dropped and the
                // loop waits for the next one.
                Map record = getProperties(data);
                boolean matches = matchesCriteria(record, dsRequest.getAdvancedCriteria());

                if (matches) {
                    DSResponse dsResponse = new DSResponse(this);
                    dsResponse.setSuccess();
                    dsResponse.setData(DataTools.makeListIfSingle(data));

                    // With a callback the loop never ends on its own and only an exception stops
                    // it; without one, the first matching message is the response.
                    DSRequestCallback dsrc = dsRequest.getCallback();
                    if (dsrc != null) {
                        dsrc.callback(dsResponse);
                    } else {
                        return dsResponse;
                    }
                }
            }
            } finally {
                // Runs on both the return and any exception, so the subscriber never stays
                // attached to the channel after the fetch ends.
                dispatcher.unsubscribe(subscriber, channel);
                dispatcher.unregister(subscriber);
            }

        } else {
            throw new Exception("Transport: " + transport + " is not supported");
        }
    }

    public DSResponse executeAdd(DSRequest dsRequest) throws Exception {
        DataTypeMap serverConfig = getServerConfig(dsRequest);
        if (serverConfig == null)
            throw new Exception("You must define a serverConfig");

        String transport = serverConfig.getString("transport");
        if (transport == null)
            throw new Exception("You must specify a transport");

        String messageFormat = serverConfig.getString("messageFormat", "json");

        // the optional message template is the base that the request values are applied to
        String messageTemplate = serverConfig.getString("messageTemplate");
        Object message;
        if (messageTemplate != null) {
            messageTemplate = messageTemplate.trim();
            // Both json and java templates are parsed with the same JS translator.
            if (messageFormat.equals("json") || messageFormat.equals("java")) {
                message = JSTranslater.instance().fromJS(messageTemplate);
            } else {
                throw new Exception("messageFormat: " + messageFormat + " is not supported");
            }
        } else {
            // With no template, the request values are applied to an empty map.
            message = new HashMap();
        }
        // setProperties applies the request values onto the template or map, and its return value
        // becomes the message that is sent.
        message = setProperties(dsRequest.getValues(), message, dsRequest);

        if ("jms".equals(transport)) {
            DataTypeMap jmsConfig = serverConfig.getMap("jms");
            if (jmsConfig == null)
                throw new Exception("jms transport requires a jms config block");

            String channel = jmsConfig.getString("channel");
            if (channel == null)
                throw new Exception("jms transport requires a channel");

            ISCMessage iscMessage = new ISCMessage(channel, message);
            ISCMessageDispatcher dispatcher = ISCMessageDispatcher.instance();
            dispatcher.send(iscMessage);

            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setSuccess();
            // The response echoes the request values, not the sent message, so fields that come
            // only from the template do not appear in it.
            dsResponse.setData(dsRequest.getValues());

            return dsResponse;

        } else {
            // Any transport other than jms is rejected, but only after the message has already
            // been built.
            throw new Exception("Transport: " + transport + " is not supported");
        }
    }
}
