package com.belvenix.interfaces;

/**
 * A class that InterfaceProvider does not hand out itself: it names the working instance.
 */
public interface IInstanceSingleton {

    /**
     * InterfaceProvider caches and hands out this result instead of the object it created.
     */
    Object staticInstance() throws Exception;
}
