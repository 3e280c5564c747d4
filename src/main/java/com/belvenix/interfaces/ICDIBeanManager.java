package com.belvenix.interfaces;

import java.lang.reflect.Type;

/**
 * Beans of the CDI container found in JNDI, by name or by type.
 */
public interface ICDIBeanManager {

    /**
     * The container's BeanManager, returned untyped as a plain Object.
     */
    Object getBeanManager() throws Exception;

    Object getBean(String beanName) throws Exception;

    Object getBean(Type beanType) throws Exception;
}
