package com.belvenix.hibernate;

import com.belvenix.interfaces.IHibernateSpringBridge;
import com.belvenix.spring.SpringApplicationContextProvider;

import org.hibernate.SessionFactory;
import org.springframework.context.ApplicationContext;

/**
 * The Hibernate transaction of the running Spring transaction: the current session of the
 * SessionFactory bean (a LocalSessionFactoryBean's product) is the one Spring's
 * HibernateTransactionManager bound to the thread.
 */
public class HibernateSpringBridge implements IHibernateSpringBridge {

    public Object getTransaction(String sessionFactoryBeanName) throws Exception {
        ApplicationContext ac = SpringApplicationContextProvider.getApplicationContext();
        if (ac == null) throw new Exception("Failed to acquire Spring Application Context.");
        // The bean is looked up by name and must be a SessionFactory; a bean of another type fails
        // here.
        SessionFactory sessionFactory = ac.getBean(sessionFactoryBeanName, SessionFactory.class);
        // getCurrentSession returns the session bound to this thread, so this works only inside
        // the Spring transaction.
        return sessionFactory.getCurrentSession().getTransaction();
    }
}
