/*
 * Builds a Hibernate provider on top of a Spring session-factory bean, so Hibernate setup stays in
 * Spring rather than in this code. The constructor looks up the bean itself, checks it against
 * four factory-bean classes loaded by name, and reads both the Configuration and the
 * SessionFactory from it by reflection. The constructor fills the two shared fields, and every
 * later method reads them. Sessions, transactions, mapping lookups and schema tools all come from
 * those two objects, and adding mappings at runtime is refused. If the configuration has no
 * dialect property, the constructor copies the factory's dialect into it.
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
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * Takes the Configuration and SessionFactory from a Spring LocalSessionFactoryBean (Spring's own
 * hibernate3 or hibernate4 classes, or the com.belvenix bridges) named by the "config.bean"
 * property under the "hibernate" config subtree.
 */
public class SpringHB4Provider implements HBProviderInterface {

    private static final String CLASS_NAME = SpringHB4Provider.class.getName();
    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * Key read from the "hibernate" config subtree; its value is the Spring bean name passed to
     * the string constructor.
     */
    public static final String CONFIG_BEAN = "config.bean";

    /**
     * Set once by the constructor and used only to name the bean in the addMapping error messages.
     */
    protected String configBean;
    /**
     * The configuration and factory are filled together in the constructor, and a constructed
     * instance never changes them.
     */
    protected Configuration configuration;
    protected SessionFactory factory;

    public SpringHB4Provider() {
		// Reads the global config subtree "hibernate" as Properties, so the bean name comes from
		// the "config.bean" entry there.
		this(Config.getGlobal().getSubtree("hibernate").asProperties());
    }

    public SpringHB4Provider(Properties config) {
        // A missing "config.bean" property gives null here, which the string constructor rejects
        // with a HibernateException.
        this(config.getProperty(CONFIG_BEAN));
    }

    public SpringHB4Provider(String configBean) {
        if (configBean == null) {
            throw new HibernateException("Configuration file is not specified.");
        }

        this.configBean = configBean;

        // Obtaining the Hibernate configuration from Spring
        Map serverObjectConfig = new HashMap();
        // In Spring, a leading "&" on a bean name returns the FactoryBean itself instead of the
        // object it produces; the configuration is read from that bean.
        serverObjectConfig.put("bean", "&" + configBean);
        serverObjectConfig.put("lookupStyle", "spring");
        // The lookup gets a fresh RequestContext that carries only the shared servlet context,
        // since no real request exists during initialization.
        RequestContext context = new RequestContext();
        context.servletContext = ISCFile.servletContext;
        try {
            ServerObject serverObject = new ServerObject(serverObjectConfig, context, "Initializing local HibernateDataSource config");
            Object factoryBean = serverObject.getInstance();
            if (factoryBean == null) {
                throw new Exception("Attempted lookup of Hibernate config at Spring bean '" + configBean + "' failed; the returned object was null.");
            }
            // Each class is probed separately, so a missing class only leaves its variable null
            // and does not stop the others from being found.
            Class factoryBeanClassV3 = null, factoryBeanClassV4 = null;
            Class factoryBeanClassBridgeV3 = null, factoryBeanClassBridgeV4 = null;
            try {
                factoryBeanClassV3 = Reflection.classForName("org.springframework.orm.hibernate3.LocalSessionFactoryBean");
            } catch (ClassNotFoundException e) {
                // ignore - class not available
            }
            try {
                factoryBeanClassV4 = Reflection.classForName("org.springframework.orm.hibernate4.LocalSessionFactoryBean");
            } catch (ClassNotFoundException e) {
                // ignore - class not available
            }
            try {
                factoryBeanClassBridgeV3 = Reflection.classForName("com.belvenix.springhibernate3.LocalSessionFactoryBean");
            } catch (ClassNotFoundException e) {
                // ignore - class not available
            }
            try {
                factoryBeanClassBridgeV4 = Reflection.classForName("com.belvenix.springhibernate4.LocalSessionFactoryBean");
            } catch (ClassNotFoundException e) {
                // ignore - class not available
            }
            // Fails only when none of the four classes is on the classpath; any single one is
            // enough to continue.
            if (factoryBeanClassV3 == null && factoryBeanClassV4 == null && factoryBeanClassBridgeV3 == null && factoryBeanClassBridgeV4 == null) {
                throw new Exception("Found neither org.springframework.orm.hibernate3.LocalSessionFactoryBean / org.springframework.orm.hibernate4.LocalSessionFactoryBean class " +
                        "(from Spring 4.x) nor com.belvenix.springhibernate3.LocalSessionFactoryBean / com.belvenix.springhibernate4.LocalSessionFactoryBean (Isomorphic bridges for Spring 5.x) " +
                        "when attempting to obtain Hibernate config from Spring - is Spring correctly installed and configured?");
            }

            // The bean is accepted if it is an instance of at least one class that was found. A
            // null class variable is skipped, so its check never throws.
            if ((factoryBeanClassV3 != null && factoryBeanClassV3.isAssignableFrom(factoryBean.getClass())) ||
                    (factoryBeanClassV4 != null && factoryBeanClassV4.isAssignableFrom(factoryBean.getClass())) ||
                    (factoryBeanClassBridgeV3 != null && factoryBeanClassBridgeV3.isAssignableFrom(factoryBean.getClass())) ||
                    (factoryBeanClassBridgeV4 != null && factoryBeanClassBridgeV4.isAssignableFrom(factoryBean.getClass()))) {
                // Reflection lets this code use whichever bean class is present without linking to
                // it. getConfiguration supplies the mappings, and getObject supplies the built
                // SessionFactory.
                Method method = Reflection.findMethod(factoryBean, "getConfiguration");
                this.configuration = (Configuration) method.invoke(factoryBean);
                method = Reflection.findMethod(factoryBean, "getObject");
                this.factory = (SessionFactory) method.invoke(factoryBean); 
            } else {
                throw new Exception("Factory bean is not an instance of either org.springframework.orm.hibernate3.LocalSessionFactoryBean / org.springframework.orm.hibernate4.LocalSessionFactoryBean class " +
                    "(from Spring 4.x) or com.belvenix.springhibernate3.LocalSessionFactoryBean / com.belvenix.springhibernate4.LocalSessionFactoryBean (Isomorphic bridges for Spring 5.x) " +
                    "- is Spring correctly installed and configured?");
            }
        } catch (Exception ex) {
            // Every failure in the lookup becomes a HibernateException with the cause attached.
            // This includes the null bean, the missing classes and a bean of the wrong class.
            throw new HibernateException("Failed to initialize Spring HB4 Provider", ex);
        }

        // If no dialect is set in the configuration properties, push the
        // dialect detected by the session factory into them
        if (this.configuration.getProperties().get("hibernate.dialect") == null) {
            // Runs only after the factory is set, because getDialect reads it. getDialect also
            // falls back to a default dialect when reflection fails.
            Dialect dialect = this.getDialect();
            if (dialect != null) {
                log.info("Hibernate dialect autodection did not propagate " +
                        " to hibernate env properties - pushing it manually (dialect: " + dialect.toString() + ")");
                // Stores the dialect's string form under "hibernate.dialect". Tools built later
                // from this configuration, such as the schema update and export, then see a
                // dialect.
                this.configuration.getProperties().put("hibernate.dialect", dialect.toString());
            }
        }
    }

    @Override
    public synchronized SessionFactory get() {
        log.info("Getting factory");
        return this.factory;
    }

    @Override
    public synchronized Session getSession() throws HibernateException {
        log.info("Getting session");
        return this.factory.openSession();
    }

    @Override
    public void returnSession(Session session) {
        log.info("Returning session");
        if (session != null) {
            try {
                if (session.isOpen()) {
                    session.close();
                }
            } catch (HibernateException ex) {
                log.warn("Failed to close session.", ex);
            }
        }
    }

    @Override
    public Transaction getTransaction(Session session) throws HibernateException {
        log.info("Getting transaction");
        if (session != null) {
            Transaction tx = session.getTransaction();
            if (!tx.isActive()) {
                tx.begin();
            }

            return tx;
        } else {
            throw new HibernateException("Session manager not provided.");
        }
    }

    @Override
    public void commitTransaction(Transaction tx) throws HibernateException {
        log.info("Committing transaction");
        if (tx != null && tx.isActive()) {
            tx.commit();
        }
    }

    @Override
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

    @Override
    public synchronized Dialect getDialect() {
        log.info("Getting dialect");
        try {
            Method method = Reflection.findMethod(this.factory, "getDialect");
            return (Dialect) method.invoke(this.factory, (Object[]) null);
        } catch (Exception ex) {
            log.warn("Failed to acquire Hibernate dialect. Using default.", ex);
            return Dialect.getDialect();
        }
    }

    @Override
    public synchronized Iterator<PersistentClass> getMappings() {
        log.info("Getting mappings");
        return this.configuration.getClassMappings();
    }

    @Override
    public synchronized PersistentClass getMapping(String entityName) {
        log.info("Getting mapping: " + entityName);
        return this.configuration.getClassMapping(entityName);
    }

    @Override
    public synchronized Collection getCollectionMapping(String role) {
        log.info("Getting collection mapping: " + role);
        return this.configuration.getCollectionMapping(role);
    }

    @Override
    public synchronized void addMapping(String mapping) {
        throw new HibernateException("Can not add mapping '" + mapping + "'.  Your Hibernate configuration is being provided by Spring bean '" + this.configBean + "' - you need to ensure " +
                 "that this bean contains atrributes to describe your mappings, or set the 'configLocation' attribute to point it at a .cfg.xml file that defines your mappings.  Note that 'beanless mode'" +
                 " (where we automatically bind missing entities to a HashMap at runtime) is not supported where Hibernate is configured via Spring");
    }

    @Override
    public synchronized void addMapping(Class mapping) {
        throw new HibernateException("Can not add mapping '" + mapping.getName() + "'.  Your Hibernate configuration is being provided by Spring bean '" + this.configBean + "' - you need to ensure " +
                 "that this bean contains atrributes to describe your mappings, or set the 'configLocation' attribute to point it at a .cfg.xml file that defines your mappings.  Note that 'beanless mode'" +
                 " (where we automatically bind missing entities to a HashMap at runtime) is not supported where Hibernate is configured via Spring");
    }

    @Override
    public synchronized SchemaUpdate getSchemaUpdate() {
        log.info("Getting schema update");
        return new SchemaUpdate(this.configuration);
    }

    @Override
    public synchronized SchemaExport getSchemaExport() {
        log.info("Getting schema export");
        return new SchemaExport(this.configuration);
    }

}
