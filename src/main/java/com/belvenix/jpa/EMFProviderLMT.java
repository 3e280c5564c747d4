/*
 * Resource-local provider: it builds its own EntityManagerFactory from a persistence unit name
 * when constructed, creates a new entity manager on each request, and closes that entity manager
 * when it is returned. Transactions are the entity manager's own EntityTransaction, so
 * getTransaction needs the entity manager, and the same handle is later committed or rolled back.
 */
package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.Properties;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceException;

public class EMFProviderLMT implements EMFProviderInterface {

    private static final String CLASS_NAME = EMFProviderLMT.class.getName();
    private static final Logger    log = new Logger(CLASS_NAME);

    protected EntityManagerFactory emf;

    public EMFProviderLMT() {
      this(Config.getGlobal().getString(EMF.JPA_PREFIX + "."
            + PERSISTENCE_UNIT_NAME, null));
    }

    public EMFProviderLMT(Properties todInitData) {
      this(todInitData.getProperty(PERSISTENCE_UNIT_NAME));
    }

    public EMFProviderLMT(String persistenceUnitName) {
      // The factory is created eagerly, so a bad unit name fails here; because EMF caches one
      // provider per configuration, that configuration shares a single factory.
      this.emf = Persistence.createEntityManagerFactory(persistenceUnitName);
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
          // The isOpen check makes returning the same entity manager twice harmless; close
          // failures are only logged.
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
      if (em != null) {
        EntityTransaction tx = em.getTransaction();
        // If a transaction is already active, that one is returned, not a new one.
        if (!tx.isActive()) {
          tx.begin();
        }

        return tx;

      } else {

        throw new PersistenceException(
            "Entity manager not provided.");
      }
    }

    @Override
    public void commitTransaction(Object tx) throws Exception {
      if (tx != null) {
        // An inactive transaction, one already committed or rolled back, is skipped silently, so
        // committing after a rollback does not throw.
        if (((EntityTransaction)tx).isActive()) {
          ((EntityTransaction)tx).commit();
        }
      }
    }

    @Override
    public void rollbackTransaction(Object tx) {
      if (tx != null) {
        // Rollback is attempted only while the transaction is active, and its failures are logged,
        // not rethrown.
        if (((EntityTransaction)tx).isActive()) {
          try {
            ((EntityTransaction)tx).rollback();
          } catch (Exception ex) {
            log.warn("Unexpected exception while rolling back transaction", ex);
          }
        }
      }
    }
}
