/*
 * Starts a Weld SE container with discovery off and two bean classes, then binds its BeanManager
 * in a map-backed JNDI context. That context is installed through the INITIAL_CONTEXT_FACTORY
 * system property. ICDIBeanManager is then loaded by name through InterfaceProvider, and beans are
 * fetched by name and by type. Greeter is a named bean class, while Farewell exists only through
 * Farewells' producer method. The property is cleared in finally and the container is closed by
 * try-with-resources.
 */
package com.belvenix.cdi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.interfaces.ICDIBeanManager;
import com.belvenix.interfaces.InterfaceProvider;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Named;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;

class CDIBeanManagerTest {

    @Named("greeter")
    @ApplicationScoped
    public static class Greeter {
        public String greet() {
            return "hello";
        }
    }

    /** Made by a producer method, not a bean class of its own. */
    public static class Farewell {
        public String say() {
            return "bye";
        }
    }

    @ApplicationScoped
    public static class Farewells {
        @Produces
        @Named("farewell")
        public Farewell farewell() {
            return new Farewell();
        }
    }

    /** A JNDI context over a map: what the application server would bind. */
    public static class MapContextFactory implements InitialContextFactory {
        /**
         * Static, because JNDI creates the factory itself; the test binds values here before any
         * context exists.
         */
        static final Map<String, Object> bound = new HashMap<>();

        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // A dynamic proxy implements Context: only lookup is answered, and every other method
            // returns null.
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class},
                    (proxy, method, args) -> {
                        if (!method.getName().equals("lookup")) return null;
                        Object value = bound.get(String.valueOf(args[0]));
                        // Unbound names throw NameNotFoundException as a real context does, so the
                        // lookup of the first name fails and the second name is tried.
                        if (value == null) throw new NameNotFoundException(String.valueOf(args[0]));
                        return value;
                    });
        }
    }

    @Test
    void beansByNameAndTypeFromTheContainerInJndi() throws Exception {
        // Discovery is off, so only the two listed classes define beans.
        try (WeldContainer container = new Weld().disableDiscovery().addBeanClasses(Greeter.class, Farewells.class).initialize()) {
            // bound only under the second name that CDIBeanManager tries
            MapContextFactory.bound.put("java:comp/BeanManager", container.getBeanManager());
            // Set only after binding, since creating the initial context reads this property to
            // pick MapContextFactory.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MapContextFactory.class.getName());
            try {
                ICDIBeanManager cdi = (ICDIBeanManager) InterfaceProvider.load("ICDIBeanManager");
                assertEquals("hello", ((Greeter) cdi.getBean("greeter")).greet());
                assertEquals("hello", ((Greeter) cdi.getBean(Greeter.class)).greet());
                assertEquals("bye", ((Farewell) cdi.getBean("farewell")).say());
                assertEquals("bye", ((Farewell) cdi.getBean(Farewell.class)).say());
            } finally {
                System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            }
        }
    }
}
