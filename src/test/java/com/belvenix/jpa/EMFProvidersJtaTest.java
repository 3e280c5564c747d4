/*
 * Runs the bean-managed and container-managed JNDI providers against a real JTA setup.
 * bindContainerNames configures Narayana's object store and builds an Agroal pool whose
 * connections enlist in Narayana transactions. It then creates the "jpaJta" factory over that pool
 * and binds the UserTransaction, a stub EJBContext, the factory and an EntityManager under comp
 * and comp/env in a Tomcat naming context attached to the test thread. The "bmt" and "cmt"
 * configurations then name these entries. unbind detaches the names and closes the factory before
 * the pool.
 */
package com.belvenix.jpa;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionSynchronizationRegistryImple;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;
import com.belvenix.base.Config;

import io.agroal.api.AgroalDataSource;
import io.agroal.api.configuration.supplier.AgroalDataSourceConfigurationSupplier;
import io.agroal.narayana.NarayanaTransactionIntegration;

import jakarta.ejb.EJBContext;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.transaction.RollbackException;
import jakarta.transaction.TransactionManager;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JNDI providers, with Narayana as the transaction manager, an Agroal pool enlisting H2
 * connections in its transactions, and the names bound in a Tomcat naming context for the run.
 */
class EMFProvidersJtaTest {

    static TransactionManager tm;
    static AgroalDataSource dataSource;
    static EntityManagerFactory emf;

    @BeforeAll
    static void bindContainerNames() throws Exception {
        // null selects the default store environment, and the two named stores need their own
        // setting. All three are pointed at target/ObjectStore.
        for (String store : new String[] {null, "communicationStore", "stateStore"}) {
            BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, store).setObjectStoreDir("target/ObjectStore");
        }
        tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
        // Pool size is capped at 4. The Narayana integration enlists each H2 connection in the
        // running JTA transaction, which is what makes the rollbacks below undo the inserts.
        dataSource = AgroalDataSource.from(new AgroalDataSourceConfigurationSupplier()
                .connectionPoolConfiguration(pool -> pool.maxSize(4)
                        .transactionIntegration(new NarayanaTransactionIntegration(tm, new TransactionSynchronizationRegistryImple()))
                        .connectionFactoryConfiguration(cf -> cf.jdbcUrl("jdbc:h2:mem:jpaJta;DB_CLOSE_DELAY=-1"))));
        // The unit "jpaJta" receives this pool as its JTA data source, overriding any data source
        // the unit itself declares.
        emf = Persistence.createEntityManagerFactory("jpaJta", Map.of("jakarta.persistence.jtaDataSource", dataSource));

        // the container's part for CMT: its EJBContext marks the running transaction rollback-only
        EJBContext ejbContext = (EJBContext) Proxy.newProxyInstance(EJBContext.class.getClassLoader(),
                new Class<?>[] {EJBContext.class}, (proxy, method, args) -> {
                    // Only setRollbackOnly is backed, and it goes straight to the transaction
                    // manager. Any other EJBContext call fails with the name of the method.
                    if (method.getName().equals("setRollbackOnly")) { tm.setRollbackOnly(); return null; }
                    throw new UnsupportedOperationException(method.getName());
                });

        NamingContext root = new NamingContext(new Hashtable<>(), "jpaRun");
        Context comp = root.createSubcontext("comp");
        comp.bind("UserTransaction", com.arjuna.ats.jta.UserTransaction.userTransaction());
        comp.bind("EJBContext", ejbContext);
        Context env = comp.createSubcontext("env");
        env.bind("jpaFactory", emf);
        env.bind("jpaManager", emf.createEntityManager());
        // These system properties make new InitialContexts resolve java: names through Tomcat's
        // naming package.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
        // Registering root under "jpaRun" and binding that name to the current thread makes this
        // thread's lookups see the names bound above.
        ContextBindings.bindContext("jpaRun", root);
        ContextBindings.bindThread("jpaRun", null);

        for (String config : new String[] {"bmt", "cmt"}) {
            // Both configurations share the same bound factory and EntityManager and differ only
            // in the provider class.
            Config.getGlobal().put("jpa." + config + ".emfProvider",
                    config.equals("bmt") ? EMFProviderBMT.class.getName() : EMFProviderCMT.class.getName());
            Config.getGlobal().put("jpa." + config + ".entityManager", "jpaManager");
            Config.getGlobal().put("jpa." + config + ".entityManagerFactory", "jpaFactory");
        }
    }

    @AfterAll
    static void unbind() {
        // The thread binding is removed before the context it points to.
        ContextBindings.unbindThread("jpaRun", null);
        ContextBindings.unbindContext("jpaRun", null);
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        System.clearProperty(Context.URL_PKG_PREFIXES);
        // The factory is closed before the pool it draws connections from.
        emf.close();
        dataSource.close();
    }

    @Test
    void beanManagedTransactionsThroughTheUserTransaction() throws Exception {
        // The label "bmt" keeps the helper's name check to this test's rows.
        EMFProvidersTest.commitAndRollBack("bmt", "bmt");
    }

    @Test
    void containerManagedTransactionsAreJoinedAndMarkedForRollback() throws Exception {
        var em = EMF.getEntityManager("cmt");
        // The test plays the container: it begins and commits the JTA transaction itself, and the
        // provider only joins it.
        tm.begin();
        Object tx = EMF.getTransaction("cmt", em);
        em.persist(new Dept("kept cmt"));
        EMF.commitTransaction("cmt", tx);
        tm.commit();

        tm.begin();
        tx = EMF.getTransaction("cmt", em);
        em.persist(new Dept("dropped cmt"));
        em.flush();
        // In CMT, rolling back goes through the stub EJBContext, which marks the transaction
        // rollback-only. The container's commit then throws RollbackException and the flushed
        // "dropped cmt" row is discarded.
        EMF.rollbackTransaction("cmt", tx);
        assertThrows(RollbackException.class, tm::commit);

        // A fresh EntityManager reads only committed data. The pattern '% cmt' leaves out the rows
        // of the bmt test.
        var check = EMF.get("cmt").createEntityManager();
        org.junit.jupiter.api.Assertions.assertEquals(java.util.List.of("kept cmt"),
                check.createQuery("select d.name from Dept d where d.name like '% cmt'", String.class).getResultList());
        check.close();
    }
}
