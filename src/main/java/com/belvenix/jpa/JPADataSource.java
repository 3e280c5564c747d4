/*
 * Each execute method wraps its work in an Operation and hands it to run. run takes an
 * EntityManager and transaction from getConnectionHolder and either leaves them to the
 * DSTransaction or commits, rolls back and returns them itself. Fetch collects JPQL clauses in an
 * EnumMap keyed by JPQLClauseType; criterionToJPQL turns the criteria tree into conditions,
 * resolving fields with path and pathType and appending values to one positional parameter list.
 * Update and remove locate their entity through primaryKeyValues and findByPrimaryKey. init must
 * run before any operation, since it sets entityClass and jpaConfig.
 */
package com.belvenix.jpa;

import com.belvenix.base.Reflection;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DSTransaction;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.util.DataTools;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ManagedType;
import jakarta.persistence.metamodel.Metamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The DataSource of serverType "jpa" definitions: its records are the JPA entities of the class
 * named in beanClassName, reached through EMF (the configuration named in the definition's
 * "jpaConfig", else the default one). A fetch is one JPQL query, built by clause
 * (JPQLClauseType) from the request's criteria with the values as parameters; add persists a
 * new entity, update and remove find the entity by its primary key.
 * <p>
 * A request on its own runs in a transaction of its own, committed (or rolled back) before it
 * returns. Requests of a DSTransaction share one EntityManager and transaction, kept in a
 * JPAConnectionHolder under the transaction object key, until the DSTransaction commits or
 * rolls them back.
 */
public class JPADataSource extends BasicDataSource {

    private static Logger log = new Logger(JPADataSource.class.getName());

    /** Entity alias in the JPQL this DataSource writes. */
    private static final String ALIAS = "e";

    /**
     * Set by init from beanClassName; every new instance, find, metamodel lookup and query of this
     * class uses it.
     */
    protected Class entityClass;
    protected String jpaConfig;

    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);
        String beanClassName = dsConfig.getString("beanClassName");
        if (beanClassName == null) {
            throw new Exception("JPA DataSource " + getName() + " names no beanClassName");
        }
        entityClass = Reflection.classForName(beanClassName);
        jpaConfig = dsConfig.getString("jpaConfig");
        // Empty rather than null so that getTransactionObjectKey can call length() on it and add
        // no suffix.
        if (jpaConfig == null) jpaConfig = "";
    }

    /** A framework DataSource built on BasicDataSource. */
    @Override
    protected boolean isValidSubclass() {
        return true;
    }

    /** EMF's transaction attribute (long form) or "jpa", followed by the configuration's name. */
    @Override
    public String getTransactionObjectKey(boolean longForm) {
        String key = longForm ? EMF.TRANSACTION_ATTR : EMF.SHORT_TRANSACTION_ATTR;
        // With jpaConfig "orders" the long key is EMF.TRANSACTION_ATTR + ".orders"; with the
        // default configuration it is the bare attribute, so DataSources on the same configuration
        // find the same holder in a DSTransaction.
        return jpaConfig.length() == 0 ? key : key + "." + jpaConfig;
    }

    /** One operation against the EntityManager of a request. */
    protected interface Operation {
        DSResponse run(EntityManager em) throws Exception;
    }

    /**
     * The EntityManager and transaction for a request: those its DSTransaction holds for this
     * configuration, started by the first request that needs them, or new ones for a request on
     * its own.
     */
    protected JPAConnectionHolder getConnectionHolder(DSRequest req) throws Exception {
        DSTransaction dsTransaction = req.getDsTransaction();
        String key = getTransactionObjectKey(true);
        // A DSTransaction keeps one holder per configuration key, so later requests of the same
        // configuration reuse the first request's EntityManager and transaction.
        JPAConnectionHolder holder = dsTransaction == null ? null
                                   : (JPAConnectionHolder) dsTransaction.getAttribute(key);
        if (holder == null) {
            EntityManager em = EMF.getEntityManager(jpaConfig);
            holder = new JPAConnectionHolder(em, EMF.getTransaction(jpaConfig, em));
            // A request on its own gets a fresh holder that is stored nowhere, which is why run
            // must finish and return it itself.
            if (dsTransaction != null) dsTransaction.setAttribute(key, holder);
        }
        // In this class the count is read only by the debug messages of commit and rollback.
        holder.increaseOpCount();
        return holder;
    }

    /**
     * Runs an operation: within the request's DSTransaction, or in a transaction of its own that
     * is committed when the response is a success and rolled back otherwise.
     */
    protected DSResponse run(DSRequest req, Operation operation) throws Exception {
        JPAConnectionHolder holder = getConnectionHolder(req);
        // Inside a DSTransaction the response is returned untouched, even when it is an error;
        // ending the transaction and returning the EntityManager are left to commit or rollback.
        if (req.getDsTransaction() != null) return operation.run(holder.getEntityManager());

        // committed stays false when the response is an error or the operation throws, so the
        // finally block rolls back in both cases and returns the EntityManager either way.
        boolean committed = false;
        try {
            DSResponse response = operation.run(holder.getEntityManager());
            if (!response.statusIsError()) {
                EMF.commitTransaction(jpaConfig, holder.getTransaction());
                committed = true;
            }
            return response;
        } finally {
            if (!committed) EMF.rollbackTransaction(jpaConfig, holder.getTransaction());
            EMF.returnEntityManager(jpaConfig, holder.getEntityManager());
        }
    }

    @Override
    public void commit(DSTransaction dsTransaction) throws Exception {
        // the first request of the transaction ends it; the others find nothing left to do
        JPAConnectionHolder holder =
            (JPAConnectionHolder) dsTransaction.removeAttribute(getTransactionObjectKey(true));
        // The holder is also null when no request of this configuration ran in the transaction.
        if (holder == null) return;
        try {
            log.debug("Committing JPA transaction of " + holder.getOpCount() + " operations");
            EMF.commitTransaction(jpaConfig, holder.getTransaction());
        } finally {
            // A failing commit still returns the EntityManager here; its exception then propagates
            // to the caller.
            EMF.returnEntityManager(jpaConfig, holder.getEntityManager());
        }
    }

    @Override
    public void rollback(DSTransaction dsTransaction) throws Exception {
        // The holder is removed before rolling back, so a later commit or rollback of the same
        // transaction finds nothing and returns.
        JPAConnectionHolder holder =
            (JPAConnectionHolder) dsTransaction.removeAttribute(getTransactionObjectKey(true));
        if (holder == null) return;
        try {
            log.debug("Rolling back JPA transaction of " + holder.getOpCount() + " operations");
            EMF.rollbackTransaction(jpaConfig, holder.getTransaction());
        } finally {
            EMF.returnEntityManager(jpaConfig, holder.getEntityManager());
        }
    }

    // ------------------------------------------------------------------ operations

    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        // Fetches also go through run, so a fetch outside a DSTransaction opens and commits a
        // transaction of its own.
        return run(req, em -> fetch(em, req));
    }

    @Override
    public DSResponse executeAdd(DSRequest req) throws Exception {
        return run(req, em -> {
            Object entity = Reflection.newInstance(entityClass);
            // setProperties receives a copy of the request's values, not the request's own map.
            setProperties(new HashMap(req.getValues()), entity, req);
            em.persist(entity);
            // flushed now, so generated keys are in the returned record
            em.flush();
            return recordResponse(entity, 1);
        });
    }

    @Override
    public DSResponse executeUpdate(DSRequest req) throws Exception {
        return run(req, em -> {
            // A missing entity gives a failure response rather than an exception, and run then
            // rolls back the transaction it opened for a request on its own.
            Object entity = findByPrimaryKey(em, req);
            if (entity == null) return notFound(req);
            Map values = new HashMap(req.getValues());
            // Primary key fields are dropped from the values so that the entity's id is not
            // assigned: values {id: 7, name: "A"} set only name.
            for (String pk : getPrimaryKeys()) values.remove(pk);
            setProperties(values, entity, req);
            // Flushing sends the change to the database inside the operation, so a database error
            // is raised before run decides to commit.
            em.flush();
            return recordResponse(entity, 1);
        });
    }

    @Override
    public DSResponse executeRemove(DSRequest req) throws Exception {
        return run(req, em -> {
            Object entity = findByPrimaryKey(em, req);
            if (entity == null) return notFound(req);
            // The record is read before em.remove, so the response carries the removed entity's
            // values.
            Map record = entityToRecord(entity);
            em.remove(entity);
            em.flush();
            DSResponse response = new DSResponse(this);
            response.setData(record);
            response.setAffectedRows(1);
            return response;
        });
    }

    protected DSResponse recordResponse(Object entity, long affectedRows) {
        DSResponse response = new DSResponse(this);
        response.setData(entityToRecord(entity));
        response.setAffectedRows(affectedRows);
        return response;
    }

    /** The record of an entity: the values of this DataSource's fields. */
    protected Map entityToRecord(Object entity) {
        // Only this DataSource's field names are read, so entity properties without a field are
        // left out of the record.
        return getProperties(entity, getFieldNames());
    }

    protected DSResponse notFound(DSRequest req) {
        DSResponse response = new DSResponse(this);
        response.setStatus(RPCResponse.STATUS_FAILURE);
        // The failure's data is a message with the key map's toString, e.g. "No order record with
        // primary key {id=7}".
        response.setData("No " + getName() + " record with primary key " + primaryKeyValues(req));
        return response;
    }

    /**
     * The primary key values of a request, from its criteria (a plain map, or the criterion on
     * the key of AdvancedCriteria) or else from its values.
     */
    protected Map primaryKeyValues(DSRequest req) {
        Map criteria = req.getCriteria(false);
        Map values = req.getValues(false);
        boolean advanced = criteria != null && AdvancedCriteria.isAdvancedCriteria(criteria);
        Map pkValues = new LinkedHashMap();
        // Each primary key gets an entry, null when neither side has it; criteria win, and values
        // only fill a key that the criteria leave null.
        for (String pk : getPrimaryKeys()) {
            Object value = criteria == null ? null
                         : advanced ? req.getAdvancedCriteria().getFieldValue(pk) : criteria.get(pk);
            if (value == null && values != null) value = values.get(pk);
            pkValues.put(pk, value);
        }
        return pkValues;
    }

    /** The entity whose id the request's primary key criteria (or values) give; null if none. */
    protected Object findByPrimaryKey(EntityManager em, DSRequest req) throws Exception {
        List<String> pks = getPrimaryKeys();
        // Only single-field keys are handled; a DataSource with a composite key or no key fails
        // here.
        if (pks.size() != 1) {
            throw new Exception("JPA DataSource " + getName() + " needs a single primary key field, has " + pks);
        }
        Object value = primaryKeyValues(req).get(pks.get(0));
        if (value == null) {
            throw new Exception(getName() + "." + req.getOperationType() + ": no value for primary key " + pks.get(0));
        }
        EntityType entity = em.getMetamodel().entity(entityClass);
        // em.find needs an argument of the entity's id type, so the request value goes through
        // DataTools.castValue with the id attribute's Java type.
        return em.find(entityClass, DataTools.castValue(value, entity.getIdType().getJavaType()));
    }

    // ------------------------------------------------------------------ fetch

    protected DSResponse fetch(EntityManager em, DSRequest req) throws Exception {
        List<Object> parameters = new ArrayList<Object>();
        Map<JPQLClauseType, String> clauses = new EnumMap<JPQLClauseType, String>(JPQLClauseType.class);
        // JPQL's from clause takes the entity name from the metamodel, not the class name.
        String entityName = em.getMetamodel().entity(entityClass).getName();
        clauses.put(JPQLClauseType.Select, "select " + ALIAS);
        clauses.put(JPQLClauseType.From, "from " + entityName + " " + ALIAS);

        AdvancedCriteria criteria = req.getAdvancedCriteria();
        Map criteriaMap = criteria == null ? null : criteria.getCriteriaAsMap();
        // A criteria tree that matches everything yields null, and the where clause is then left
        // out.
        String where = criteriaMap == null ? null : criterionToJPQL(em.getMetamodel(), criteriaMap, parameters);
        if (where != null) clauses.put(JPQLClauseType.Where, "where " + where);

        List<String> order = new ArrayList<String>();
        // A sort field starting with "-" sorts descending: "-name" becomes "e.name desc"; a name
        // that is not a field throws from path.
        for (Object sortBy : req.getSortByFields()) {
            String field = String.valueOf(sortBy);
            boolean descending = field.startsWith("-");
            if (descending) field = field.substring(1);
            order.add(path(field) + (descending ? " desc" : ""));
        }
        if (!order.isEmpty()) clauses.put(JPQLClauseType.Order, "order by " + String.join(", ", order));

        // join writes the clauses in the given order and skips absent ones, e.g. "select e from
        // Order e where e.name = ?1 order by e.name desc".
        String jpql = join(clauses, JPQLClauseType.Select, JPQLClauseType.From, JPQLClauseType.Where, JPQLClauseType.Order);
        log.debug("JPQL: " + jpql + " parameters: " + parameters);

        Query query = em.createQuery(jpql);
        bind(query, parameters);
        // A negative startRow counts as 0; an endRow below 0 turns paging off, and every matching
        // row is fetched.
        long startRow = Math.max(0, req.getStartRow());
        long endRow = req.getEndRow();
        boolean paged = endRow >= 0;
        if (paged) {
            query.setFirstResult((int) startRow);
            // A page of startRow 20 and endRow 45 reads 25 rows from offset 20; max keeps the
            // limit from going negative.
            query.setMaxResults((int) Math.max(0, endRow - startRow));
        }
        List results = query.getResultList();

        // Without paging, or when a page comes back short, the rows seen so far are the total:
        // startRow 20 with 5 results gives 25.
        long totalRows = startRow + results.size();
        // A full page may have more rows behind it, so only then a count query runs over the same
        // from and where clauses with the same parameters.
        if (paged && results.size() == endRow - startRow) {
            Query count = em.createQuery("select count(" + ALIAS + ") "
                    + join(clauses, JPQLClauseType.From, JPQLClauseType.Where));
            bind(count, parameters);
            totalRows = ((Number) count.getSingleResult()).longValue();
        }

        List records = new ArrayList();
        for (Object entity : results) records.add(entityToRecord(entity));
        DSResponse response = new DSResponse(this);
        response.setData(records);
        response.setStartRow(startRow);
        // endRow reports the rows actually returned, which may be fewer than requested.
        response.setEndRow(startRow + records.size());
        response.setTotalRows(totalRows);
        return response;
    }

    private static String join(Map<JPQLClauseType, String> clauses, JPQLClauseType... types) {
        StringBuilder jpql = new StringBuilder();
        for (JPQLClauseType type : types) {
            String clause = clauses.get(type);
            if (clause == null) continue;
            if (jpql.length() > 0) jpql.append(' ');
            jpql.append(clause);
        }
        return jpql.toString();
    }

    private static void bind(Query query, List<Object> parameters) {
        // JPQL positional parameters start at 1, matching the ?n numbers that criterionToJPQL
        // takes from parameters.size() after each add.
        for (int i = 0; i < parameters.size(); i++) query.setParameter(i + 1, parameters.get(i));
    }

    /** The JPQL path of a field: its valueXPath ("dept/id" is e.dept.id), else its name. */
    protected String path(String fieldName) throws Exception {
        DSField field = getField(fieldName);
        if (field == null) throw new Exception("Field " + fieldName + " is not a field of " + getName());
        String xpath = field.getValueXPath();
        return ALIAS + "." + (xpath != null ? xpath.replace('/', '.') : fieldName);
    }

    /** The Java type at the end of a field's path in the entity model. */
    protected Class pathType(Metamodel metamodel, String fieldName) throws Exception {
        // The path is split without its "e." prefix: "e.dept.id" gives dept and id, each looked up
        // on the managed type reached so far.
        String[] parts = path(fieldName).substring(ALIAS.length() + 1).split("\\.");
        ManagedType type = metamodel.managedType(entityClass);
        Class javaType = entityClass;
        for (String part : parts) {
            Attribute attribute = type.getAttribute(part);
            javaType = attribute.getJavaType();
            // Each step moves to the managed type of the attribute's Java type when there is one;
            // a basic type makes managedType throw IllegalArgumentException, so its Java type
            // becomes the result.
            if (javaType != null && !javaType.isPrimitive()) {
                try {
                    type = metamodel.managedType(javaType);
                } catch (IllegalArgumentException notManaged) {
                    // a basic value: the end of the path
                }
            }
        }
        return javaType;
    }

    /**
     * One criterion of an AdvancedCriteria map as a JPQL condition, with its values added to
     * parameters in order; null for a criterion that matches everything (an empty and/or).
     */
    protected String criterionToJPQL(Metamodel metamodel, Map criterion, List<Object> parameters) throws Exception {
        String operator = (String) criterion.get("operator");
        // not joins its parts with or inside not(...), so it matches records that match none of
        // its sub-criteria.
        if ("and".equals(operator) || "or".equals(operator) || "not".equals(operator)) {
            List<String> parts = new ArrayList<String>();
            Collection subCriteria = (Collection) criterion.get("criteria");
            if (subCriteria != null) {
                for (Object sub : subCriteria) {
                    String part = criterionToJPQL(metamodel, (Map) sub, parameters);
                    // Sub-criteria that match everything are dropped, and each remaining part is
                    // parenthesized so that nested and/or levels keep their grouping.
                    if (part != null) parts.add("(" + part + ")");
                }
            }
            // An and/or/not with no criteria, or only match-all ones, returns null; a parent drops
            // it, and at the top fetch writes no where clause.
            if (parts.isEmpty()) return null;
            if ("not".equals(operator)) return "not (" + String.join(" or ", parts) + ")";
            return String.join(" " + operator + " ", parts);
        }

        String fieldName = (String) criterion.get("fieldName");
        String path = path(fieldName);
        Class type = pathType(metamodel, fieldName);
        // Only String fields are compared case-insensitively; for a non-String field the between
        // family acts as its plain form, and other i-prefixed operators keep their prefix, match
        // no case below and reach the unsupported-operator exception.
        boolean text = type == String.class;
        Object value = criterion.get("value");

        switch (operator) {
        case "isNull": return path + " is null";
        case "notNull": return path + " is not null";
        case "isBlank": return "(" + path + " is null or " + path + " = '')";
        case "notBlank": return "(" + path + " is not null and " + path + " <> '')";
        case "inSet":
        case "notInSet": {
            List<Object> values = new ArrayList<Object>();
            List set = DataTools.makeListIfSingle(value);
            if (set != null) for (Object v : set) values.add(DataTools.castValue(v, type));
            // An empty set makes inSet match nothing ("1 = 0") and notInSet drop out as match-all.
            if (values.isEmpty()) return "inSet".equals(operator) ? "1 = 0" : null;
            // The whole list is bound as one parameter for the in clause, numbered by the list's
            // new size, e.g. ?3 when two values came before.
            parameters.add(values);
            return path + ("inSet".equals(operator) ? " in " : " not in ") + "?" + parameters.size();
        }
        case "between":
        case "betweenInclusive":
        case "iBetween":
        case "iBetweenInclusive": {
            // between excludes its bounds and betweenInclusive includes them; a missing start or
            // end leaves that side open, and with neither the criterion matches all.
            boolean inclusive = operator.endsWith("Inclusive");
            boolean insensitive = operator.startsWith("i") && text;
            String subject = insensitive ? "lower(" + path + ")" : path;
            List<String> bounds = new ArrayList<String>();
            Object start = criterion.get("start"), end = criterion.get("end");
            if (start != null) {
                // Case-insensitive bounds are bound as lower-cased strings to compare with
                // lower(path); other bounds are cast to the field's type.
                parameters.add(insensitive ? start.toString().toLowerCase() : DataTools.castValue(start, type));
                bounds.add(subject + (inclusive ? " >= ?" : " > ?") + parameters.size());
            }
            if (end != null) {
                parameters.add(insensitive ? end.toString().toLowerCase() : DataTools.castValue(end, type));
                bounds.add(subject + (inclusive ? " <= ?" : " < ?") + parameters.size());
            }
            return bounds.isEmpty() ? null : String.join(" and ", bounds);
        }
        }

        boolean insensitive = operator.startsWith("i") && text;
        // Dropping the "i" and lower-casing the next letter maps iStartsWith to startsWith and
        // iNotEqual to notEqual.
        String op = insensitive ? Character.toLowerCase(operator.charAt(1)) + operator.substring(2) : operator;
        String subject = insensitive ? "lower(" + path + ")" : path;
        // A null value with equals or notEqual becomes an is null or is not null test on the plain
        // path, since "= null" matches no row.
        if (value == null && ("equals".equals(op) || "notEqual".equals(op))) {
            return path + ("equals".equals(op) ? " is null" : " is not null");
        }
        String pattern = null;
        switch (op) {
        case "contains": case "notContains": pattern = "%" + escapeLike(value) + "%"; break;
        case "startsWith": case "notStartsWith": pattern = escapeLike(value) + "%"; break;
        case "endsWith": case "notEndsWith": pattern = "%" + escapeLike(value); break;
        }
        if (pattern != null) {
            parameters.add(insensitive ? pattern.toLowerCase() : pattern);
            // escape '\' declares the backslash that escapeLike inserts, so contains "50%" binds
            // "%50\%%" and matches a literal percent sign.
            return subject + (op.startsWith("not") ? " not like ?" : " like ?") + parameters.size() + " escape '\\'";
        }

        String comparison;
        switch (op) {
        case "equals": comparison = " = "; break;
        case "notEqual": comparison = " <> "; break;
        case "greaterThan": comparison = " > "; break;
        case "lessThan": comparison = " < "; break;
        case "greaterOrEqual": comparison = " >= "; break;
        case "lessOrEqual": comparison = " <= "; break;
        default:
            throw new Exception("Operator " + operator + " is not supported by JPA DataSource " + getName());
        }
        // Case-insensitive comparisons bind the lower-cased string; all others bind the value cast
        // to the field's Java type.
        parameters.add(insensitive ? value.toString().toLowerCase() : DataTools.castValue(value, type));
        return subject + comparison + "?" + parameters.size();
    }

    private static String escapeLike(Object value) {
        // Backslashes are doubled first so that those added before % and _ are not doubled again:
        // "a_b" becomes "a\_b".
        return String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
