/*
 * Bootstraps Hibernate from an XML configuration file and implements the provider contract on top
 * of it. The constructor copies the configuration to a temporary file, builds the service registry
 * and metadata sources from it, then calls buildFactory, which builds the Metadata with the
 * isc_cast_to_binary function and then the SessionFactory. Each addMapping call adds to the shared
 * sources and rebuilds both, so the metadata, factory and configuration fields are replaced
 * together under the instance lock. The session and transaction helpers wrap the current factory,
 * and commit and rollback skip null or inactive transactions.
 */
package com.belvenix.hibernate;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.MappingNotFoundException;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.jaxb.Origin;
import org.hibernate.boot.jaxb.spi.Binding;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.boot.spi.MetadataBuilderImplementor;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.type.spi.TypeConfiguration;

public class HB6Provider extends AbstractHBProvider {
	private static final String CLASS_NAME = HB6Provider.class.getName();
	private static final Logger log = new Logger(CLASS_NAME);

	/**
	 * Key whose value is the configuration file path; the no-argument constructor reads it from
	 * the global config's hibernate subtree.
	 */
	public static final String CONFIG = "config";

	protected Configuration configuration;
	protected SessionFactory factory;

	protected ServiceRegistry serviceRegistry;
	protected MetadataSources metadataSources;

	protected Metadata metadata;

	protected TypeConfiguration typeConfiguration;

	/**
	 * Classes whose mapping addClass found as an hbm.xml resource; buildFactory re-adds these
	 * resources by path on each rebuild, because bindings with a named origin are not carried
	 * over.
	 */
	private final List<Class> xmlMappedClasses = new ArrayList<>();

	public HB6Provider() {
		this(Config.getGlobal().getSubtree("hibernate").asProperties());
	}

	public HB6Provider(Properties config) {
		this(config.getProperty(CONFIG));
	}

	public HB6Provider(String configFileName) {
		// A missing config property arrives here as null, so this fails before any path handling.
		if (configFileName == null) {
			throw new HibernateException("Configuration file is not specified.");
		}
		//resolve
		configFileName = ISCFile.canonicalizePath(configFileName);
		log.debug("Instantiating Hibernate config and session factory from file " + configFileName);

		try {
			// The configuration is copied to a temporary file because
			// StandardServiceRegistryBuilder.configure is given a File while the source is read as
			// an ISCFile stream; the copy is deleted when the JVM exits.
			ISCFile configFile = ISCFile.newInstance(configFileName);
			InputStream inputStream = configFile.getInputStream();

			// Create a temporary file to write the configuration
			Path tempFilePath = Files.createTempFile("hibernate_config_", ".xml");
			try (OutputStream outputStream = Files.newOutputStream(tempFilePath)) {
				inputStream.transferTo(outputStream);
			}

			// Point the `File` to the created temporary file
			File tempFile = tempFilePath.toFile();
			tempFile.deleteOnExit();

			// fun part #1: set up the Hibernate "service registry"

			this.serviceRegistry = new StandardServiceRegistryBuilder()
					.configure(tempFile)
					.build();

			// fun part #2: set up the Hibernate "metadata"
			this.metadataSources = new MetadataSources(this.serviceRegistry);
			this.configuration = new Configuration(metadataSources);

			// The type configuration is kept so that _buildFactory can construct
			// CastToBinaryFunction, which looks its String return type up in it.
			MetadataBuilderImplementor metadataBuilder = (MetadataBuilderImplementor)metadataSources.getMetadataBuilder();
			typeConfiguration = metadataBuilder.getBootstrapContext().getTypeConfiguration();

			// fun part #3: use the Hibernate metadata to create a Hibernate session factory
			this.buildFactory();

		} catch (Exception ex) {
			// Any failure, including one from building the first factory, surfaces as a
			// HibernateException with the cause attached.
			throw new HibernateException("Failed to initialize HB6 Provider", ex);
		}
	}

	public synchronized SessionFactory get() {
		log.info("Getting factory");
		return factory;
	}

	/**
	 * Opens a new session on each call from whichever factory is current at that moment.
	 */
	public synchronized Session getSession() throws HibernateException {
		log.info("Getting session");
		return factory.openSession();
	}

	/**
	 * Null or already closed sessions are ignored, and a HibernateException from close is only
	 * logged, not propagated.
	 */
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

	/**
	 * Reuses the session's own transaction and begins it only when inactive, so repeated calls on
	 * one session return the same running transaction; a null session throws.
	 */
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

	/**
	 * Does nothing for a null or inactive transaction; an exception from commit propagates to the
	 * caller.
	 */
	public void commitTransaction(Transaction tx) throws HibernateException {
		log.info("Committing transaction");
		if (tx != null && tx.isActive()) {
			tx.commit();
		}
	}

	/**
	 * Unlike commit, any exception from rollback is logged and swallowed.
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

	public synchronized Dialect getDialect() {
		log.info("Getting dialect");

		try {
			// Reads the dialect resolved by the factory's JdbcServices, so the factory must
			// already be built; any failure of this lookup yields null instead of an exception.
			ServiceRegistry registry = factory.getSessionFactoryOptions().getServiceRegistry();
			return ((JdbcServices) registry.getService(JdbcServices.class)).getDialect();
		} catch (Exception ex) {
			log.warn("Failed to acquire Hibernate dialect", ex);
			return null;
		}
	}

	public synchronized Metadata getMetadata() {
		log.debug("Getting metadata");
		return this.metadata;
	}

	/**
	 * metadata is first set by the constructor's build, so these lookups see the mappings as of
	 * the last rebuild.
	 */
	public synchronized Iterator<PersistentClass> getMappings() {
		log.info("Getting mappings");
		return metadata.getEntityBindings().iterator();
	}

	public synchronized PersistentClass getMapping(String entityName) {
		log.info("Getting mapping: " + entityName);
		return metadata.getEntityBinding(entityName);
	}

	public synchronized Collection getCollectionMapping(String role) {
		log.info("Getting collection mapping: " + role);
		return metadata.getCollectionBinding(role);
	}

	public synchronized void addMapping(String mapping) {
		log.info("Adding mapping: " + mapping);

		// The string is read as UTF-8 bytes; parse or mapping failures are only logged, and the
		// rebuild below still runs.
		try {
			InputStream xmlMappingStream = new ByteArrayInputStream(mapping.getBytes(StandardCharsets.UTF_8));
			metadataSources.addInputStream(xmlMappingStream);
		} catch (MappingException ex) {
			log.warn("Failed to add XML mapping to Hibernate configuration.", ex);
		} catch (Exception ex) {
			log.warn("Failed to parse provided XML mapping string.", ex);
		}

		// Rebuilding makes the new mapping visible through metadata and in sessions opened
		// afterwards.
		buildFactory();
	}

	public synchronized void addMapping(Class mapping) {
		log.info("Adding mapping: " + mapping.getName());

		try {
			// addClass looks for an hbm.xml resource named after the class; when none exists the
			// class is added as annotated instead, so only XML-mapped classes are recorded in
			// xmlMappedClasses.
			try {
				configuration.addClass(mapping);
				xmlMappedClasses.add(mapping);
			} catch (MappingNotFoundException mnfe) {
				configuration.addAnnotatedClass(mapping);
			}
		} catch (MappingException ex) {
			log.warn("Failed to add \"" + mapping.getName() + "\" mapping to Hibernate configuration.", ex);
		}

		// As with the string overload, the rebuild runs even when adding the mapping failed.
		buildFactory();
	}

	public synchronized SchemaUpdate getSchemaUpdate() {
		log.info("Getting schema update");

		return new SchemaUpdate();
	}

	public synchronized SchemaExport getSchemaExport() {
		log.info("Getting schema export");

		return new SchemaExport();
	}

	/** (re)build Hibernate Metadata and factory from mappings and config */
	private void buildFactory() {
		// On a rebuild the sources are re-created: unnamed XML bindings, such as those from
		// addMapping(String), and annotated classes are carried over, while bindings whose origin
		// has a name are left out and classes with XML mappings are added again from their resources.
		if (this.factory != null) {
			// Only a rebuild takes this branch; the constructor's first build uses the sources as
			// created there, since factory is still null.
			MetadataSources newMetaDS = new MetadataSources(serviceRegistry);

			for (Binding b : metadataSources.getXmlBindings()) {
				// Carry over only the bindings whose origin has no name.
				Origin origin = b.getOrigin();
				if (origin == null || origin.getName() == null) {
					newMetaDS.addXmlBinding(b);
				}
			}
			for (Class cl : xmlMappedClasses) {
				// For example, com.example.Order becomes com/example/Order.hbm.xml, the same
				// resource addClass resolved.
				newMetaDS.addResource(cl.getName().replace('.', '/') + ".hbm.xml");
			}
			// Annotated classes are copied over, including those addMapping(Class) added as a
			// fallback.
			for (Class cl : metadataSources.getAnnotatedClasses()) {
				newMetaDS.addAnnotatedClass(cl);
			}
			metadataSources = newMetaDS;
			// The configuration is recreated over the new sources so that later addClass calls
			// reach newMetaDS rather than the replaced sources.
			configuration = new Configuration(metadataSources);
		}
		this._buildFactory();
	}

	private void _buildFactory() {
		// Registered under the same name CastToBinaryFunction declares, so queries can call
		// isc_cast_to_binary.
		metadata = this.metadataSources.getMetadataBuilder()
				.applySqlFunction("isc_cast_to_binary", new CastToBinaryFunction(typeConfiguration))
				.build();
		// factory must be assigned before the dialect block below, since getDialect reads it.
		factory = metadata.buildSessionFactory();
		
		/*
		 * push the dialect back into the configuration
		 */
		if (configuration.getProperties().get(org.hibernate.cfg.Environment.DIALECT) == null) {
			Dialect dialect = getDialect();
			if (dialect != null) {
				log.info("Hibernate dialect autodection did not propagate  to hibernate env properties - " +
						"pushing it manually (dialect: " + dialect.toString() + ")");
				configuration.getProperties().put(org.hibernate.cfg.Environment.DIALECT, dialect.toString());
			}
		}
	}
}
