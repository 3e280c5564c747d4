/*
 * Takes an EntityManagerFactory and a JpaTransactionManager from the Spring application context by
 * bean name, creating entity managers from the factory and closing them on return. Transactions
 * are Spring TransactionStatus objects obtained from the manager; the entity manager passed to
 * getTransaction is joined to that transaction. The same manager commits or rolls back each
 * status.
 */
package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.spring.SpringApplicationContextProvider;

import java.util.Properties;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceException;

import org.springframework.context.ApplicationContext;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.TransactionStatus;

public class EMFProviderSpring implements EMFProviderInterface {

    private static final String CLASS_NAME = EMFProviderSpring.class.getName();
    private static final Logger    log = new Logger(CLASS_NAME);

    protected EntityManagerFactory emf;
    protected JpaTransactionManager txm;

    /**
     * Uses the global "jpa.entityManagerFactory" and "jpa.transaction" values as bean names.
     */
    public EMFProviderSpring() {
      this(Config.getGlobal().getString(EMF.JPA_PREFIX + "."
            + ENTITY_MANAGER_FACTORY, null),
          Config.getGlobal().getString(EMF.JPA_PREFIX + "."
            + TRANSACTION, null));
    }

    public EMFProviderSpring(Properties todInitData) {
      this(todInitData.getProperty(ENTITY_MANAGER_FACTORY),
          todInitData.getProperty(TRANSACTION));
    }

    public EMFProviderSpring(String entityManagerFactoryBeanName,
        String transactionManagerBeanName) {
      // The Spring context must exist when this provider is built; otherwise construction fails.
      // getBean also fails if a bean is missing or has the wrong type.
      ApplicationContext ac = SpringApplicationContextProvider.getInstance();
      if (ac == null) {
        throw new PersistenceException("Failed to acquire Spring Application Context.");
      }

      this.emf = ac.getBean(entityManagerFactoryBeanName, EntityManagerFactory.class);
      this.txm = ac.getBean(transactionManagerBeanName, JpaTransactionManager.class);
    }

    @Override
    public EntityManagerFactory get() {
      return this.emf;
    }

    @Override
    public EntityManager getEntityManager() throws PersistenceException {
      return emf.createEntityManager();
    }

    @Override
    public void returnEntityManager(EntityManager em) {
      try {
        if (em != null) {
          if (em.isOpen()) {
            em.close();
          }
        }
      } catch (PersistenceException ex) {

        log.warn("Failed to close EntityManager.", ex);
      }
    }

    @Override
    public Object getTransaction(EntityManager em) throws Exception {
      TransactionStatus tx = null;
      try {
        // A null definition means Spring's defaults (PROPAGATION_REQUIRED), so an existing
        // transaction bound to the thread is joined instead of a new one being started.
        tx = this.txm.getTransaction(null);
        if (em != null) {
          em.joinTransaction();
        }

      } catch (Exception ex) {

        // If the transaction started but joinTransaction failed, it is rolled back before the
        // error is raised; if getTransaction itself failed, tx is still null and the rollback is
        // skipped.
        rollbackTransaction(tx);
        throw new PersistenceException(
            "Unable to acquire transaction.", ex);
      }

      if (tx == null) {
        throw new PersistenceException(
            "Unable to acquire transaction.");
      }

      return tx;
    }

    @Override
    public void commitTransaction(Object tx) throws Exception {
      if (tx != null) {
        // The status must be the one this manager returned; a null handle is ignored.
        txm.commit((TransactionStatus)tx);
      }
    }

    @Override
    public void rollbackTransaction(Object tx) {
      if (tx != null) {
        try {
          // Rollback failures are logged and swallowed, so cleanup code does not hide the original
          // exception.
          txm.rollback((TransactionStatus)tx);
        } catch (Exception ex) {
          log.warn("Unexpected exception while rolling back transaction", ex);
        }
      }
    }
}
