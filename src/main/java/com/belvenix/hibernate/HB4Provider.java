/*
 * Hibernate provider that owns one Configuration and the SessionFactory built from it.
 * Construction reads a Hibernate XML config file, configures from it, and builds the factory.
 * Sessions and transactions are thin wrappers over Hibernate calls that tolerate null or inactive
 * arguments. Adding a mapping changes the shared configuration and then rebuilds the factory,
 * closing the old one. Methods that read or replace the configuration or factory synchronize on
 * the instance, so a rebuild and a concurrent read do not interleave.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.xml.XML;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.MappingNotFoundException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.xml.sax.InputSource;

public class HB4Provider implements HBProviderInterface {
  private static final String CLASS_NAME = HB4Provider.class.getName();
  private static final Logger log = new Logger(CLASS_NAME);

  public static final String CONFIG = "config";

  /**
   * Mutable model of all mappings; addMapping extends it and buildFactory reads it.
   */
  protected Configuration configuration;
  /**
   * Replaced on every buildFactory; callers holding an earlier reference may keep one that has
   * since been closed.
   */
  protected SessionFactory factory;

  /**
   * Uses the global "hibernate" subtree, whose "config" entry must name the XML config file.
   */
  public HB4Provider() {
    this(Config.getGlobal().getSubtree(HB.HB_PREFIX).asProperties());
  }

  /**
   * Takes only the "config" property as the file name; a missing entry reaches the String
   * constructor as null and is rejected there.
   */
  public HB4Provider(Properties config) {
    this(config.getProperty(CONFIG));
  }

  /**
   * A null name fails before any file access; any failure while reading, parsing, configuring or
   * building the factory is wrapped in one HibernateException.
   */
  public HB4Provider(String configFileName) {
    if (configFileName == null)
      throw new HibernateException("Configuration file is not specified.");
    configFileName = ISCFile.canonicalizePath(configFileName);
    log.debug("Instantiating Hibernate config and session factory from file " + configFileName);
    try {
      ISCFile configFile = ISCFile.newInstance((configFileName));
      configuration = new Configuration().configure(XML.parseXML(new InputSource(configFile.getInputStream())));
      buildFactory();
    } catch (Exception ex) {
      throw new HibernateException("Failed to initialize HB4 Provider", ex);
    }
  }

  public synchronized SessionFactory get() {
    log.info("Getting factory");
    return factory;
  }

  /**
   * Opens a new session on every call; the caller must hand it back through returnSession.
   */
  public synchronized Session getSession() throws HibernateException {
    log.info("Getting session");
    return factory.openSession();
  }

  /**
   * Closes only a session that is still open; close failures are logged rather than thrown so
   * cleanup code can continue.
   */
  public void returnSession(Session session) {
    log.info("Returning session");
    if (session != null) {
      try {
        if ((session != null) && session.isOpen()) {
          session.close();
        }
      } catch (HibernateException ex) {
        log.warn("Failed to close session.", ex);
      }
    }
  }

  /**
   * Reuses the session's current transaction and begins it only if inactive, so repeated calls on
   * one session share a single transaction.
   */
  public Transaction getTransaction(Session session) throws HibernateException {
    log.info("Getting transaction");
    if (session != null) {
      Transaction tx = session.getTransaction();
      if (!tx.isActive())
        tx.begin();
      return tx;
    } else {
      throw new HibernateException("Session manager not provided.");
    }
  }

  /**
   * Null or inactive transactions are ignored rather than treated as errors.
   */
  public void commitTransaction(Transaction tx) throws HibernateException {
    log.info("Committing transaction");
    if (tx != null && tx.isActive()) {
      tx.commit();
    }
  }

  /**
   * Any rollback failure is logged and swallowed, so this can run in error handling without
   * masking the original exception.
   */
  public void rollbackTransaction(Transaction tx) {
    log.info("Rilling back transaction");
    if (tx != null && tx.isActive()) {
      try {
        tx.rollback();
      } catch (Exception ex) {
        log.warn("Unexpected exception while rolling back transaction", ex);
      }
    }
  }

  /**
   * Returns the factory's dialect if the reflective call succeeds, otherwise Hibernate's static
   * Dialect.getDialect().
   */
  public synchronized Dialect getDialect() {
    log.info("Getting dialect");
    try {
      // the factory's getDialect is looked up reflectively
      Method method = Reflection.findMethod(factory, "getDialect");
      return (Dialect) method.invoke(factory, (Object[]) null);
    } catch (Exception ex) {
      log.warn("Failed to acquire Hibernate dialect. Using default.", ex);
      return Dialect.getDialect();
    }
  }

  public synchronized Iterator<PersistentClass> getMappings() {
    log.info("Getting mappings");
    return configuration.getClassMappings();
  }

  public synchronized PersistentClass getMapping(String entityName) {
    log.info("Getting mapping: " + entityName);
    return configuration.getClassMapping(entityName);
  }

  public synchronized Collection getCollectionMapping(String role) {
    log.info("Getting collection mapping: " + role);
    return configuration.getCollectionMapping(role);
  }

  /**
   * A string that fails to parse or map is only logged; the factory is rebuilt in every case.
   */
  public synchronized void addMapping(String mapping) {
    log.info("Adding mapping: " + mapping);
    try {
      this.configuration.addDocument(XML.parseXML(new InputSource(new StringReader(mapping))));
    } catch (MappingException ex) {
      log.warn("Failed to add XML mapping to Hibernate configuration.", ex);
    } catch (Exception ex) {
      log.warn("Failed to parse provided XML mapping string.", ex);
    }
    buildFactory();
  }

  /**
   * Tries an XML mapping for the class first, then falls back to annotations when no mapping
   * resource is found; other mapping errors are logged and the factory is still rebuilt.
   */
  public synchronized void addMapping(Class mapping) {
    log.info("Adding mapping: " + mapping.getName());
    try {
      try {
        this.configuration.addClass(mapping);
      } catch (MappingNotFoundException mnfe) {
        // Retry with annotations in case it's specified via annotations.
        this.configuration.addAnnotatedClass(mapping);
      }
    } catch (MappingException ex) {
      log.warn("Failed to add \"" + mapping.getName() + "\" mapping to Hibernate configuration.", ex);
    }
    buildFactory();
  }

  /**
   * Each call builds a new tool over the current configuration, so mappings added earlier are
   * included.
   */
  public synchronized SchemaUpdate getSchemaUpdate() {
    log.info("Getting schema update");
    return new SchemaUpdate(configuration);
  }

  public synchronized SchemaExport getSchemaExport() {
    log.info("Getting schema export");
    return new SchemaExport(configuration);
  }

  /**
   * The new factory is assigned before the old one is closed; if building throws, the field keeps
   * the previous factory.
   */
  private void buildFactory() {
    SessionFactory oldFactory = factory;
    factory = configuration.buildSessionFactory();
    if (oldFactory != null) {
      try {
        oldFactory.close();
      } catch (HibernateException ex) {
        log.warn("Failed to close previous session factory.", ex);
      }
    }
    // when no dialect is set in the configuration properties, push the factory's dialect there
    if (configuration.getProperties().get("hibernate.dialect") == null) {
      Dialect dialect = getDialect();
      if (dialect != null) {
        log.info("Hibernate dialect autodection did not propagate  to hibernate env properties - pushing it manually (dialect: " + dialect.toString() + ")");
        // Stores the dialect's toString() value, so later reads of the configuration properties
        // find a dialect set.
        configuration.getProperties().put("hibernate.dialect", dialect.toString());
      }
    }

  }
}
