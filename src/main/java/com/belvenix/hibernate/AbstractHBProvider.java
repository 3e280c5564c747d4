package com.belvenix.hibernate;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.query.Query;
import org.hibernate.query.spi.SqmQuery;
import org.hibernate.query.sqm.tree.select.SqmSelectStatement;
import org.hibernate.query.sqm.tree.select.SqmSelection;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.schema.TargetType;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.hibernate.type.BasicType;

/**
 * What the Hibernate 6/7 providers share: a provider sets <code>configuration</code>,
 * <code>factory</code> and <code>metadata</code> and supplies its own way of adding mappings
 * and of schema tools. A provider that keeps the factory and metadata in fields of its own
 * overrides the accessors; the other members here reach them only through {@link #get()} and
 * {@link #getMetadata()}.
 */
public abstract class AbstractHBProvider implements HBProviderInterface {

    private static final Logger log = new Logger(AbstractHBProvider.class.getName());

    protected Configuration configuration;
    protected SessionFactory factory;
    protected Metadata metadata;

    public synchronized SessionFactory get() {
        return factory;
    }

    public synchronized Session getSession() throws HibernateException {
        // Every call opens a new session. The caller owns it and hands it back through
        // returnSession.
        return get().openSession();
    }

    /** Closes an open session; null and closed sessions are ignored, close failures logged. */
    public void returnSession(Session session) {
        if (session != null && session.isOpen()) {
            try {
                session.close();
            } catch (HibernateException ex) {
                // Logged, not thrown, so a cleanup call in a finally block cannot replace an
                // exception already on its way.
                log.warn("Failed to close session.", ex);
            }
        }
    }

    /** The session's transaction, begun if it is not active yet. */
    public Transaction getTransaction(Session session) throws HibernateException {
        if (session == null) throw new HibernateException("Session manager not provided.");
        Transaction tx = session.getTransaction();
        // An already active transaction is returned as is, so callers on one session share it and
        // only the first call begins it.
        if (!tx.isActive()) tx.begin();
        return tx;
    }

    /** Null or inactive transactions are ignored. */
    public void commitTransaction(Transaction tx) throws HibernateException {
        // Skips a transaction already committed or rolled back, so a second commit call does
        // nothing.
        if (tx != null && tx.isActive()) tx.commit();
    }

    /** Rollback failures are logged, never thrown. */
    public void rollbackTransaction(Transaction tx) {
        if (tx != null && tx.isActive()) {
            try {
                // Failures are swallowed so that the caller sees the error that led to the
                // rollback.
                tx.rollback();
            } catch (Exception ex) {
                log.warn("Unexpected exception while rolling back transaction", ex);
            }
        }
    }

    /** The factory's dialect, or null when it cannot be read. */
    public synchronized Dialect getDialect() {
        try {
            // Any failure on the way, including an unset factory, gives null with a warning.
            return get().getSessionFactoryOptions().getServiceRegistry().getService(JdbcServices.class).getDialect();
        } catch (Exception ex) {
            log.warn("Failed to acquire Hibernate dialect", ex);
            return null;
        }
    }

    public synchronized Metadata getMetadata() {
        return metadata;
    }

    public synchronized Iterator<PersistentClass> getMappings() {
        // Goes through getMetadata so that providers keeping metadata elsewhere work here as well.
        return getMetadata().getEntityBindings().iterator();
    }

    public synchronized PersistentClass getMapping(String entityName) {
        return getMetadata().getEntityBinding(entityName);
    }

    public synchronized Collection getCollectionMapping(String role) {
        return getMetadata().getCollectionBinding(role);
    }

    /** Makes an HQL query return one Map per row, keyed by the select aliases. */
    public void applyAliasToEntityMapTransformer(Object query) {
        ((Query<?>) query).setTupleTransformer(AliasToEntityMapResultTransformer.INSTANCE);
    }

    /** The aliases of the select clause of an HQL query, in order (null where none is given). */
    public String[] getHQLQueryAliases(Object session, String queryString) {
        // The query is parsed only, never run; Object.class accepts any select list. A statement
        // that is not a select fails the cast below.
        SqmQuery query = (SqmQuery) ((Session) session).createQuery(queryString, Object.class);
        List<String> aliases = new ArrayList<String>();
        for (SqmSelection<?> selection : ((SqmSelectStatement<?>) query.getSqmStatement()).getQuerySpec().getSelectClause().getSelections()) {
            // Null for a selection written without an alias.
            aliases.add(selection.getAlias());
        }
        return aliases.toArray(new String[0]);
    }

    /**
     * The SQL layer's name of the database type (sql.DBType) a dialect is for, from the dialect's
     * class name; "generic" for a database the SQL layer has no type for.
     */
    public String getSmartClientDBTypeName(Object dialect) {
        String name = dialect.getClass().getSimpleName().toLowerCase();
        // Keys are matched as substrings of the lower-cased simple class name, and the first hit
        // wins. For example, PostgreSQLDialect contains "postgres" and gives "postgresql".
        String[][] types = {{"sqlserver", "sqlserver"}, {"oracle", "oracle"}, {"mariadb", "mariadb"},
                            {"mysql", "mysql"}, {"postgres", "postgresql"}, {"db2", "db2"},
                            {"hsql", "hsqldb"}, {"cache", "cache"}, {"informix", "informix"},
                            {"firebird", "firebird"}};
        for (String[] type : types) {
            if (name.contains(type[0])) return type[1];
        }
        return "generic";
    }

    public void sessionRemove(Session session, Object entity) {
        session.remove(entity);
    }

    public void sessionPersist(Session session, String entityName, Object entity) {
        session.persist(entityName, entity);
    }

    public void sessionPersist(Session session, Object entity) {
        session.persist(entity);
    }

    /** Stores the entity's state, whether it is new or detached. */
    public void sessionSaveOrUpdate(Session session, String entityName, Object entity) {
        // merge copies the entity's state onto a managed instance and leaves the passed object
        // detached. The managed copy is not returned, so ids generated on insert are not set on
        // the entity passed in.
        session.merge(entityName, entity);
    }

    public Iterator<?> getComponentProperties(Object component) {
        return ((Component) component).getProperties().iterator();
    }

    /** True when the identifier value is generated (any generator but "assigned"). */
    public boolean hasAutoGeneratedId(Object simpleValue) {
        SimpleValue value = (SimpleValue) simpleValue;
        String strategy = value.getIdentifierGeneratorStrategy();
        // A custom generator counts as generated even with no strategy name; "assigned" means the
        // application supplies the id.
        return value.getCustomIdGeneratorCreator() != null || (strategy != null && !"assigned".equals(strategy));
    }

    /** The java.sql.Types code of a basic type. */
    public int getSqlTypeCode(Object type, Metadata metadata) {
        return ((BasicType<?>) type).getJdbcType().getJdbcTypeCode();
    }

    public void schemaDropAndCreate(Metadata metadata) {
        // Drops and then creates the mapped schema directly in the database, with no script
        // output. Existing data in those tables is lost.
        new SchemaExport().create(EnumSet.of(TargetType.DATABASE), metadata);
    }

    public void schemaUpdate(Metadata metadata) {
        // Alters the database toward the mapping without dropping it first, again acting only on
        // the database.
        new SchemaUpdate().execute(EnumSet.of(TargetType.DATABASE), metadata);
    }
}
