package com.belvenix.datasource;

/** Called with the response when a DSRequest run through a DSRequestRunner completes. */
public interface DSRequestCallback {

    void callback(DSResponse dsResponse);
}
