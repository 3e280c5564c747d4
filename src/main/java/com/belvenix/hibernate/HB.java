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
import org.hibernate.boot.Metadata;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;

/**
 * Isomorphic Hibernate API to improve compatibility with different versions of Hibernate.
 */
public class HB {

    private static final String CLASS_NAME = HB.class.getName();
    private static final Logger log = new Logger(CLASS_NAME);
    public static final String HB_PREFIX = "hibernate";
    /**
     * This key is looked up inside each configuration subtree, giving names such as
     * "hibernate.provider".
     */
    public static final String PROVIDER = "provider";
    // Hibernate framework configuration parameter used to configure alternative lookup style for Hibernate configuration
    public static final String CONFIG_LOOKUP_STYLE = "config.lookupStyle";

    public static final String LOOKUP_STYLE_SPRING = "spring";

    public static final String DEFAULT_HB6_PROVIDER = "com.belvenix.hibernate.HB6Provider";
    public static final String DEFAULT_HB7_PROVIDER = "com.belvenix.hibernate.HB7Provider";
    public static final String DEFAULT_SPRING_HB6_PROVIDER = "com.belvenix.hibernate.SpringHB6Provider";
    public static final String DEFAULT_SPRING_HB7_PROVIDER = "com.belvenix.hibernate.SpringHB7Provider";

    /**
     * null means detection has not run yet.
     */
    private static Boolean isHibernate7 = null;

    /**
     * The result is cached in a Boolean, with null meaning not yet checked, so the version check and
     * log line happen once. Access is not synchronized, so two threads racing here may both probe,
     * but both store the same answer.
     */
    private static boolean isHibernate7() {
        if (isHibernate7 == null) {
            // the version is read: org.hibernate.annotations.ConcreteProxy is in Hibernate 6.6 too
            isHibernate7 = org.hibernate.Version.getVersionString().startsWith("7.");
            log.warn("Detected Hibernate " + org.hibernate.Version.getVersionString());
        }
        return isHibernate7;
    }

    /**
     * This constant is fixed to the Hibernate 6 provider. initializeProvider picks 6 or 7 by
     * detection and does not read it.
     */
    public static final String DEFAULT_HB_PROVIDER = DEFAULT_HB6_PROVIDER;

    public static final String HB_PROVIDER = HB_PREFIX + "." + PROVIDER;

    /**
     * Both names are public constants that other code uses as attribute keys.
     */
    public static final String TRANSACTION_ATTR = "_isc_hibernate_transaction_";
    public static final String SHORT_TRANSACTION_ATTR = "hibernate";

    /**
     * Get the default SessionFactory.
     * @return default SessionFactory
     */
    public static SessionFactory get(){
        return get("");
    }

    /**
     * Get the instance of attached SessionFactory.
     * @param configName indicates the name of HB session to be retrieved
     * @return SessionFactory per config attached to this session factory
     */
    public static SessionFactory get(String configName){
        return getProvider(configName).get();
   }

    /**
     * Get the current Session for default configuration.
     * @return Session
     * @throws org.hibernate.HibernateException if no SessionFactory or Provider was found
     */
    public static Session getSession() throws HibernateException {
        return getSession("");
    }

    /**
     * Get the current Session for specified configName.
     * @param configName indicates the name of HB session to be retrieved
     * @return Session
     * @throws org.hibernate.HibernateException if no SessionFactory or Provider was found
     */
    public static Session getSession(String configName) throws HibernateException {
        return getProvider(configName).getSession();
    }

    /**
     * Returns/Closes a connection if necessary for the default configuration.
     * @param session session to return to pool or close
     */
    public static void returnSession(Session session) {
        returnSession("", session);
    }

    /**
     * Returns/Closes a connection if necessary for the specified configuration.
     * @param session session to return to pool or close
     * @param configName indicates the name of HB session to be used
     */
    public static void returnSession(String configName, Session session) {
        getProvider(configName).returnSession(session);
    }

    /**
     * Gets the Transaction for the current thread for default configuration.
     * @param session Session for which a transaction must be obtained
     * @return the transaction or null
     * @throws org.hibernate.HibernateException exception
     */
    public static Transaction getTransaction(Session session) throws HibernateException {
    	return getTransaction("", session);
    }

    /**
     * Gets the Transaction for the current thread for the specified configuration.
     * @param session Session for which a transaction must be obtained
     * @return the transaction or null
     * @throws org.hibernate.HibernateException exception
     */
    public static Transaction getTransaction(String configName, Session session) throws HibernateException {
    	return getProvider(configName).getTransaction(session);
    }

    /**
     * Commits through the default configuration's provider. Use the configName overload when the
     * transaction came from a named configuration.
     */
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

    public static Metadata getMetadata() {
        return getMetadata("");
    }

    public static Metadata getMetadata(String configName) {
        return getProvider(configName).getMetadata();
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

    public static Object getSchemaUpdate() {
        return getSchemaUpdate("");
    }

    public static Object getSchemaUpdate(String configName) {
        return getProvider(configName).getSchemaUpdate();
    }

    public static Object getSchemaExport() {
        return getSchemaExport("");
    }

    public static Object getSchemaExport(String configName) {
        return getProvider(configName).getSchemaExport();
    }

    /**
     * A null configName is treated as "" (the default configuration). The first lookup reads the
     * HashMap under the class lock and falls through to the synchronized initializer on a miss, so a
     * provider is built once per name and reused after that.
     */
    protected static HBProviderInterface getProvider(String configName) {
        if (configName==null) {
            configName = "";
        }
        HBProviderInterface hbProvider;
        synchronized (HB.class) {
            hbProvider = providers.get(configName);
        }
        if (hbProvider==null) {
            hbProvider = initializeProvider(configName);
        }
        return hbProvider;
    }

    /**
     * Runs under the class lock, so only one thread at a time builds a provider. It re-checks
     * the map, so two callers that both missed in getProvider get the same provider. A blank
     * configName reads the top "hibernate" config subtree, and any other name reads the
     * "hibernate.<configName>" subtree.
     */
    private static synchronized HBProviderInterface initializeProvider(String configName) {
        HBProviderInterface existing = providers.get(configName);
        if (existing != null) {
            return existing;
        }
        Config hbConfig = Config.getGlobal().getSubtree(HB_PREFIX);
        if (!"".equals(configName)){
            hbConfig = hbConfig.getSubtree(configName);
        }
        // An explicit "provider" setting wins over both the lookup style and version detection.
        // For example, hibernate.reports.provider=my.Impl is used as given for configName
        // "reports".
        String hbProviderClassName = hbConfig.getString(PROVIDER);
        if (hbProviderClassName==null) {
            String lookupStyle = hbConfig.getString(CONFIG_LOOKUP_STYLE);
            if (lookupStyle != null) {
                // "spring" is the only lookup style accepted. Any other value fails right away and
                // no provider is cached for this name, so later calls will try again and fail
                // again.
                if (!LOOKUP_STYLE_SPRING.equals(lookupStyle)) {
                    throw new HibernateException("Lookup style '" + lookupStyle + "' is not supported by Hibernate data source");
                } else {
                    hbProviderClassName = isHibernate7() ? DEFAULT_SPRING_HB7_PROVIDER : DEFAULT_SPRING_HB6_PROVIDER;
                }
            } else {
                hbProviderClassName = isHibernate7() ? DEFAULT_HB7_PROVIDER : DEFAULT_HB6_PROVIDER;
            }
            // Stores the chosen class name back into the config subtree so that asProperties()
            // below hands it to the provider along with the other settings.
            hbConfig.put(PROVIDER, hbProviderClassName);
        }
        log.info("Instantiating HB provider: " + hbProviderClassName + " for " + ("".equals(configName) ? "default " : "") + "configuration"
                 + ("".equals(configName) ? "" : " '" + configName + "'"));
        // This throws if the class cannot be loaded or created, and in that case nothing is stored
        // in the map.
        HBProviderInterface hbProvider = instantiateProvider(hbProviderClassName, hbConfig.asProperties());
        providers.put(configName, hbProvider);
        return hbProvider;
    }

    private static synchronized HBProviderInterface instantiateProvider(String clazz, Properties providerProperties) {
        try {
            // asSubclass rejects a class that does not implement HBProviderInterface, so a wrong
            // class name shows up here as the wrapped exception.
            Class<? extends HBProviderInterface> hbProviderClass = Reflection.classForName(clazz).asSubclass(HBProviderInterface.class);
            // With null properties the no-arg constructor is used. Otherwise the class must
            // declare a public constructor that takes Properties, or the call fails with
            // HibernateException.
            if (providerProperties==null) {
                return hbProviderClass.newInstance();
            } else {
                Constructor<? extends HBProviderInterface> hbProviderConstructor = hbProviderClass.getConstructor(Properties.class);
                return hbProviderConstructor.newInstance(providerProperties);
            }
        } catch (Exception ex) {
            throw new HibernateException("Unable to initialize HB provider: " + clazz, ex);
        }
    }

    /**
     * The key is configName, with "" as the default configuration. Writes happen only inside the
     * synchronized initializer, and reads in getProvider hold the same class lock.
     */
    private static final HashMap<String, HBProviderInterface> providers = new HashMap<>();

    private static String BASIC_FORMATTER_IMPL_CLASSNAME = "org.hibernate.engine.jdbc.internal.BasicFormatterImpl";

    /**
     * A new formatter is created by reflection on every call. This depends on the internal
     * Hibernate class named below being on the classpath, and any failure to load or call it is
     * thrown to the caller.
     */
    public static String formatSQL(String sql) throws Exception {
        Object formatter = Reflection.instantiateClass(BASIC_FORMATTER_IMPL_CLASSNAME);
        return (String)Reflection.invokeMethod(formatter, "format", new Object[] {sql});
    }

    public static void applyAliasToEntityMapTransformer(Object query) {
        getProvider("").applyAliasToEntityMapTransformer(query);
    }

    public static void applyAliasToEntityMapTransformer(String configName, Object query) {
        getProvider(configName).applyAliasToEntityMapTransformer(query);
    }

    public static String[] getHQLQueryAliases(Object session, String queryString) {
        return getProvider("").getHQLQueryAliases(session, queryString);
    }

    public static String[] getHQLQueryAliases(String configName, Object session, String queryString) {
        return getProvider(configName).getHQLQueryAliases(session, queryString);
    }

    public static String getSmartClientDBTypeName(Object dialect) {
        return getProvider("").getSmartClientDBTypeName(dialect);
    }

    public static String getSmartClientDBTypeName(String configName, Object dialect) {
        return getProvider(configName).getSmartClientDBTypeName(dialect);
    }

    public static void sessionRemove(Session session, Object entity) {
        getProvider("").sessionRemove(session, entity);
    }

    public static void sessionRemove(String configName, Session session, Object entity) {
        getProvider(configName).sessionRemove(session, entity);
    }

    public static void sessionPersist(Session session, String entityName, Object entity) {
        getProvider("").sessionPersist(session, entityName, entity);
    }

    public static void sessionPersist(String configName, Session session, String entityName, Object entity) {
        getProvider(configName).sessionPersist(session, entityName, entity);
    }

    public static void sessionPersist(Session session, Object entity) {
        getProvider("").sessionPersist(session, entity);
    }

    public static void sessionPersist(String configName, Session session, Object entity) {
        getProvider(configName).sessionPersist(session, entity);
    }

    public static void sessionSaveOrUpdate(Session session, String entityName, Object entity) {
        getProvider("").sessionSaveOrUpdate(session, entityName, entity);
    }

    public static void sessionSaveOrUpdate(String configName, Session session, String entityName, Object entity) {
        getProvider(configName).sessionSaveOrUpdate(session, entityName, entity);
    }

    /**
     * The calls from here down have no configName variant and always go to the default provider.
     */
    public static Iterator<?> getComponentProperties(Object component) {
        return getProvider("").getComponentProperties(component);
    }

    public static boolean hasAutoGeneratedId(Object simpleValue) {
        return getProvider("").hasAutoGeneratedId(simpleValue);
    }

    public static int getSqlTypeCode(Object type, Metadata metadata) {
        return getProvider("").getSqlTypeCode(type, metadata);
    }

    public static void schemaDropAndCreate(Metadata metadata) {
        getProvider("").schemaDropAndCreate(metadata);
    }

    public static void schemaUpdate(Metadata metadata) {
        getProvider("").schemaUpdate(metadata);
    }
}
