/*
 * Static entry point that routes Hibernate work to a provider chosen by configuration name. Each
 * public method has an overload without a name, which passes the empty string to select the
 * default configuration. The named overload resolves the provider through getProvider and passes
 * the call on unchanged. A provider is built on first use from the global Config subtree under
 * "hibernate" or "hibernate.<name>", created by reflection from a class name, and kept in the
 * shared map for later calls. formatSQL is separate: it pretty-prints SQL with Hibernate's own
 * formatter, chosen by the running version.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.Version;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public class HB {

  private static final String CLASS_NAME = HB.class.getName();
  private static final Logger log = new Logger(CLASS_NAME);

  public static final String HB_PREFIX = "hibernate";
  public static final String PROVIDER = "provider";
  public static final String CONFIG_LOOKUP_STYLE = "config.lookupStyle";
  public static final String LOOKUP_STYLE_SPRING = "spring";
  public static final String DEFAULT_HB_PROVIDER = "com.belvenix.hibernate.HB4Provider";
  public static final String DEFAULT_SPRING_HB_PROVIDER = "com.belvenix.hibernate.SpringHB4Provider";
  /**
   * Resolves to "hibernate.provider", the full global key of the provider class name.
   */
  public static final String HB_PROVIDER = HB_PREFIX + "." + PROVIDER;

  /**
   * Evaluates to "_isc_hibernate_transaction_"; SHORT_TRANSACTION_ATTR is just "hibernate".
   */
  public static final String TRANSACTION_ATTR = "_isc_" + HB_PREFIX + "_transaction_";
  public static final String SHORT_TRANSACTION_ATTR = HB_PREFIX;

  /**
   * Holds one provider per configuration name. It is read under the class lock in getProvider and
   * written only under the class lock in initializeProvider.
   */
  private static final HashMap<String, HBProviderInterface> providers = new HashMap<String, HBProviderInterface>();

  /**
   * The empty string is the key of the default configuration, both in the provider map and in the
   * subtree lookup of initializeProvider.
   */
  public static SessionFactory get() {
    return get("");
  }

  public static SessionFactory get(String configName) {
    return getProvider(configName).get();
  }

  public static Session getSession() throws HibernateException {
    return getSession("");
  }

  public static Session getSession(String configName) throws HibernateException {
    return getProvider(configName).getSession();
  }

  public static void returnSession(Session session) {
    returnSession("", session);
  }

  public static void returnSession(String configName, Session session) {
    getProvider(configName).returnSession(session);
  }

  public static Transaction getTransaction(Session session) throws HibernateException {
    return getTransaction("", session);
  }

  public static Transaction getTransaction(String configName, Session session) throws HibernateException {
    return getProvider(configName).getTransaction(session);
  }

  public static void commitTransaction(Transaction tx) throws HibernateException {
    commitTransaction("", tx);
  }

  public static void commitTransaction(String configName, Transaction tx) throws HibernateException {
    getProvider(configName).commitTransaction(tx);
  }

  public static void rollbackTransaction(Transaction tx) {
    rollbackTransaction("", tx);
  }

  public static void rollbackTransaction(String configName, Transaction tx) {
    getProvider(configName).rollbackTransaction(tx);
  }

  public static Dialect getDialect() {
    return getDialect("");
  }

  public static Dialect getDialect(String configName) {
    return getProvider(configName).getDialect();
  }

  public static Iterator<PersistentClass> getMappings() {
    return getMappings("");
  }

  public static Iterator<PersistentClass> getMappings(String configName) {
    return getProvider(configName).getMappings();
  }

  public static PersistentClass getMapping(String entityName) {
    return getMapping("", entityName);
  }

  public static PersistentClass getMapping(String configName, String entityName) {
    return getProvider(configName).getMapping(entityName);
  }

  public static Collection getCollectionMapping(String role) {
    return getCollectionMapping("", role);
  }

  public static Collection getCollectionMapping(String configName, String role) {
    return getProvider(configName).getCollectionMapping(role);
  }

  public static void addMapping(String mapping) {
    addMapping("", mapping);
  }

  public static void addMapping(String configName, String mapping) {
    getProvider(configName).addMapping(mapping);
  }

  public static void addMapping(Class mapping) {
    addMapping("", mapping);
  }

  public static void addMapping(String configName, Class mapping) {
    getProvider(configName).addMapping(mapping);
  }

  public static SchemaUpdate getSchemaUpdate() {
    return getSchemaUpdate("");
  }

  public static SchemaUpdate getSchemaUpdate(String configName) {
    return getProvider(configName).getSchemaUpdate();
  }

  public static SchemaExport getSchemaExport() {
    return getSchemaExport("");
  }

  public static SchemaExport getSchemaExport(String configName) {
    return getProvider(configName).getSchemaExport();
  }

  /**
   * Returns the cached provider for the name, creating it on the first miss; a null name is folded
   * into "" so null and "" share the default provider.
   */
  protected static HBProviderInterface getProvider(String configName) {
    if (configName == null)
      configName = "";
    // The read holds the class lock that guards the map; two threads that both miss may still
    // reach initializeProvider for the same name, which checks the map again.
    HBProviderInterface hbProvider;
    synchronized (HB.class) {
      hbProvider = providers.get(configName);
    }
    if (hbProvider == null)
      hbProvider = initializeProvider(configName);
    return hbProvider;
  }

  /**
   * Builds and caches the provider for one configuration name under the class lock. The first
   * lookup returns the provider a racing thread may already have stored, so each name gets one
   * instance. The class comes from the "provider" key; without it, a "config.lookupStyle" of
   * "spring" picks the Spring default, any other style throws, and no style picks the plain
   * default. For example, name "reports" with only config.lookupStyle=spring reads the subtree
   * hibernate.reports and builds SpringHB4Provider.
   */
  private static synchronized HBProviderInterface initializeProvider(String configName) {
    HBProviderInterface existingProvider = providers.get(configName);
    if (existingProvider != null)
      return existingProvider;
    Config hbConfig = Config.getGlobal().getSubtree(HB_PREFIX);
    // Named configurations sit one level deeper, so "reports" reads hibernate.reports.* instead of
    // hibernate.*.
    if (!"".equals(configName))
      hbConfig = hbConfig.getSubtree(configName);
    String hbProviderClassName = hbConfig.getString(PROVIDER);
    if (hbProviderClassName == null) {
      String lookupStyle = hbConfig.getString(CONFIG_LOOKUP_STYLE);
      if (lookupStyle != null) {
        if (!LOOKUP_STYLE_SPRING.equals(lookupStyle))
          throw new HibernateException("Lookup style '" + lookupStyle + "' is not supported by Hibernate data source");
        hbProviderClassName = DEFAULT_SPRING_HB_PROVIDER;
      } else {
        hbProviderClassName = DEFAULT_HB_PROVIDER;
      }
      // Writes the chosen class name into this subtree so the Properties handed to the provider
      // include it.
      hbConfig.put(PROVIDER, hbProviderClassName);
    }
    log.info("Instantiating HB provider: " + hbProviderClassName + " for "
        + ("".equals(configName) ? "default " : "") + "configuration"
        + ("".equals(configName) ? "" : " '" + configName + "'"));
    HBProviderInterface hbProvider = instantiateProvider(hbProviderClassName, hbConfig.asProperties());
    // Caching happens only after construction succeeds; a failed instantiation throws before this
    // line, so the next call for the same name retries.
    providers.put(configName, hbProvider);
    return hbProvider;
  }

  /**
   * Loads the named class, requires it to implement HBProviderInterface, and calls its no-argument
   * constructor when the properties are null, otherwise its single-argument Properties
   * constructor. A missing class, a class of the wrong type, a missing constructor or a
   * constructor that throws all come out as one HibernateException that names the class and wraps
   * the cause.
   */
  private static synchronized HBProviderInterface instantiateProvider(String clazz, Properties providerProperties) {
    try {
      Class<? extends HBProviderInterface> hbProviderClass = Reflection.classForName(clazz).asSubclass(
          HBProviderInterface.class);
      if (providerProperties == null) {
        return hbProviderClass.newInstance();
      } else {
        Constructor<? extends HBProviderInterface> hbProviderConstructor = hbProviderClass
            .getConstructor(Properties.class);
        return hbProviderConstructor.newInstance(providerProperties);
      }
    } catch (Exception ex) {
      throw new HibernateException("Unable to initialize HB provider: " + clazz, ex);
    }
  }

  /**
   * Lazily set once to the formatter class name that matches the running Hibernate version.
   */
  private static String BASIC_FORMATTER_IMPL_CLASSNAME = null;

  /**
   * Pretty-prints SQL by reflectively creating Hibernate's BasicFormatterImpl and calling its
   * format method, so no compile-time dependency on either package is needed.
   */
  public static String formatSQL(String sql) throws Exception {
    if (BASIC_FORMATTER_IMPL_CLASSNAME == null) {
      // A version string starting with "3" uses the older package path; any other version uses the
      // newer engine package.
      if (Version.getVersionString().startsWith("3")) {
        BASIC_FORMATTER_IMPL_CLASSNAME = "org.hibernate.jdbc.util.BasicFormatterImpl";
      } else {
        BASIC_FORMATTER_IMPL_CLASSNAME = "org.hibernate.engine.jdbc.internal.BasicFormatterImpl";
      }
    }
    // A fresh formatter instance is made on every call; only the class name is cached.
    Object formatter = Reflection.instantiateClass(BASIC_FORMATTER_IMPL_CLASSNAME);
    return (String) Reflection.invokeMethod(formatter, "format", new Object[] { sql });
  }
}
