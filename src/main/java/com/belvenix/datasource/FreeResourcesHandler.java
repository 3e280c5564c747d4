package com.belvenix.datasource;

/** Releases what it holds for a request once the request (or its whole queue) is done. */
public interface FreeResourcesHandler {

    /**
     * Called once a single request is done.
     */
    void freeResources(DSRequest req);

    /**
     * Called once the request's whole queue is done.
     */
    void freeQueueResources(DSRequest req);
}
