/*
 * Tests the Hibernate 6 provider behind HB, using the test H2 configuration, and the dialect
 * resolver. configure is shared by the other Hibernate test classes: it writes the provider class
 * and config file into the global settings and, if the current default provider has no mapping for
 * Item, removes that provider from HB's static map so the next HB call builds one from these
 * settings. The factory test persists an Item and runs the cast function on it; the resolver test
 * passes proxy resolution info.
 */
package com.belvenix.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belvenix.base.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.junit.jupiter.api.Test;

class HB6ProviderTest {

    /**
     * The default configuration: HB6Provider over the test hibernate.cfg.xml (H2). A default
     * provider made earlier in the run, of the sample project's settings (server.properties), is
     * dropped, as HB makes one per configuration name.
     */
    static void configure() throws Exception {
        Config.getGlobal().put("hibernate.provider", "com.belvenix.hibernate.HB6Provider");
        Config.getGlobal().put("hibernate.config", "src/test/resources/hibernate/hibernate.cfg.xml");
        // A provider that already maps Item was built from this configuration and is kept, so
        // repeated calls reuse one factory.
        if (HB.getMapping(Item.class.getName()) == null) {
            Field providers = HB.class.getDeclaredField("providers");
            // providers is a private static field; setAccessible lets the test remove the entry.
            providers.setAccessible(true);
            ((Map) providers.get(null)).remove("");
        }
    }

    @Test
    void buildsTheFactoryFromTheConfigFileWithTheResolvedDialectAndTheCastFunction() throws Exception {
        configure();
        assertInstanceOf(H2Dialect.class, HB.getDialect());

        Session session = HB.getSession();
        try {
            Transaction tx = HB.getTransaction(session);
            Item item = new Item();
            item.setName("A");
            HB.sessionPersist(session, item);
            // The insert is committed before the query reads the row back by its generated id.
            HB.commitTransaction(tx);
            // H2's BINARY is one byte long, hence a one-letter name
            Object cast = session.createQuery("select isc_cast_to_binary(i.name) from Item i where i.id = :id", Object.class)
                    .setParameter("id", item.getId()).getSingleResult();
            assertEquals("A", cast);
        } finally {
            // Returned in finally so a failed assertion still gives the session back to HB.
            HB.returnSession(session);
        }
    }

    @Test
    void dialectResolverNamesFirebirdOnlyAndLeavesOtherDatabasesToHibernate() {
        ISCDialectResolver resolver = new ISCDialectResolver();
        assertInstanceOf(FirebirdDialect.class, resolver.resolveDialect(info("Firebird")));
        assertNull(resolver.resolveDialect(info("H2")));
    }

    private static DialectResolutionInfo info(String databaseName) {
        // Every call on the proxy, whatever the method, returns databaseName.
        return (DialectResolutionInfo) Proxy.newProxyInstance(DialectResolutionInfo.class.getClassLoader(),
                new Class<?>[] {DialectResolutionInfo.class}, (proxy, method, args) -> databaseName);
    }
}
