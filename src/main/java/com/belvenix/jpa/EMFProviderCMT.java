/*
 * Looks up the entity manager factory and entity manager under java:comp/env exactly as the
 * bean-managed provider does, but leaves transaction control to the container. The transaction
 * handle it returns is the EJBContext from java:comp/EJBContext. Commit does nothing, and rollback
 * only marks the current transaction rollback-only. getTransaction joins the given entity manager
 * to whatever transaction the container is running.
 */
package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.Properties;

import jakarta.ejb.EJBContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceException;

public class EMFProviderCMT implements EMFProviderInterface {

    private static final String CLASS_NAME = EMFProviderCMT.class.getName();
    private static final Logger    log = new Logger(CLASS_NAME);

    public String entityManagerRef;
    public String entityManagerFactoryRef;

    /**
     * Uses the global "jpa.entityManager" and "jpa.entityManagerFactory" values as the
     * java:comp/env names to look up.
     */
    public EMFProviderCMT() {
      this(Config.getGlobal().getString(EMF.JPA_PREFIX + "."
            + ENTITY_MANAGER, null),
          Config.getGlobal().getString(EMF.JPA_PREFIX + "."
            + ENTITY_MANAGER_FACTORY, null));
    }

    /**
     * Takes the same two names from unprefixed keys of a per-configuration Properties object.
     */
    public EMFProviderCMT(Properties todInitData) {
      this(todInitData.getProperty(ENTITY_MANAGER),
          todInitData.getProperty(ENTITY_MANAGER_FACTORY));
    }

    public EMFProviderCMT(String entityManagerResRef,
        String entityManagerFactoryResRef) {

      entityManagerRef = entityManagerResRef;
      entityManagerFactoryRef = entityManagerFactoryResRef;
    }

    @Override
    public EntityManagerFactory get() {
      EntityManagerFactory emf = null;
      try {
        // A naming or cast failure is wrapped in a PersistenceException, and a null result below
        // raises the same message.
        Context envCtx = new InitialContext();
        envCtx = (Context)envCtx.lookup("java:comp/env");
        emf = (EntityManagerFactory)envCtx.lookup(entityManagerFactoryRef);

      } catch (Exception ex) {

        throw new PersistenceException(
            "Unable to acquire entity manager factory.", ex);
      }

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
      EJBContext tx = null;
      try {
        Context envCtx = new InitialContext();
        tx = (EJBContext)envCtx.lookup("java:comp/EJBContext");
        // There is no null check here, so a null entity manager causes a NullPointerException,
        // which is reported as "Unable to acquire transaction."
        em.joinTransaction();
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

    /**
     * Does nothing; the outcome is decided by the container, and this provider can only influence
     * it through rollbackTransaction.
     */
    @Override
    public void commitTransaction(Object tx) throws Exception {}

    @Override
    public void rollbackTransaction(Object tx) {
      if (tx != null) {
        // setRollbackOnly does not end the transaction at once; it only prevents it from
        // committing. An IllegalStateException, for example when there is no transaction, is
        // logged and swallowed.
        try {
          ((EJBContext)tx).setRollbackOnly();

        } catch (Exception ex) {

          log.warn("Unexpected exception while rolling back transaction",
              ex);
        }
      }
    }
}
