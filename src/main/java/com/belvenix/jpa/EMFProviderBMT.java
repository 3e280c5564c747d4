/*
 * Looks up an entity manager factory and an entity manager by name under java:comp/env, and drives
 * bean-managed transactions through the UserTransaction bound at java:comp/UserTransaction. The
 * two lookup names come either from the global "jpa.entityManager" and "jpa.entityManagerFactory"
 * keys (no-arg constructor) or from the unprefixed keys of a Properties object. getTransaction
 * starts the user transaction if needed and enlists the given entity manager; the returned
 * UserTransaction is later handed to commitTransaction or rollbackTransaction. returnEntityManager
 * does nothing, so looked-up entity managers are never closed here.
 */
package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceException;
import jakarta.transaction.Status;
import jakarta.transaction.UserTransaction;

public class EMFProviderBMT implements EMFProviderInterface {

    private static final String CLASS_NAME = EMFProviderBMT.class.getName();
    private static final Logger    log = new Logger(CLASS_NAME);

    public String entityManagerRef;
    public String entityManagerFactoryRef;

    public EMFProviderBMT() {
      this(Config.getGlobal().getString(EMF.JPA_PREFIX + "."
            + ENTITY_MANAGER, null),
          Config.getGlobal().getString(EMF.JPA_PREFIX + "."
            + ENTITY_MANAGER_FACTORY, null));
    }

    /**
     * Reads the unprefixed "entityManager" and "entityManagerFactory" keys; a missing key leaves
     * the reference null, and nothing checks it until a lookup.
     */
    public EMFProviderBMT(Properties todInitData) {
      this(todInitData.getProperty(ENTITY_MANAGER),
          todInitData.getProperty(ENTITY_MANAGER_FACTORY));
    }

    public EMFProviderBMT(String entityManagerResRef,
        String entityManagerFactoryResRef) {

      entityManagerRef = entityManagerResRef;
      entityManagerFactoryRef = entityManagerFactoryResRef;
    }

    @Override
    public EntityManagerFactory get() {
      EntityManagerFactory emf = null;
      try {
        // The reference is resolved relative to the java:comp/env context, so it is a name such as
        // "persistence/Factory", not a full JNDI path; any naming or cast failure is wrapped in a
        // PersistenceException.
        Context envCtx = new InitialContext();
        envCtx = (Context)envCtx.lookup("java:comp/env");
        emf = (EntityManagerFactory)envCtx.lookup(entityManagerFactoryRef);

      } catch (Exception ex) {

        throw new PersistenceException(
            "Unable to acquire entity manager factory.", ex);
      }

      // A null lookup result is turned into the same exception, so callers never receive null.
      if (emf == null) {
        throw new PersistenceException(
            "Unable to acquire entity manager factory.");
      }

      return emf;
    }

    @Override
    public EntityManager getEntityManager() throws PersistenceException {
      EntityManager em = null;

      try {
        Context envCtx = new InitialContext();
        envCtx = (Context)envCtx.lookup("java:comp/env");
        em = (EntityManager)envCtx.lookup(entityManagerRef);

      } catch (Exception ex) {

        throw new PersistenceException(
            "Unable to acquire entity manager.", ex);
      }

      if (em == null) {
        throw new PersistenceException(
            "Unable to acquire entity manager.");
      }

      return em;
    }

    @Override
    public void returnEntityManager(EntityManager em) {}

    @Override
    public Object getTransaction(EntityManager em) throws Exception {
      UserTransaction tx = null;
      try {
        Context envCtx = new InitialContext();
        tx = (UserTransaction)envCtx.lookup(
            "java:comp/UserTransaction");

        // Begins only when no transaction is active; if one is already running, it is reused
        // rather than nested, and whichever caller commits first ends the shared transaction.
        if (tx.getStatus() != Status.STATUS_ACTIVE) {
          tx.begin();
        }

        // Enlists an entity manager obtained outside the transaction; passing null only begins the
        // transaction.
        if (em != null) {
          em.joinTransaction();
        }
      } catch (Exception ex) {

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
        // Only an active transaction is committed; the three rollback states raise an error so the
        // caller learns the work was lost, while any other status, such as no transaction, returns
        // silently.
        switch (((UserTransaction)tx).getStatus()) {
        case Status.STATUS_ACTIVE:
          ((UserTransaction)tx).commit();
          break;
        case Status.STATUS_ROLLEDBACK:
        case Status.STATUS_ROLLING_BACK:
        case Status.STATUS_MARKED_ROLLBACK:
          throw new PersistenceException(
              "Can not commit. Transaction rolled back already.");
        }
      }
    }

    @Override
    public void rollbackTransaction(Object tx) {
      if (tx != null) {
        // Rollback failures are logged, not rethrown, so this can run in a catch or finally block
        // without hiding the original exception.
        try {
          ((UserTransaction)tx).rollback();

        } catch (Exception ex) {

          log.warn("Unexpected exception while rolling back transaction",
              ex);
        }
      }
    }
}
