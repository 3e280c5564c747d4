/*
 * Contract for a Hibernate provider: it hands out the session factory and sessions, starts,
 * commits and rolls back transactions, and exposes the dialect and the built metadata with its
 * entity and collection mappings. It also accepts further mappings as an XML string or a class,
 * and supplies schema update and export tools.
 */
package com.belvenix.hibernate;

import java.util.Iterator;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

public interface HBProviderInterface {
	SessionFactory get();
	
	Session getSession() throws HibernateException;

	void returnSession(Session session);

	Transaction getTransaction(Session session) throws HibernateException;

	void commitTransaction(Transaction tx) throws HibernateException;

	void rollbackTransaction(Transaction tx);

	Dialect getDialect();

	Metadata getMetadata();

	Iterator<PersistentClass> getMappings();

	PersistentClass getMapping(String entityName);
	
	Collection getCollectionMapping(String role);

	void addMapping(String mapping);
	
	void addMapping(Class mapping);
	
	SchemaUpdate getSchemaUpdate();

	SchemaExport getSchemaExport();
}
