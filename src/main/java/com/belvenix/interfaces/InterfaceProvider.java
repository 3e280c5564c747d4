/*
 * Maps the simple name of each framework interface to the name of its implementing class. It
 * creates that class by reflection the first time the interface is asked for and caches the result
 * per interface name, so later calls return the same object. When the created object implements
 * IInstanceSingleton, the object that its staticInstance returns is cached and returned instead.
 */
package com.belvenix.interfaces;

import com.belvenix.base.Reflection;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the implementation of one of the framework's interfaces by the interface's name, so
 * that callers need no compile-time link to the implementing part.
 */
public class InterfaceProvider {

    private static final Map<String, String> implementers = new HashMap<>();
    static {
        implementers.put("ICompression", "com.belvenix.compression.Compression");
        implementers.put("IServletCompression", "com.belvenix.compression.ServletCompression");
        implementers.put("ISpringBeanFactory", "com.belvenix.spring.SpringBeanFactory");
        implementers.put("ISpringTransactionObjectProvider", "com.belvenix.spring.SpringTransactionObjectProvider");
        implementers.put("ICDIBeanManager", "com.belvenix.cdi.CDIBeanManager");
        implementers.put("IHibernateSpringBridge", "com.belvenix.hibernate.HibernateSpringBridge");
    }

    private static final Map<String, Object> instances = new HashMap<>();

    public static synchronized Object load(String interfaceName) throws Exception {
        Object instance = instances.get(interfaceName);
        if (instance != null) return instance;
        String className = implementers.get(interfaceName);
        // An unregistered name fails with ClassNotFoundException rather than returning null. If
        // instantiation throws, nothing is cached, so the next call tries again.
        if (className == null) throw new ClassNotFoundException("No implementation registered for " + interfaceName);
        instance = Reflection.instantiateClass(className);
        if (instance instanceof IInstanceSingleton) {
            instance = ((IInstanceSingleton) instance).staticInstance();
        }
        instances.put(interfaceName, instance);
        return instance;
    }
}
