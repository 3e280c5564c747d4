/*
 * Supplies a Hibernate SessionFactory, Configuration and Metadata taken from a Spring bean of type
 * LocalSessionFactoryBean (hibernate5 package). The name of that bean comes from the "config.bean"
 * key of the global "hibernate" settings. The constructor looks the factory bean up and checks its
 * type. It then reads the Configuration and SessionFactory by reflection and fetches Metadata from
 * MetadataCache. If no dialect property is set, it pushes the dialect resolved by the factory into
 * the configuration. Session, transaction and mapping calls afterwards all work on these fixed
 * objects. Adding mappings is refused, because mappings must be declared on the Spring bean.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public class SpringHB6Provider extends AbstractHBProvider {
    
    private static final String CLASS_NAME = SpringHB6Provider.class.getName();
    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * Properties key whose value names the Spring bean holding the Hibernate configuration.
     */
    public static final String CONFIG_BEAN = "config.bean";

    /** Full name of the bean in the Spring configuration with the Hibernate configuration */
    protected String configBean;
    
    /** initialized hibernate configuration */
    protected Configuration configuration;
    /** initialized provider */
    protected SessionFactory factory;
    /** initialized metadata */
    protected Metadata metadata;
    
    /**
     * Creates a Hibernate Provider with default settings
     */
    public SpringHB6Provider() {
        // Reads the "hibernate" subtree of the global configuration as Properties.
        this(Config.getGlobal().getSubtree("hibernate").asProperties());
    }
    
    public SpringHB6Provider(Properties config) {
        // If the key is absent, null is passed on and the String constructor throws.
        this(config.getProperty(CONFIG_BEAN));
    }
    
    /**
     * Creates a Hibernate Provider based on a key in a properties file
     * 
     * @param configBean   The bean name in the Spring settings with the Hibernate configuration
     */
    public SpringHB6Provider(String configBean) {
        if (configBean == null) {
            throw new HibernateException(
                    "Configuration file is not specified.");
        }
        
        this.configBean = configBean;
        
        // look up the factory bean itself ("&" prefix) rather than its product, using the Spring lookup style
        Map serverObjectConfig = new HashMap();
        serverObjectConfig.put("bean", "&" + configBean);
        serverObjectConfig.put("lookupStyle", "spring");
        
        // The lookup needs only the servlet context, so a bare RequestContext is filled with it.
        RequestContext context = new RequestContext();
        context.servletContext = ISCFile.servletContext;
        
        try {
            ServerObject serverObject = new ServerObject(serverObjectConfig, context, "Initializing local HibernateDataSource config");
            Object factoryBean = serverObject.getInstance();
            if (factoryBean == null) {
                throw new Exception("Attempted lookup of Hibernate config at Spring bean '" + configBean + "' failed; the returned object was null.");
            }

            // The class is loaded by name, so a missing Spring library only leaves it null; that
            // case becomes a clear error just below.
            Class factoryBeanClassV5 = null;
            try {
                factoryBeanClassV5 = Reflection.classForName(
                        "org.springframework.orm.hibernate5.LocalSessionFactoryBean");
            } catch (ClassNotFoundException ignored) {
            }

            if (factoryBeanClassV5 == null) {
                throw new Exception("Didn't find org.springframework.orm.hibernate5.LocalSessionFactoryBean class " +
                						"when attempting to obtain Hibernate config from Spring - is Spring correctly " +
                						"installed and configured?");
            }
            
            // isAssignableFrom accepts the bean when it is this class or a subclass of it.
            if (    factoryBeanClassV5 == null ||
                    ! factoryBeanClassV5.isAssignableFrom(factoryBean.getClass())) {
                throw new Exception("Factory bean is not an instance of " +
                        "org.springframework.orm.hibernate5.LocalSessionFactoryBean class- is Spring " +
                        "correctly installed and configured?");
            }
            
            // Reflection is used because the bean class is only known at runtime. getConfiguration
            // yields the Hibernate Configuration, and getObject yields the SessionFactory the bean
            // built.
            Method method = Reflection.findMethod(factoryBean, "getConfiguration");
            this.configuration = (Configuration) method.invoke(factoryBean);
            method = Reflection.findMethod(factoryBean, "getObject");
            this.factory = (SessionFactory) method.invoke(factoryBean);
            
            // Metadata is cached per Configuration, so providers sharing the same Configuration
            // share one Metadata, built on first request.
            this.metadata = MetadataCache.get(this.configuration);
        } catch (Exception ex) {
            // Every failure in the lookup, type checks or reflective calls ends here as a
            // HibernateException, so construction fails as a whole.
            throw new HibernateException("Failed to initialize Spring HB4 Provider", ex);
        }
        
        // inject the dialect manually if the factory did not supply its own
        if (configuration.getProperties().get("hibernate.dialect") == null) {
            // getDialect reads from the factory, so this must come after the factory is set; a
            // null result leaves the properties untouched.
            Dialect dialect = getDialect();
            if (dialect != null) {
                log.info("Hibernate dialect autodection did not propagate " +
                        " to hibernate env properties - pushing it manually " +
                        "(dialect: " + dialect.toString() + ")");
                // The dialect's toString form is what gets stored under "hibernate.dialect".
                configuration.getProperties().put("hibernate.dialect", dialect.toString());
            }
        }
    }
    
    // Returns the Factory
    public synchronized SessionFactory get() {
        log.info("Getting factory");
        return factory;
    }
    
    // Returns a Session from the current Factory
    public synchronized Session getSession() throws HibernateException {
        log.info("Getting session");
        // Each call opens a new session. The caller owns it and should hand it back through
        // returnSession.
        return factory.openSession();
    }
    
    // Closes a session
    public void returnSession(Session session) {
        log.info("Returning session");
        if (session != null) {
            try {
                // A session already closed is skipped; a HibernateException while closing is
                // logged rather than thrown.
                if (session.isOpen()) { // suppress errors from unnessary calls to close.
                    session.close();
                }
            } catch (HibernateException ex) {
                log.warn("Failed to close session.", ex);
            }
        }
    }
    
    // Returns the Transaction from the session or starts a new one
    public Transaction getTransaction(Session session) throws HibernateException {
        log.info("Getting transaction");
        if (session != null) {
            Transaction tx = session.getTransaction();

            // The session's existing transaction is reused and begun only if it is not active, so
            // callers always receive an active transaction.
            if (!tx.isActive()) {
                tx.begin();
            }

            return tx;
        } else {
            throw new HibernateException("Session manager not provided.");
        }

    }
    
    // Commits transaction
    public void commitTransaction(Transaction tx) throws HibernateException {
        log.info("Committing transaction");
        // A null or inactive transaction is a no-op. Unlike rollback, commit failures propagate to
        // the caller.
        if (tx != null && tx.isActive()) {
            tx.commit();
        }
    }
   
    // Rollback a transaction
    public void rollbackTransaction(Transaction tx) {    	

        log.info("Rilling back transaction");
       
        // Rollback errors are logged and swallowed, so this can run safely inside catch blocks
        // without hiding the original failure.
        if (tx != null && tx.isActive()) {
           try {
               tx.rollback();    		   
           } catch (Exception ex) {
               // suppress errors during rollback
               log.warn("Unexpected exception while rolling back transaction", ex);        	   
           }
       }
    }

    /**
     * Returns the dialect in the factory configuration or null.
     */
    @Override
    public synchronized Dialect getDialect() {
        log.info("Getting dialect");
        try {
            // The dialect comes from the JdbcServices in the factory's service registry. Any
            // exception on the way is logged and turns into a null result.
            ServiceRegistry registry = 
                factory.getSessionFactoryOptions().getServiceRegistry();
            JdbcServices js = (JdbcServices)registry.getService(JdbcServices.class);
            return js.getDialect();
        } catch (Exception ex) {
            log.warn("Failed to acquire Hibernate dialect", ex);
        }
        return null;
    }
    
    /**
     * Returns the metadata for the current configuration.
     */
    @Override
    public synchronized Metadata getMetadata() {
        log.info("Getting metadata");
        // This is the metadata captured at construction; it is not rebuilt here even if the cache
        // is invalidated later.
        return this.metadata;
    }
    
    /**
     * Returns an iterator over all the mappings.
     */
    public synchronized Iterator<PersistentClass> getMappings() {
        log.info("Getting mappings");
        
        // The iterator covers every entity binding in the captured metadata.
        return this.metadata.getEntityBindings().iterator();
    }
    
    /**
     * Returns the mapping for the specified entity.
     */
    public synchronized PersistentClass getMapping(String entityName) {
        log.info("Getting mapping: " + entityName);
        
        return this.metadata.getEntityBinding(entityName);
    }
    
    /** 
     * Returns the collection mapping for the specified role.
     */
    public synchronized Collection getCollectionMapping(String role) {
        log.info("Getting collection mapping: " + role);
        
        return this.metadata.getCollectionBinding(role);
    }

    public synchronized void addMapping(String mapping) {
        // This always throws, because mappings can only come from the Spring bean's own settings.
        throw new HibernateException("Can not add mapping '" + mapping + "'.  " +
                "Your Hibernate configuration is being provided by Spring bean '" +
                this.configBean + "' - you need to ensure that this bean contains " +
                "atrributes to describe your mappings, or set the 'configLocation' attribute " +
                "to point it at a .cfg.xml file that defines your mappings.  Note that " +
                "'beanless mode' (where we automatically bind missing entities to a HashMap " +
                "at runtime) is not supported where Hibernate is configured via Spring");
    }
    
    public synchronized void addMapping(Class mapping) {
        // Same refusal as for the String form, naming the class instead.
        throw new HibernateException("Can not add mapping '" + mapping.getName() + "'.  " +
            "Your Hibernate configuration is being provided by Spring bean '" + 
            this.configBean + "' - you need to ensure that this bean contains " +
            "atrributes to describe your mappings, or set the 'configLocation' attribute " +
            "to point it at a .cfg.xml file that defines your mappings.  Note that " +
            "'beanless mode' (where we automatically bind missing entities to a HashMap " +
            "at runtime) is not supported where Hibernate is configured via Spring");
    }
    
    public synchronized SchemaUpdate getSchemaUpdate() {
        log.info("Getting schema update");
        // It is built with no arguments, so it carries no link to this provider's configuration or
        // metadata.
        return new SchemaUpdate();
    }
    
    public synchronized SchemaExport getSchemaExport() {
        log.info("Getting schema export");
        // Like getSchemaUpdate, a new unconfigured instance is returned on each call.
        return new SchemaExport();
    }

}
