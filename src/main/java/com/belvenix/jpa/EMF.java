package com.belvenix.jpa;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Properties;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.PersistenceException;

/**
 * EMF - utility class for getting instances of EntityManagerFactory and EntityManager, and
 * managing transactions associated with the EntityManager.
 */
public class EMF {

    private static final String CLASS_NAME = EMF.class.getName();
    private static final Logger    log = new Logger(CLASS_NAME);

    public static final String JPA_PREFIX = "jpa";

    public static final String EMF_PROVIDER = "emfProvider";
    public static final String JPA_EMF_PROVIDER = JPA_PREFIX + "." + EMF_PROVIDER;

    public static final String TRANSACTION_ATTR = "_isc_jpa_transaction_";
    public static final String SHORT_TRANSACTION_ATTR = "jpa";

    /**
     * Cache of providers keyed by configuration name, where "" is the default configuration.
     * Entries are added only inside the synchronized initializeProvider and are never removed.
     */
    private static HashMap<String, EMFProviderInterface> providers =
        new HashMap<String, EMFProviderInterface>();

    /**
     * Returns the EntityManagerFactory of the default configuration, which is configured directly
     * under the "jpa." prefix.
     */
    public static EntityManagerFactory get() {
      return get("");
    }

    /**
     * Acquire an instance of EntityManagerFactory for the named configuration.
     *
     * @param config name of the configuration.
     * @return instance of EntityManagerFactory.
     */
    public static EntityManagerFactory get(String config) {
      return getProvider(config).get();
    }

    /**
     * Acquire an instance of EntityManager for the default configuration.
     *
     * @return instance of EntityManager.
     */
    public static EntityManager getEntityManager()
        throws PersistenceException {

      return getEntityManager("");
    }

    /**
     * Acquire an instance of EntityManager for the named configuration.
     * 
     * @param config name of the configuration.
     * @return instance of EntityManager.
     */
    public static EntityManager getEntityManager(String config)
        throws PersistenceException {

      return getProvider(config).getEntityManager();
    }

    /**
     * Return an instance of EntityManager that is no longer in use to the default configuration.
     *
     * @param em the EntityManager instance to return.
     */
    public static void returnEntityManager(EntityManager em) {
      returnEntityManager("", em);
    }

    /**
     * Return an instance of EntityManager that is no longer in use to the named configuration.
     *
     * @param config name of the configuration.
     * @param em the EntityManager instance to return.
     */
    public static void returnEntityManager(String config, EntityManager em) {
      getProvider(config).returnEntityManager(em);
    }

    /**
     * Starts or joins a transaction for the default configuration.
     */
    public static Object getTransaction(EntityManager em) throws Exception {
      return getTransaction("", em);
    }

    /**
     * Acquire a new transaction corresponding to the named configuration. The provided
     * EntityManager instance must be used within the transaction, if this method is called
     * in conjunction with EntityManager instance acquisition.
     *
     * @param config name of the configuration.
     * @param em instance of EntityManager.
     * @return transaction object of the EMF provider.
     */
    public static Object getTransaction(String config, EntityManager em)
        throws Exception {

      return getProvider(config).getTransaction(em);
    }

    /**
     * Commits a transaction for the default configuration.
     */
    public static void commitTransaction(Object tx) throws Exception {
      commitTransaction("", tx);
    }

    /**
     * Commit the provided transaction that corresponds to the named configuration.
     *
     * @param config name of the configuration.
     * @param tx transaction objects.
     */
    public static void commitTransaction(String config, Object tx)
        throws Exception {

      getProvider(config).commitTransaction(tx);
    }

    /**
     * Rolls back a transaction for the default configuration.
     */
    public static void rollbackTransaction(Object tx) {
      rollbackTransaction("", tx);
    }

    /**
     * Rollback the provided transaction that corresponds to the named configuration.
     *
     * @param config name of the configuration.
     * @param tx transaction objects.
     */
    public static void rollbackTransaction(String config, Object tx) {
      getProvider(config).rollbackTransaction(tx);
    }

    private static EMFProviderInterface getProvider(String config) {
      // A null name is treated as the default configuration, so get(null) and get("") share one
      // provider.
      if (config == null) config = "";

      // This lookup is not synchronized, so two threads can both miss here and each initialize a
      // provider. The later put replaces the earlier one in the map.
      EMFProviderInterface emfProvider = providers.get(config);
      if (emfProvider == null) {
        emfProvider = initializeProvider(config);
      }

      return emfProvider;
    }

    /**
     * The default configuration reads "jpa.emfProvider" and uses the no-argument constructor. A
     * named configuration, for example "x", reads the "jpa.x" subtree and passes it as Properties
     * to a constructor that takes Properties.
     */
    private synchronized static EMFProviderInterface
        initializeProvider(String config) {

      EMFProviderInterface emfProvider = null;

      if ("".equals(config)) {
        // If "jpa.emfProvider" is absent the class name is null, the class lookup fails, and the
        // failure surfaces as the PersistenceException below.
        String emfProviderClassName =
          Config.getGlobal().getString(JPA_EMF_PROVIDER, null);

        log.debug("Initializing default EMF provider: "
            + emfProviderClassName);

        try {
          // asSubclass fails with ClassCastException if the configured class does not implement
          // EMFProviderInterface. That exception is also wrapped below.
          Class<? extends EMFProviderInterface> emfProviderClass =
              Reflection.classForName(emfProviderClassName)
              .asSubclass(EMFProviderInterface.class);

          emfProvider = emfProviderClass.newInstance();

        } catch (Exception ex) {

          throw new PersistenceException(
              "Unable to initialize default EMF provider: "
              + emfProviderClassName, ex);
        }
      } else {
        // Keys in the subtree are relative to it. For example, "jpa.x.emfProvider" is read here as
        // "emfProvider".
        Properties providerProperties = Config.getGlobal()
          .getSubtree(JPA_PREFIX + "." + config).asProperties();

        String emfProviderClassName =
          providerProperties.getProperty(EMF_PROVIDER);

        log.debug("Initializing EMF provider: " + emfProviderClassName
            + " for configuration '" + config + "'");

        try {
          Class<? extends EMFProviderInterface> emfProviderClass =
              Reflection.classForName(emfProviderClassName)
              .asSubclass(EMFProviderInterface.class);

          // Named providers must declare a public constructor that takes Properties, otherwise
          // getConstructor throws NoSuchMethodException.
          Constructor<? extends EMFProviderInterface> emfProviderConstructor =
              emfProviderClass.getConstructor(Properties.class);

          emfProvider = emfProviderConstructor.newInstance(providerProperties);

        } catch (Exception ex) {

          throw new PersistenceException(
              "Unable to initialize EMF provider: " + emfProviderClassName
              + " for configuration '" + config + "'", ex);
        }
      }

      // The provider is cached only after successful construction. A failed configuration is
      // retried on the next call.
      providers.put(config, emfProvider);

      return emfProvider;
    }
}
