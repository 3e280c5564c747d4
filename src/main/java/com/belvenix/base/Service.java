package com.belvenix.base;

import com.belvenix.log.Logger;

/**
 * Base of the framework's services: a {@link Base} with its own logger and a second
 * initialisation step, {@link #completeInit()}, that runs once the service's fields are set.
 */
public abstract class Service extends Base {

    /**
     * getClass() is the runtime subclass, so each service logs under its concrete class's name.
     */
    protected Logger log = new Logger(getClass());

    /** Finishes initialisation, once the service's settings are in place. */
    public void completeInit() throws Exception {
    }
}
