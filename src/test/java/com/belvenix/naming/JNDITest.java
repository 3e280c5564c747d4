/*
 * Builds an in-memory Tomcat NamingContext tree and installs it as the InitialContext through a
 * factory class named in a system property. The test then checks JNDI lookups and a class search
 * against it. The tree holds a DataSource at jdbc/orders, another at hidden/other, and a String at
 * ConnectionFactory. The property is cleared after each test.
 */
package com.belvenix.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.apache.naming.NamingContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class JNDITest {

    /**
     * The field is static because JNDI creates Factory by class name, which gives the factory no
     * other way to reach the tree this test builds.
     */
    static Context root;

    /** Hands out the test's context as the InitialContext's. */
    public static class Factory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return root;
        }
    }

    @AfterEach
    void clear() {
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }

    @Test
    void looksUpAndSearchesTheInitialContext() throws Exception {
        root = new NamingContext(new Hashtable<>(), "test");
        Context jdbc = root.createSubcontext("jdbc");
        DataSource orders = new DriverManagerDataSource();
        jdbc.bind("orders", orders);
        root.createSubcontext("hidden").bind("other", new DriverManagerDataSource());
        root.bind("ConnectionFactory", "not a DataSource");
        // The property is set only after the tree is complete. From then on, each InitialContext
        // created is backed by root.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());

        // without java:comp/env bound, the default context is the InitialContext
        Context context = JNDI.bindConfiguredContext("");
        assertSame(orders, JNDI.lookup(context, "jdbc", "orders", DataSource.class));
        // When the configured context is already jdbc, the lookup can pass a null prefix and the
        // bare name "orders".
        assertSame(orders, JNDI.lookup(JNDI.bindConfiguredContext("jdbc"), null, "orders", DataSource.class));
        // With the prefix written as "jdbc/" the lookup still reaches the jdbc subcontext, and the
        // unbound name "none" raises NameNotFoundException.
        assertThrows(NameNotFoundException.class, () -> JNDI.lookup(context, "jdbc/", "none", DataSource.class));
        // The name is bound, but to a String rather than a DataSource, so the lookup fails with a
        // NamingException.
        assertThrows(NamingException.class, () -> JNDI.lookup(context, null, "ConnectionFactory", DataSource.class));

        // Skipping "hidden" leaves one DataSource, at jdbc/orders. The String bound at
        // ConnectionFactory is not of the searched class, so it does not count.
        List found = JNDI.searchTreeForClass("", DataSource.class, List.of("hidden"));
        assertEquals(1, found.size());
        assertEquals("jdbc/orders", ((JNDISearchResult) found.get(0)).getPath());
    }
}
