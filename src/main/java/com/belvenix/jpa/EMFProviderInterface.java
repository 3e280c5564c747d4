/*
 * Defines the contract that EMF calls for every configured provider: hand out a factory, lend and
 * take back entity managers, and open, commit and roll back a transaction. The transaction is an
 * opaque Object whose real type is chosen by each implementation. The key constants come in pairs:
 * unprefixed names are read from a per-configuration Properties object, and the "jpa."-prefixed
 * forms are read from the global config.
 */
package com.belvenix.jpa;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceException;

public interface EMFProviderInterface {

    public static final String PERSISTENCE_UNIT_NAME = "persistenceUnitName";
    public static final String JPA_PERSISTENCE_UNIT_NAME =
                                    EMF.JPA_PREFIX + "." + PERSISTENCE_UNIT_NAME;

    public static final String ENTITY_MANAGER = "entityManager";
    public static final String JPA_ENTITY_MANAGER =
                                    EMF.JPA_PREFIX + "." + ENTITY_MANAGER;

    public static final String ENTITY_MANAGER_FACTORY = "entityManagerFactory";
    public static final String JPA_ENTITY_MANAGER_FACTORY =
                                    EMF.JPA_PREFIX + "." + ENTITY_MANAGER_FACTORY;

    public static final String TRANSACTION = "transaction";
    public static final String JPA_TRANSACTION =
                                    EMF.JPA_PREFIX + "." + TRANSACTION;

    public abstract EntityManagerFactory get();

    public abstract EntityManager getEntityManager()
        throws PersistenceException;

    public abstract void returnEntityManager(EntityManager em);

    /**
     * The returned object is meaningful only to the same provider's commit and rollback methods,
     * which cast it to their own type.
     */
    public abstract Object getTransaction(EntityManager em) throws Exception;

    public abstract void commitTransaction(Object tx) throws Exception;

    /**
     * Declares no checked exception, so implementations are expected to deal with rollback
     * failures themselves.
     */
    public abstract void rollbackTransaction(Object tx);
}
