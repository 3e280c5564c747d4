/*
 * Tests the resource-local and Spring-backed entity manager providers through the EMF facade.
 * commitAndRollBack is the shared scenario, also used by the JTA test. It takes an EntityManager
 * and a transaction from the named configuration, commits one Dept, flushes and rolls back
 * another, and returns the EntityManager. Then it checks through a new EntityManager that only the
 * first Dept exists. Each test selects its provider by writing "jpa.<config>.*" keys into the
 * global Config, or bare "jpa.*" keys for the default configuration, whose name is "".
 */
package com.belvenix.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.spring.SpringApplicationContextProvider;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

class EMFProvidersTest {

    /**
     * Through EMF: saves a Dept in a transaction that commits and another, flushed, in one that
     * rolls back; only the first is there afterwards.
     */
    static void commitAndRollBack(String config, String label) throws Exception {
        EntityManager em = EMF.getEntityManager(config);
        Object tx = EMF.getTransaction(config, em);
        em.persist(new Dept("kept " + label));
        EMF.commitTransaction(config, tx);

        tx = EMF.getTransaction(config, em);
        em.persist(new Dept("dropped " + label));
        // The flush sends the INSERT to the database first, so the rollback has to undo a row that
        // was really written.
        em.flush();
        EMF.rollbackTransaction(config, tx);
        EMF.returnEntityManager(config, em);

        EntityManager check = EMF.get(config).createEntityManager();
        try {
            // The pattern "% " + label matches both rows of one label. For "lmt" it matches "kept
            // lmt" and "dropped lmt", so a result of only "kept lmt" proves the rollback.
            assertEquals(List.of("kept " + label), check.createQuery(
                    "select d.name from Dept d where d.name like :label order by d.name", String.class)
                    .setParameter("label", "% " + label).getResultList());
        } finally {
            check.close();
        }
    }

    @Test
    void resourceLocalProviderOfTheDefaultConfiguration() throws Exception {
        // The default configuration uses keys without a name segment, which is why
        // commitAndRollBack gets "" as its config below.
        Config.getGlobal().put("jpa.emfProvider", EMFProviderLMT.class.getName());
        Config.getGlobal().put("jpa.persistenceUnitName", "jpaTest");
        commitAndRollBack("", "lmt");
        // a named configuration without a provider class fails, and is tried again next time
        assertThrows(PersistenceException.class, () -> EMF.get("unconfigured"));
        assertThrows(PersistenceException.class, () -> EMF.get("unconfigured"));
    }

    /** The Spring context of the Spring provider's test: its own H2 database. */
    static class SpringJpa {
        @Bean
        LocalContainerEntityManagerFactoryBean entityManagerFactory() {
            // The database is separate from the other tests' databases, so the Dept keys here
            // start fresh.
            DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:jpaSpring;DB_CLOSE_DELAY=-1", "sa", "");
            LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
            factory.setDataSource(dataSource);
            // Scanning the package registers every entity in it, including Dept and Employee.
            factory.setPackagesToScan("com.belvenix.jpa");
            factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
            // The schema is built from the scanned entities when the factory starts.
            factory.getJpaPropertyMap().put("hibernate.hbm2ddl.auto", "create");
            return factory;
        }

        @Bean
        JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
            return new JpaTransactionManager(entityManagerFactory);
        }
    }

    @Test
    void springProviderOfANamedConfiguration() throws Exception {
        // SpringApplicationContextProvider is registered as a bean so this context is the one the
        // Spring provider looks up. try-with-resources closes the context afterwards.
        try (AnnotationConfigApplicationContext context =
                new AnnotationConfigApplicationContext(SpringJpa.class, SpringApplicationContextProvider.class)) {
            Config.getGlobal().put("jpa.spring.emfProvider", EMFProviderSpring.class.getName());
            // The values are the bean names of the SpringJpa methods.
            Config.getGlobal().put("jpa.spring.entityManagerFactory", "entityManagerFactory");
            Config.getGlobal().put("jpa.spring.transaction", "transactionManager");
            commitAndRollBack("spring", "spring");

            // the same through a JPA DataSource whose definition names the configuration
            JPADataSourceTest.useSampleDataSources();
            DSRequest fetch = new DSRequest("deptSpring", "fetch");
            fetch.setCriteria(JPADataSourceTest.where("name", "startsWith", "kept"));
            // "kept spring" is the first Dept stored in this new database, so its key is 1.
            assertEquals(List.of(Map.of("id", 1L, "name", "kept spring")), fetch.execute().getDataList());
        }
    }
}
