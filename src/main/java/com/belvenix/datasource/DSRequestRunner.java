package com.belvenix.datasource;

import com.belvenix.log.Logger;

/**
 * Runs a DSRequest on another thread (a Runnable for an executor) and hands the response to the
 * request's DSRequestCallback, if it has one.
 */
public class DSRequestRunner implements Runnable {

    private static Logger log = new Logger(DSRequestRunner.class.getName());

    protected DSRequest dsRequest;

    public DSRequestRunner(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    public void run() {
        try {
            DSResponse response = dsRequest.execute();
            DSRequestCallback callback = dsRequest.getCallback();
            if (callback != null) callback.callback(response);
        } catch (Exception e) {
            log.error("DSRequest on " + dsRequest.getDataSourceName() + " failed", e);
        }
    }
}
