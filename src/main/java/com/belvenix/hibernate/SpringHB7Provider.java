/*
 * Adapts a Hibernate setup owned by a Spring LocalSessionFactoryBean to the provider contract. The
 * constructor looks the factory bean up through ServerObject, then reflectively reads its
 * Configuration, SessionFactory and MetadataSources and stores them in the configuration, factory
 * and metadata fields. Every later method relies on the factory set there, so construction must
 * succeed before any schema or session call. Requests to add mappings are refused because the
 * Spring bean holds the mappings. Schema work goes through the factory's SchemaManager, and
 * session calls pass straight to Hibernate's Session.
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
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.relational.SchemaManager;
import org.hibernate.type.BasicType;

/**
 * Provider class that looks up a Spring LocalSessionFactoryBean (either
 * org.springframework.orm.jpa.hibernate.LocalSessionFactoryBean or
 * org.springframework.orm.hibernate5.LocalSessionFactoryBean) and retrieves
 * configuration info from there.
 *
 * The Spring bean ID is expected to be provided via the config.bean property of
 * the "hibernate" configuration.
 */
public class SpringHB7Provider extends AbstractHBProvider {
    private static final String CLASS_NAME =
        SpringHB7Provider.class.getName();

    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * Key read by the Properties constructor; if it is absent, null reaches the String constructor
     * and is rejected there.
     */
    public static final String CONFIG_BEAN = "config.bean";

    /**
     * Spring bean ID; the addMapping methods quote it in their error messages.
     */
    protected String configBean;

    /**
     * Chains through the Properties and String constructors, so all three share one validation and
     * lookup path.
     */
    public SpringHB7Provider() {
        this(Config.getGlobal().getSubtree("hibernate").asProperties());
    }

    public SpringHB7Provider(Properties config) {
        this(config.getProperty(CONFIG_BEAN));
    }

    /**
     * Steps run in order: bean lookup, class resolution, type check, reflective reads, then the
     * dialect patch. Failures inside the try block come out as one HibernateException that carries
     * the cause.
     */
    public SpringHB7Provider(String configBean) {
        if (configBean == null) {
            throw new HibernateException("Configuration file is not specified.");
        }

        this.configBean = configBean;

        Map serverObjectConfig = new HashMap();
        // prepending serverObject's "bean" parameter with "&" to force
        // Spring to return the FactoryBean itself and not the bean it produces
        serverObjectConfig.put("bean", "&" + configBean);
        serverObjectConfig.put("lookupStyle", "spring");

        RequestContext context = new RequestContext();
        context.servletContext = ISCFile.servletContext;

        try {
            ServerObject serverObject = new ServerObject(serverObjectConfig, context,
                                               "Initializing Spring/HB7 HibernateDataSource config");

            Object factoryBean;
            factoryBean = serverObject.getInstance();
            if (factoryBean == null) {
                throw new Exception("Attempted lookup of Hibernate config at Spring bean '" +
                                    configBean + "' failed; the returned object was null.");
            }

            // find the class
            // - try Spring 7 first, which uses the "jpa" package name
            // - fall back to Spring 6
            Class factoryBeanClass = null;
            // Spring 7's class is tried first, so when both packages are on the classpath the jpa
            // variant wins and the hibernate5 lookup is skipped.
            try {
                factoryBeanClass = Reflection.classForName("org.springframework.orm.jpa.hibernate.LocalSessionFactoryBean");
                // NOTE: Hibernate 7 support can be provided by either the 'jpa' package (Spring 7)
                // or the spring hibernate5 package (Spring 6).  Therefore specifically log
                // that we found Spring 7's configuration class.
                log.info("Found Spring 7 LocalSessionFactoryBean (orm.jpa.hibernate)");
            } catch (ClassNotFoundException cnf) {
                // proceed
            }
            // Reached only when the Spring 7 class was not found.
            if (factoryBeanClass == null) {
                try {
                    factoryBeanClass = Reflection.classForName("org.springframework.orm.hibernate5.LocalSessionFactoryBean");
                    log.info("Found Spring 6 LocalSessionFactoryBean (orm.hibernate5)");
                } catch (ClassNotFoundException cnf) {
                    // proceed (to an exception)
                }
            }
            // Neither class could be loaded, so the type check below has nothing to test against.
            if (factoryBeanClass == null) {
                throw new Exception("Could not find LocalSessionFactoryBean in either " +
                                        "org.springframework.orm.jpa.hibernate (Spring 7) or " +
                                        "org.springframework.orm.hibernate5 (Spring 6) -- is " +
                                        "Spring ORM correctly installed?");
            }

            // ensure that the factoryBean is an instance of LocalSessionFactoryBean
            if (!factoryBeanClass.isAssignableFrom(factoryBean.getClass())) {
                // The bean found is neither the resolved class nor a subclass of it, so the
                // reflective getConfiguration, getObject and getMetadataSources calls below cannot
                // be relied on.
                throw new Exception("Factory bean is not an instance of " +
                                        factoryBeanClass.getName() + " -- is Spring " +
                                        "correctly installed and configured?");
            }

            // get the hibernate configuration
            Method method = Reflection.findMethod(
                    factoryBean, "getConfiguration");
            // Reflection is used because the bean's class is only chosen at runtime; a result of
            // the wrong type fails the cast and is wrapped by the catch below.
            configuration = (Configuration) method.invoke(factoryBean);

            // get the session factory
            method = Reflection.findMethod(factoryBean, "getObject");
            factory = (SessionFactory) method.invoke(factoryBean);

            // get the metadata config
            method = Reflection.findMethod(factoryBean, "getMetadataSources");
            MetadataSources sources = (MetadataSources) method.invoke(factoryBean);
            // A Metadata is built from the bean's sources here and kept for callers of this
            // provider.
            metadata = sources.buildMetadata();

        } catch (Exception ex) {
            throw new HibernateException(
                    "Failed to initialize Spring HB7 Provider", ex);
        }

        // add dialect property into hibernate configuration
        if (configuration.getProperties().get("hibernate.dialect") == null)  {
            // Runs only when the configuration has no hibernate.dialect. A detected dialect is
            // stored by its toString() value; a null result leaves the properties unchanged. This
            // block is outside the try, so its exceptions are not wrapped.
            Dialect dialect = getDialect();
            if (dialect != null) {
                log.info("Hibernate dialect autodetection did not propagate " +
                         " to hibernate env properties - pushing it manually " +
                         "(dialect: " + dialect.toString() + ")");
                configuration.getProperties().put("hibernate.dialect", dialect.toString());
            }
        }
    }

    /**
     * @see AbstractHBProvider#addMapping(String)
     */
    @Override
    synchronized public void addMapping(String mapping) {
        // Always throws: with Spring owning the configuration, entity mappings must be declared on
        // the bean, not added at runtime.
        throw new HibernateException("Can not add mapping '" + mapping + "'." +
                "  Your Hibernate configuration is being provided by Spring bean '" +
                configBean + "' - you need to ensure that this bean is configured with all" +
                " required entity mappings, either in its properties or via a .cfg.xml file" +
                " referenced by the 'configLocation' attribute.");
    }

    /**
     * @see AbstractHBProvider#addMapping(Class)
     */
    @Override
    synchronized public void addMapping(Class mapping) {
        // Same refusal as the String overload, naming the rejected class in the message.
        throw new HibernateException("Can not add mapping '" + mapping.getName() + "'." +
                "  Your Hibernate configuration is being provided by Spring bean '" +
                configBean + "' - you need to ensure that this bean is configured with all" +
                " required entity mappings, either in its properties or via a .cfg.xml file" +
                " referenced by the 'configLocation' attribute.");
    }

    /**
     * Returns the session factory's <code>SchemaManager</code>.
     *
     * @return Object
     *
     * @see AbstractHBProvider#getSchemaUpdate()
     */
    @Override
    synchronized public Object getSchemaUpdate() {
        // Returns the same SchemaManager as getSchemaExport; callers choose the operation they run
        // on it.
        return factory.getSchemaManager();
    }

    /**
     * Returns the session factory's <code>SchemaManager</code>.
     *
     * @see AbstractHBProvider#getSchemaExport()
     */
    @Override
    synchronized public Object getSchemaExport() {
        return factory.getSchemaManager();
    }

    /**
     * The metadata argument is not consulted; the factory's SchemaManager works from the factory's
     * own mappings.
     */
    @Override
    public void schemaDropAndCreate(Metadata metadata) {
        try {
            SchemaManager sm = factory.getSchemaManager();
            // Drop runs before export so the create step starts from an empty schema; the true
            // flags also drop and create the schemas themselves. Errors are logged and not
            // rethrown, so callers get no failure signal.
            sm.dropMappedObjects(true);
            sm.exportMappedObjects(true);
        } catch (Exception e) {
            log.error("Error in schemaDropAndCreate", e);
        }
    }

    @Override
    public void schemaUpdate(Metadata metadata) {
        try {
            SchemaManager sm = factory.getSchemaManager();
            // Exports the mapped objects without creating schemas, and without the drop step used
            // by schemaDropAndCreate; errors are only logged.
            sm.exportMappedObjects(false);
        } catch (Exception e) {
            log.error("Error in schemaUpdate", e);
        }
    }

    @Override
    public void sessionRemove(Session session, Object entity) {
        // Passes straight to Session.remove; any exception reaches the caller unchanged.
        session.remove(entity);
    }

    @Override
    public void sessionPersist(Session session, String entityName, Object entity) {
        // Named persist, with the entity name choosing the mapping for the object.
        session.persist(entityName, entity);
    }

    @Override
    public void sessionPersist(Session session, Object entity) {
        session.persist(entity);
    }

    @Override
    public void sessionSaveOrUpdate(Session session, String entityName, Object entity) {
        // saveOrUpdate() is not available here, so merge() is used instead
        session.merge(entityName, entity);
    }

    @Override
    public Iterator<?> getComponentProperties(Object component) {
        // The argument must be a Hibernate mapping Component, otherwise the cast throws
        // ClassCastException.
        return ((Component) component).getProperties().iterator();
    }

    @Override
    public int getSqlTypeCode(Object type, Metadata metadata) {
        // Returns the JDBC type code of the basic type's JdbcType; non-BasicType arguments fail
        // the cast.
        return ((BasicType) type).getJdbcType().getJdbcTypeCode();
    }


    @Override
    public boolean hasAutoGeneratedId(Object simpleValueObj) {
        SimpleValue simpleValue = (SimpleValue) simpleValueObj;
        return simpleValue.getCustomIdGeneratorCreator() != null;
    }

}
