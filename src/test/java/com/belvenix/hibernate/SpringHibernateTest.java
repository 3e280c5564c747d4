/*
 * Checks that a Hibernate DataSource can take its SessionFactory from a Spring context and can
 * join a Spring-managed transaction. start builds the context from Beans after saving the
 * application context the provider currently hands out, and stop closes it and restores that saved
 * context. Each test first calls configureSpringProvider, which writes the "springcfg" keys into
 * the global Config. The in-memory H2 database outlives both tests, so each test's assertions rely
 * only on the rows it writes itself.
 */
package com.belvenix.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.spring.SpringApplicationContextProvider;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.support.TransactionTemplate;

class SpringHibernateTest {

    /** The Spring context: a LocalSessionFactoryBean over hibernate/spring.cfg.xml (H2) and its transaction manager. */
    static class Beans {
        @Bean
        SpringApplicationContextProvider contextProvider() {
            // Registered as a bean so that this context becomes the one
            // SpringApplicationContextProvider hands out while these tests run.
            return new SpringApplicationContextProvider();
        }

        @Bean
        LocalSessionFactoryBean sessionFactory() {
            LocalSessionFactoryBean bean = new LocalSessionFactoryBean();
            // The mappings and dialect come from the classpath file, while the connection comes
            // from the data source on the next line rather than from that file.
            bean.setConfigLocation(new ClassPathResource("hibernate/spring.cfg.xml"));
            // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open,
            // so the row one DSRequest adds is still there for the next request.
            bean.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:hibspring;DB_CLOSE_DELAY=-1", "sa", ""));
            return bean;
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }

    static AnnotationConfigApplicationContext context;
    static ApplicationContext previous;

    @BeforeAll
    static void start() {
        // Read before the context is built, because building it registers the provider bean and
        // replaces the context that getApplicationContext returns.
        previous = SpringApplicationContextProvider.getApplicationContext();
        context = new AnnotationConfigApplicationContext(Beans.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        // the application context other tests started stays the one handed out
        new SpringApplicationContextProvider().setApplicationContext(previous);
    }

    /** The named configuration "springcfg": the LocalSessionFactoryBean looked up in Spring. */
    static void configureSpringProvider() {
        // The named configuration "springcfg" asks for a Spring lookup. The bean name
        // "sessionFactory" matches the method name of the bean above.
        Config.getGlobal().put("hibernate.springcfg.config.lookupStyle", "spring");
        Config.getGlobal().put("hibernate.springcfg.config.bean", "sessionFactory");
        // DataSource definitions such as hbItemSpring are read from this directory.
        Config.getGlobal().put("project.datasources", "src/test/resources/hibernate");
    }

    @Test
    void hibernateDataSourceFetchesThroughTheSpringProvidedSessionFactory() throws Exception {
        configureSpringProvider();
        // Quantity 3 appears only in this add, so the fetch below should return exactly this row.
        new DSRequest("hbItemSpring", "add").setValues(Map.of("name", "spring", "quantity", 3)).execute();

        DSRequest fetch = new DSRequest("hbItemSpring", "fetch");
        fetch.setCriteria(Map.of("quantity", 3));
        List records = fetch.execute().getDataList();
        assertEquals(1, records.size());
        assertEquals("spring", ((Map) records.get(0)).get("name"));
        // Confirms that the "springcfg" configuration was served by SpringHB6Provider and not by
        // some other provider.
        assertInstanceOf(SpringHB6Provider.class, HB.getProvider("springcfg"));
    }

    @Test
    void hibernateDataSourceWorksInTheRunningSpringTransaction() throws Exception {
        configureSpringProvider();
        // These two keys make the DataSource take part in the transaction that TransactionTemplate
        // opens, through the bean named here.
        Config.getGlobal().put("hibernate.spring.sessionFactoryBean", "sessionFactory");
        Config.getGlobal().put("hibernate.useSpringTransaction", true);
        try {
            new TransactionTemplate(context.getBean(HibernateTransactionManager.class)).executeWithoutResult(status -> {
                try {
                    new DSRequest("hbItemSpring", "add").setValues(Map.of("name", "undone")).execute();
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so the exception is wrapped. A
                    // runtime exception also makes TransactionTemplate roll back and rethrow.
                    throw new RuntimeException(e);
                }
                // If the add joined this transaction, marking it rollback-only undoes the row. The
                // fetch of "undone" afterwards then finds 0 rows.
                status.setRollbackOnly();
            });
        } finally {
            // The flag is removed in finally so that later requests do not look for a Spring
            // transaction, even when the template throws.
            Config.getGlobal().remove("hibernate.useSpringTransaction");
        }
        DSRequest fetch = new DSRequest("hbItemSpring", "fetch");
        fetch.setCriteria(Map.of("name", "undone"));
        assertEquals(0, fetch.execute().getDataList().size());
    }
}
