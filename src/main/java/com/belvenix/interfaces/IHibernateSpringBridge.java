package com.belvenix.interfaces;

/**
 * The Hibernate transaction of the running Spring transaction, from the session factory bean of
 * the given name.
 */
public interface IHibernateSpringBridge {

    /**
     * Returned as Object, so callers need no compile-time link to Hibernate.
     */
    Object getTransaction(String sessionFactoryBeanName) throws Exception;
}
