/*
 * Hands callers the resources of the Spring transaction that is active on the current thread. The
 * key "hibernate" yields a transaction obtained through an IHibernateSpringBridge, and any other
 * key yields a JDBC Connection from Spring's DataSourceUtils. Both paths first require an actual
 * active transaction and an ApplicationContext. That context is read once from
 * SpringApplicationContextProvider when this class initializes.
 */
package com.belvenix.spring;

import com.belvenix.base.Config;
import com.belvenix.interfaces.IHibernateSpringBridge;
import com.belvenix.interfaces.ISpringTransactionObjectProvider;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class SpringTransactionObjectProvider implements ISpringTransactionObjectProvider {

    private static Logger log = new Logger(SpringTransactionObjectProvider.class.getName());

    /**
     * Read once during class initialization, so the provider must already hold the context by
     * then. The field is not reassigned afterwards.
     */
    private static ApplicationContext ac = SpringApplicationContextProvider.getInstance();

    private static DataSource jdbcDataSource; // cached JDBC DataSource

    static {
        if (ac == null) {
            log.warn("Couldn't acquire ApplicationContext");
        }
    }


    @Override
    public <T> T getSpringTransactionObject(String key) throws Exception {
        // Any key other than exactly "hibernate", including null, takes the JDBC path. Because the
        // cast is unchecked, a caller expecting the wrong type fails with ClassCastException at
        // its own assignment.
        if ("hibernate".equals(key))
            return (T) getSpringHibernateTransaction();
        else
            return (T) getSpringJDBCConnection();
    }

    // Spring Transactions
    public static Connection getSpringJDBCConnection() throws Exception {

        // True only when a real transaction, not just synchronization, is bound to this thread, so
        // no connection is handed out outside a transaction.
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new Exception("An attempt was made to use the Spring transaction when there is no Spring transaction active." +
                    "  Please scan the client-side docs for 'useSpringTransaction' to read about correct usage of Spring" +
                    " transaction support in SmartClient/SmartGWT");
        }

        if (ac == null) {
            throw new Exception("Failed to acquire Spring Application Context.");
        }

        // Only call getBean() once, then cache DataSource for subsequent calls.
        if (jdbcDataSource == null) {
            // Looked up only on the first call. Once the DataSource is cached, later changes to
            // this property are not seen.
            String jdbcBeanName = Config.getGlobal().getString("sql.spring.jdbcDataSourceBean");
            if (jdbcBeanName == null || jdbcBeanName.length() == 0) {
                throw new Exception("No value for property sql.spring.jdbcDataSourceBean found in server.properties");
            }

            // The typed getBean throws if no bean has this name or if the bean is not a
            // DataSource.
            jdbcDataSource = (DataSource) ac.getBean(jdbcBeanName, DataSource.class);
            if (jdbcDataSource == null) {
                throw new Exception("Failed to acquire Spring bean '"
                        + Config.getGlobal().getString("sql.spring.jdbcDataSourceBean"));
            }
        }

        // Return Connection thread-bound by PlatformTransactionManager
        Connection conn = DataSourceUtils.getConnection(jdbcDataSource);
        // When the transaction manager has bound a Connection to this thread, repeated calls
        // within one transaction return it, and the same hashCode is logged.
        log.debug("Returning Spring transactional connection '" + conn.hashCode() + "'");
        return conn;
    }

    public static Object getSpringHibernateTransaction() throws Exception {
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new Exception("An attempt was made to use the Spring transaction when there is no Spring transaction active." +
                    "  Please scan the client-side docs for 'useSpringTransaction' to read about correct usage of Spring" +
                    " transaction support in SmartClient/SmartGWT");
        }

        if (ac == null) {
            throw new Exception("Failed to acquire Spring Application Context.");
        }

        // Name of Spring's SessionFactory bean
        String hbBeanName = Config.getGlobal().getString("hibernate.spring.sessionFactoryBean");
        // An empty name is treated the same as a missing one.
        if (hbBeanName == null || hbBeanName.length() == 0) {
            throw new Exception("No value for property hibernate.spring.sessionFactoryBean found in server.properties");
        }

        // Obtain the transaction via IHibernateSpringBridge
        IHibernateSpringBridge provider = (IHibernateSpringBridge) InterfaceProvider.load("IHibernateSpringBridge");
        // The bridge is loaded by name on every call, not cached like the JDBC DataSource. It
        // receives the configured SessionFactory bean name.
        return provider.getTransaction(hbBeanName);
    }
}
