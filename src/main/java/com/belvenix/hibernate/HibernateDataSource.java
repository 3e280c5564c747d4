package com.belvenix.hibernate;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.query.Query;

/**
 * The DataSource of definitions with serverType "hibernate": records are the instances of a
 * mapped entity (<code>beanClassName</code>, or <code>entityName</code>), read and written through
 * the Hibernate configuration named by <code>configName</code> (the default one when unset).
 * Fetch criteria (simple or advanced) and sorting become an HQL query whose values are
 * parameters; add, update and remove work on the entity by its primary key (a single-column
 * one). A request that belongs to a DSTransaction joins the transaction's Hibernate session
 * (HibernateTransaction) unless it or the settings (<code>autoJoinTransactions</code>) say not
 * to; the transaction commits or rolls back when the DSTransaction completes. Any other request
 * runs in a session and transaction of its own.
 */
public class HibernateDataSource extends BasicDataSource {

    private static final Logger log = new Logger(HibernateDataSource.class.getName());

    protected String configName;
    protected String entityName;
    protected Class beanClass;
    /** The entity's bean properties by name. */
    protected Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();

    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);
        configName = dsConfig.getString("configName");
        entityName = dsConfig.getString("entityName");
        String beanClassName = dsConfig.getString("beanClassName");
        // entityName wins over beanClassName when both are set; either one is looked up as the
        // entity name of the mapping.
        if (entityName == null) entityName = beanClassName;
        if (entityName == null) {
            // a definition derived from a table names no entity; it describes, but cannot run operations
            log.warn("DataSource " + getName() + " names neither beanClassName nor entityName: no operations");
            return;
        }
        PersistentClass mapping = HB.getMapping(configName, entityName);
        if (mapping == null) throw new Exception("DataSource " + getName() + ": no Hibernate mapping for entity " + entityName);
        beanClass = mapping.getMappedClass();
        // Stopping at Object.class keeps getClass out, so no "class" property is ever listed or
        // written.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors()) {
            properties.put(pd.getName(), pd);
        }
    }

    /** A framework DataSource built on BasicDataSource. */
    @Override
    protected boolean isValidSubclass() {
        return true;
    }

    /** The name of the Hibernate configuration this DataSource uses; null for the default one. */
    public String getConfigName() {
        return configName;
    }

    @Override
    public String getTransactionObjectKey(boolean longForm) throws Exception {
        return longForm ? HibernateTransaction.TRANSACTION_ATTR : HibernateTransaction.SHORT_TRANSACTION_ATTR;
    }

    /** A JDBC connection of the default Hibernate configuration; give it back with freeConnection. */
    public static Connection getConnection() throws Exception {
        return connectionProvider().getConnection();
    }

    public static void freeConnection(Connection conn) throws Exception {
        connectionProvider().closeConnection(conn);
    }

    private static ConnectionProvider connectionProvider() {
        return ((SessionFactoryImplementor) HB.get()).getServiceRegistry().getService(ConnectionProvider.class);
    }

    // ---------------------------------------------------------------- operations

    /** The work of one operation on a session. */
    private interface Work {
        DSResponse run(Session session) throws Exception;
    }

    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        return run(req, session -> {
            Map<String, Object> params = new HashMap<String, Object>();
            // Only the advanced form of the criteria is read; with none, the query has no where
            // clause.
            Map criteria = req.getAdvancedCriteria() == null ? null : req.getAdvancedCriteria().getCriteriaAsMap();
            String where = criteria == null ? "" : criterion(criteria, params);
            // The same from/where text serves the row query and the count query, so both filter
            // alike and bind the same params.
            String hql = " from " + entityName + " e" + (where.length() > 0 ? " where " + where : "");
            StringBuilder order = new StringBuilder();
            for (Object sort : req.getSortByFields()) {
                String name = sort.toString();
                // A leading "-" asks for descending order: "-name" gives "e.name desc".
                boolean descending = name.startsWith("-");
                if (descending) name = name.substring(1);
                // property() rejects unknown names, since they are joined into the HQL text.
                order.append(order.length() == 0 ? " order by " : ", ").append("e.").append(property(name))
                     .append(descending ? " desc" : "");
            }
            Query<Object> query = session.createQuery("select e" + hql + order, Object.class);
            params.forEach(query::setParameter);
            long start = req.getStartRow(), end = req.getEndRow();
            // A negative end row means no paging: every matching row is returned and no count
            // query runs.
            boolean paged = end >= 0;
            if (paged) {
                query.setFirstResult((int) start);
                // Rows run from start up to but not including end: start 20 and end 70 fetch at
                // most 50, and an end below start fetches none.
                query.setMaxResults((int) Math.max(0, end - start));
            }
            List records = new ArrayList();
            for (Object entity : query.getResultList()) records.add(entityToRecord(entity));
            long total = records.size();
            if (paged) {
                // Counts all matching rows, not just the page, so totalRows can exceed the rows
                // returned.
                Query<Long> count = session.createQuery("select count(e)" + hql, Long.class);
                params.forEach(count::setParameter);
                total = count.getSingleResult();
            }
            DSResponse response = response(records);
            response.setStartRow(paged ? start : 0);
            // endRow is one past the last row sent: start 20 with 15 rows gives 35.
            response.setEndRow((paged ? start : 0) + records.size());
            response.setTotalRows(total);
            return response;
        });
    }

    @Override
    public DSResponse executeAdd(DSRequest req) throws Exception {
        return run(req, session -> {
            // The entity class needs a no-argument constructor.
            Object entity = beanClass.getDeclaredConstructor().newInstance();
            apply(req.getValues(), entity, false);
            session.persist(entityName, entity);
            // Flushing here runs the insert inside this operation, so database errors fail it
            // before the record is read back.
            session.flush();
            return response(entityToRecord(entity));
        });
    }

    @Override
    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return run(req, session -> {
            Object entity = load(session, req);
            // A key that names no row gives success with null data and 0 affected rows, not an
            // error.
            if (entity == null) return response(null);
            apply(req.getValues(), entity, true);
            session.flush();
            return response(entityToRecord(entity));
        });
    }

    @Override
    public DSResponse executeRemove(DSRequest req) throws Exception {
        return run(req, session -> {
            Object entity = load(session, req);
            if (entity == null) return response(null);
            // The record is read before removal, so the response carries the deleted values.
            Map record = entityToRecord(entity);
            session.remove(entity);
            session.flush();
            return response(record);
        });
    }

    /**
     * Runs the work in the session of the running Spring transaction when the request uses it
     * (useSpringTransaction), in the DSTransaction's session when the request joins it, else in a
     * session and transaction of its own, committed when the work succeeds and rolled back when
     * it fails.
     */
    protected DSResponse run(DSRequest req, Work work) throws Exception {
        // Definitions with no entity (see init) reach here and fail on every operation.
        if (beanClass == null) throw new Exception("DataSource " + getName() + " names no mapped entity (beanClassName or entityName)");
        // Precedence is the Spring transaction first, then the DSTransaction, then a transaction
        // of its own.
        if (usesSpringTransaction(req, HibernateTransaction.SHORT_TRANSACTION_ATTR)) {
            // the session Spring's transaction manager bound to the thread; Spring commits or rolls back
            getSpringTransaction(req, HibernateTransaction.SHORT_TRANSACTION_ATTR);
            return work.run(HB.get(configName).getCurrentSession());
        }
        DSTransaction dsTransaction = req.getDsTransaction();
        if (dsTransaction != null && joinsTransaction(req)) {
            Transaction trx = (Transaction) dsTransaction.getAttribute(HibernateTransaction.TRANSACTION_ATTR);
            // The first joining operation starts the Hibernate transaction; later ones reuse the
            // one stored under TRANSACTION_ATTR.
            if (trx == null) trx = HibernateTransaction.startTransaction(dsTransaction, this);
            HibernateTransaction.incrementTransactionOpCount(trx);
            // No commit here: the DSTransaction's commit or rollback ends it.
            return work.run(HibernateTransaction.getTransactionSession(trx));
        }
        Session session = HB.getSession(configName);
        try {
            Transaction tx = HB.getTransaction(configName, session);
            try {
                DSResponse response = work.run(session);
                // Commit only after the work returns; any exception from the work or the commit
                // rolls back and is rethrown unchanged.
                HB.commitTransaction(configName, tx);
                return response;
            } catch (Exception e) {
                HB.rollbackTransaction(configName, tx);
                throw e;
            }
        } finally {
            // The session goes back whether the work succeeded or not.
            HB.returnSession(configName, session);
        }
    }

    @Override
    public void commit(DSTransaction dsTransaction) throws Exception {
        // Removing the attribute makes a second commit or rollback a no-op, and the session is
        // closed even when the commit fails.
        Transaction trx = (Transaction) dsTransaction.removeAttribute(HibernateTransaction.TRANSACTION_ATTR);
        if (trx == null) return;
        try {
            HibernateTransaction.commitTransaction(trx);
        } finally {
            HibernateTransaction.closeSession(trx);
        }
    }

    @Override
    public void rollback(DSTransaction dsTransaction) throws Exception {
        Transaction trx = (Transaction) dsTransaction.removeAttribute(HibernateTransaction.TRANSACTION_ATTR);
        if (trx == null) return;
        try {
            HibernateTransaction.rollbackTransaction(trx);
        } finally {
            HibernateTransaction.closeSession(trx);
        }
    }

    // ---------------------------------------------------------------- records and entities

    private DSResponse response(Object data) {
        DSResponse response = new DSResponse(this);
        response.setData(data);
        response.setSuccess();
        // A list gets no affected-row count; one record counts 1 and null counts 0.
        if (!(data instanceof List)) response.setAffectedRows(data == null ? 0 : 1);
        return response;
    }

    /** The entity's values of the DataSource's fields (of all its properties when none are declared). */
    protected Map entityToRecord(Object entity) throws Exception {
        // Declared field names that are not bean properties, or have no getter, are left out of
        // the record.
        Collection<String> names = getFieldNames(false).isEmpty() ? properties.keySet() : getFieldNames(false);
        Map record = new LinkedHashMap();
        for (String name : names) {
            PropertyDescriptor pd = properties.get(name);
            if (pd != null && pd.getReadMethod() != null) record.put(name, pd.getReadMethod().invoke(entity));
        }
        return record;
    }

    /** Sets the entity's properties from the values (the primary key left alone when updating). */
    protected void apply(Map values, Object entity, boolean update) throws Exception {
        if (values == null) return;
        for (Object key : values.keySet()) {
            String name = key.toString();
            PropertyDescriptor pd = properties.get(name);
            // Keys with no writable property are skipped; on update the primary key is never
            // written, so the loaded entity keeps its identity.
            if (pd == null || pd.getWriteMethod() == null || (update && getPrimaryKeys().contains(name))) continue;
            // When fields are declared, values of undeclared fields are ignored even if the entity
            // has the property.
            if (!getFieldNames(false).isEmpty() && getField(name) == null) continue;
            pd.getWriteMethod().invoke(entity, DataTools.castValue(values.get(key), pd.getPropertyType()));
        }
    }

    /** The entity the request's primary key value names (from its values, criteria or old values). */
    protected Object load(Session session, DSRequest req) throws Exception {
        List<String> keys = getPrimaryKeys();
        // Composite keys and a missing primary key cannot be loaded.
        if (keys.size() != 1) throw new Exception("DataSource " + getName() + " needs one primary key field for " + req.getOperationType());
        String pk = keys.get(0);
        Object id = null;
        // The first non-null key value wins, looked up in values, then criteria, then old values.
        for (Map source : new Map[] {req.getValues(), req.getCriteria(), req.getOldValues()}) {
            if (id == null && source != null) id = source.get(pk);
        }
        if (id == null) throw new Exception(req.getOperationType() + " on " + getName() + " without a value for primary key " + pk);
        // The id is cast to the key property's type; property() throws if the key field is no bean
        // property.
        return session.get(entityName, DataTools.castValue(id, properties.get(property(pk)).getPropertyType()));
    }

    /** The name of a bean property of the entity, checked, so that it can stand in HQL. */
    private String property(String name) throws Exception {
        // Names are joined into HQL text, so only the entity's own property names may pass.
        if (!properties.containsKey(name)) throw new Exception("DataSource " + getName() + ": " + name + " is not a property of " + beanClass.getName());
        return name;
    }

    // ---------------------------------------------------------------- criteria to HQL

    /** The HQL condition of one criterion of an AdvancedCriteria (as a Map), its values added to params. */
    protected String criterion(Map criterion, Map<String, Object> params) throws Exception {
        String operator = (String) criterion.get("operator");
        // An empty sub-criterion yields "" and is dropped; "not" means none of its parts match:
        // not (a or b).
        if ("and".equals(operator) || "or".equals(operator) || "not".equals(operator)) {
            List<String> parts = new ArrayList<String>();
            for (Object sub : (List) criterion.get("criteria")) {
                String part = criterion((Map) sub, params);
                if (part.length() > 0) parts.add("(" + part + ")");
            }
            // With no parts left the group adds no condition, and its parent drops it as well.
            if (parts.isEmpty()) return "";
            return "not".equals(operator) ? "not (" + String.join(" or ", parts) + ")"
                                          : String.join(" " + operator + " ", parts);
        }
        String name = property((String) criterion.get("fieldName"));
        // Values are cast to the property's type before binding.
        Class type = properties.get(name).getPropertyType();
        String field = "e." + name;
        Object value = criterion.get("value");
        boolean text = type == String.class;
        // Case-insensitive operators other than inSet, isNull and isBlank become equality on
        // non-text fields: iContains with 5 on an Integer field gives e.f = :p0.
        if (operator.startsWith("i") && !text && !operator.equals("inSet") && !operator.startsWith("is")) {
            // case-insensitive text matching on a non-text field compares the value itself
            operator = operator.contains("Not") ? "notEqual" : "equals";
        } else if (!text && (operator.endsWith("ontains") || operator.endsWith("tartsWith") || operator.endsWith("ndsWith"))) {
            // Substring operators on non-text fields become equality; notContains and the like
            // become notEqual.
            operator = operator.startsWith("not") ? "notEqual" : "equals";
        }
        switch (operator) {
            case "isNull": return field + " is null";
            case "notNull": return field + " is not null";
            // On text fields blank means null or empty; other types can only be null.
            case "isBlank": return text ? "(" + field + " is null or " + field + " = " + param(params, "") + ")" : field + " is null";
            case "notBlank": return text ? "(" + field + " is not null and " + field + " <> " + param(params, "") + ")" : field + " is not null";
            // A null value tests is null, since = null matches no row in SQL.
            case "equals": return value == null ? field + " is null" : field + " = " + param(params, DataTools.castValue(value, type));
            case "notEqual": return value == null ? field + " is not null" : field + " <> " + param(params, DataTools.castValue(value, type));
            // The value is bound uncast, because lower() needs text.
            case "iEquals": return "lower(" + field + ") = lower(" + param(params, value) + ")";
            case "iNotEqual": return "lower(" + field + ") <> lower(" + param(params, value) + ")";
            case "greaterThan": return field + " > " + param(params, DataTools.castValue(value, type));
            case "lessThan": return field + " < " + param(params, DataTools.castValue(value, type));
            case "greaterOrEqual": return field + " >= " + param(params, DataTools.castValue(value, type));
            case "lessOrEqual": return field + " <= " + param(params, DataTools.castValue(value, type));
            case "between": case "betweenInclusive": {
                // between excludes both ends (> and <); betweenInclusive includes them (>= and
                // <=).
                String op = "between".equals(operator) ? "" : "=";
                return field + " >" + op + " " + param(params, DataTools.castValue(criterion.get("start"), type)) + " and "
                     + field + " <" + op + " " + param(params, DataTools.castValue(criterion.get("end"), type));
            }
            case "inSet": case "notInSet": {
                List values = new ArrayList();
                // A single value is wrapped in a list, so inSet with 3 gives in (:p0) bound to
                // [3].
                for (Object v : DataTools.makeListIfSingle(value)) values.add(DataTools.castValue(v, type));
                return field + ("inSet".equals(operator) ? " in (" : " not in (") + param(params, values) + ")";
            }
            default: break;
        }
        boolean caseless = operator.startsWith("i");
        String negate = operator.startsWith("not") || operator.startsWith("iNot") ? " not" : "";
        // Strips one iNot, not or i prefix followed by a capital, then lowercases the first
        // letter: iNotContains becomes Contains, then contains.
        String base = operator.replaceFirst("^(iNot|not|i)(?=[A-Z])", "");
        base = Character.toLowerCase(base.charAt(0)) + base.substring(1);
        // '!' is escaped first so the escapes added after it are not doubled: "5%_!" becomes
        // "5!%!_!!", and contains wraps it as "%5!%!_!!%".
        String pattern = String.valueOf(value).replace("!", "!!").replace("%", "!%").replace("_", "!_");
        if ("contains".equals(base)) pattern = "%" + pattern + "%";
        else if ("startsWith".equals(base)) pattern = pattern + "%";
        else if ("endsWith".equals(base)) pattern = "%" + pattern;
        else throw new Exception("Operator " + criterion.get("operator") + " is not supported by the Hibernate DataSource");
        // lower() on both sides makes the match case-insensitive; the escapes survive because '!'
        // has no case.
        return caseless ? "lower(" + field + ")" + negate + " like lower(" + param(params, pattern) + ") escape '!'"
                        : field + negate + " like " + param(params, pattern) + " escape '!'";
    }

    private static String param(Map<String, Object> params, Object value) {
        // Names run p0, p1, and so on in call order; each put grows the map, so no name repeats.
        String name = "p" + params.size();
        params.put(name, value);
        return ":" + name;
    }
}
