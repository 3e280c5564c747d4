/*
 * Looks up the CDI BeanManager through JNDI, caches it in a static field shared by every instance,
 * and uses it to resolve bean references by name or by type. Each getBean call first makes sure
 * the manager is loaded, then returns a reference to the first matching bean, or throws a
 * RuntimeException when none match.
 */
package com.belvenix.cdi;

import com.belvenix.interfaces.ICDIBeanManager;
import com.belvenix.log.Logger;

import java.lang.reflect.Type;
import java.util.Iterator;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class CDIBeanManager implements ICDIBeanManager {

    protected static Logger log = new Logger(CDIBeanManager.class.getName());

    /**
     * Stays null until a lookup succeeds, so a failed lookup is retried on the next call.
     */
    protected static BeanManager beanManager;

    public Object getBeanManager() throws Exception {
        if (beanManager == null) {
            InitialContext context = new InitialContext();
            try {
                beanManager = (BeanManager) context.lookup("java:comp/env/BeanManager");
            } catch (NamingException ne) {
                // The java:comp/env name is tried first. If the java:comp fallback also fails, its
                // NamingException reaches the caller.
                log.info("Unable to find BeanManager via java:comp/env/BeanManager - will try java:comp/BeanManager");
                if (beanManager == null) {
                    try {
                        beanManager = (BeanManager) context.lookup("java:comp/BeanManager");
                    } catch (NamingException ne2) {
                        log.info("Unable to find BeanManager via java:comp/BeanManager");
                        throw ne2;
                    }
                }
            }
        }
        return beanManager;
    }

    public Object getBean(String beanName) throws Exception {
        getBeanManager();
        // The loop returns on its first pass, so with several matches the set's iteration order
        // picks the bean.
        for (Iterator i = beanManager.getBeans(beanName).iterator(); i.hasNext(); ) {
            Bean<?> bean = (Bean<?>) i.next();
            CreationalContext<?> ctx = beanManager.createCreationalContext(bean);
            Object o = beanManager.getReference(bean, Object.class, ctx);
            return o;
        }
        throw new RuntimeException("Failed to get bean '" + beanName + "' from CDI BeanManager");
    }

    public Object getBean(Type beanType) throws Exception {
        getBeanManager();
        for (Iterator i = beanManager.getBeans(beanType).iterator(); i.hasNext(); ) {
            Bean<?> bean = (Bean<?>) i.next();
            CreationalContext<?> ctx = beanManager.createCreationalContext(bean);
            // Unlike the name-based lookup, the reference is requested as the searched type rather
            // than Object.
            Object o = beanManager.getReference(bean, beanType, ctx);
            return o;
        }
        throw new RuntimeException("Failed to get bean of type '" + beanType + "' from CDI BeanManager");
    }

}
