package com.belvenix.datasource;

import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.util.ErrorMessage;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A DataSource built from its definition: its fields (DSField, in the order written), primary
 * keys, and the validation and type coercion of records against those fields. Its operations
 * run through DMI (a serverObject of the DataSource or operation binding); subclasses such as
 * SQL DataSources run them against a store.
 * <p>
 * fromConfig builds the class the definition names in serverConstructor, the SQL DataSource for
 * serverType "sql", the Hibernate DataSource for "hibernate", the JPA DataSource for "jpa", and
 * this class otherwise.
 */
public class BasicDataSource extends DataSource {

    private static Logger log = new Logger(BasicDataSource.class.getName());

    /** Generates and maps audit DataSources; null until auditing is set up. */
    public static AuditDSGenerator auditGenerator;

    /**
     * fields and fieldList are filled together by addField; the reordering in init touches only
     * fieldList.
     */
    protected Map<String, DSField> fields = new LinkedHashMap<String, DSField>();
    protected List<String> primaryKeys = new ArrayList<String>();
    protected DataSource superDS;

    /** The DataSource this one's fields were derived from (autoDeriveSchema), if any. */
    public DataSource autoDeriveDS;

    /**
     * serverConstructor wins over serverType; each type check runs only while no class name is set
     * yet.
     */
    public static DataSource fromConfig(Map config, DSRequest dsRequest) throws Exception {
        String className = (String) config.get("serverConstructor");
        if (className == null && "sql".equals(DataSource.getType(config))) {
            className = "com.belvenix.sql.SQLDataSource";
        }
        if (className == null && "hibernate".equals(DataSource.getType(config))) {
            className = "com.belvenix.hibernate.HibernateDataSource";
        }
        if (className == null && "jpa".equals(DataSource.getType(config))) {
            className = "com.belvenix.jpa.JPADataSource";
        }
        // The named class must extend DataSource or the cast throws ClassCastException; initialize
        // runs before the DataSource is returned.
        DataSource ds = className == null ? new BasicDataSource()
                                          : (DataSource) Reflection.instantiateClass(className);
        ds.initialize(config, dsRequest);
        return ds;
    }

    /**
     * Builds the fields: those of the DataSource named in inheritsFrom first, then the own ones
     * (the own ones first when useParentFieldOrder is false).
     */
    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);
        // Cleared so running init again does not keep fields or keys of an earlier config.
        fields.clear();
        primaryKeys.clear();
        String inheritsFrom = dsConfig.getString("inheritsFrom");
        if (inheritsFrom != null) {
            // An unknown parent is only logged; the DataSource then has its own fields only.
            superDS = DataSourceManager.get(inheritsFrom, dsRequest);
            if (superDS == null) log.warn("DataSource " + getName() + " inheritsFrom unknown DataSource " + inheritsFrom);
            if (superDS != null) {
                // Parent fields are added first, so with useParentFieldOrder left true they keep
                // the parent's order and new local fields follow them.
                for (DSField f : superDS.getFields(false)) addField(new DSField(f, this));
            }
        }
        Object fieldConfig = dsConfig.get("fields");
        // fields may be a map keyed by name or a list of definitions; anything else means no own
        // fields.
        Collection fieldDefs = fieldConfig instanceof Map ? ((Map) fieldConfig).values()
                             : fieldConfig instanceof Collection ? (Collection) fieldConfig : null;
        if (fieldConfig instanceof Collection) {
            // a list of definitions (generated ones) is kept by name, as definition files give them
            Map byName = new LinkedHashMap();
            // Entries that are not maps are dropped; for a repeated name the later definition's
            // value is kept at the first one's position.
            for (Object def : fieldDefs) if (def instanceof Map) byName.put(((Map) def).get("name"), def);
            dsConfig.put("fields", byName);
        }
        List<String> localNames = new ArrayList<String>();
        if (fieldDefs != null) {
            for (Object def : fieldDefs) {
                // A nameless definition finds no inherited field, and addField drops it.
                if (!(def instanceof Map)) continue;
                DSField field = new DSField((Map) def, this);
                if (field.getName() != null) localNames.add(field.getName());
                DSField inherited = fields.get(field.getName());
                if (inherited != null) {
                    // a field redeclared locally overrides the inherited properties it sets
                    inherited.putAll(field);
                    // The key list follows the merged flag: a local primaryKey false removes an
                    // inherited key, true adds it once.
                    if (!inherited.isPrimaryKey()) primaryKeys.remove(inherited.getName());
                    else if (!primaryKeys.contains(inherited.getName())) primaryKeys.add(inherited.getName());
                } else {
                    addField(field);
                }
            }
        }
        // Only with a parent: local names first, then the rest in their current order, e.g. parent
        // [id, a] and local [b, a] give [b, a, id].
        if (superDS != null && !dsConfig.getBoolean("useParentFieldOrder", true)) {
            List<String> order = new ArrayList<String>(localNames);
            for (Object n : fieldList) if (!order.contains(n)) order.add((String) n);
            fieldList.clear();
            fieldList.addAll(order);
        }
    }

    private void addField(DSField field) {
        String name = field.getName();
        // A field without a name is never added.
        if (name == null) return;
        fields.put(name, field);
        fieldList.add(name);
        if (field.isPrimaryKey()) primaryKeys.add(name);
    }

    @Override
    public DSField getField(String fieldName) {
        // Looks only at the fields built in init, inherited ones included as copies made there;
        // the parent is not asked.
        return fieldName == null ? null : fields.get(fieldName);
    }

    @Override
    public List<String> getPrimaryKeys() {
        // A copy, so callers cannot change the key list.
        return new ArrayList<String>(primaryKeys);
    }

    @Override
    protected DataSource getSuper() {
        return superDS;
    }

    @Override
    protected DataSource getSuper(ValidationContext context) {
        return superDS;
    }

    // ---------------------------------------------------------------- validation

    /**
     * Validates and coerces a record or a list of records. Errors go to the context under the
     * record's path ("/" for a single record, "/i" for the i-th of a list).
     */
    @Override
    public Object toRecords(Object data, ValidationContext context) throws Exception {
        // Each record's errors go under /i; the path is reset to / afterwards so later errors are
        // not filed under the last index.
        if (data instanceof List) {
            List result = new ArrayList();
            List list = (List) data;
            for (int i = 0; i < list.size(); i++) {
                context.setCurrentRecordPath("/" + i);
                result.add(toRecord(list.get(i), context));
            }
            context.setCurrentRecordPath("/");
            return result;
        }
        context.setCurrentRecordPath("/");
        return toRecord(data, context);
    }

    /**
     * A copy of the record with each field's value coerced to the field's type. A required
     * field that is missing, null or empty is an error unless the context checks properties
     * only. Values of names that are not fields are kept as they are.
     */
    @Override
    public Object toRecord(Object data, ValidationContext context) throws Exception {
        // Non-map data is returned unchanged and unvalidated.
        if (!(data instanceof Map)) return data;
        Map record = (Map) data;
        // Copied first so names that are not fields keep their values and the caller's map is left
        // as it was.
        Map result = new LinkedHashMap(record);
        for (String name : getFieldNames()) {
            DSField field = getField(name);
            Object value = record.get(name);
            // An empty string counts as missing; for a field that is not required it stays "" in
            // the result, uncoerced.
            boolean missing = value == null || "".equals(value);
            if (missing) {
                if (field.isRequired() && !context.getPropertiesOnly() && !context.getSkipNonTypeValidations()
                        && !field.isAutoGenerated()) {
                    context.addError(name, new ErrorMessage("Field is required"));
                }
                continue;
            }
            result.put(name, validateFieldValue(record, field, value, context));
        }
        return result;
    }

    /**
     * The value coerced to the field's type (its built-in base type): integer and sequence to
     * Long, float to Double, decimal to BigDecimal, boolean, date / datetime / time to Date,
     * text to String. A value that cannot be converted is kept and an error recorded. Unless
     * the context skips them, the field's length and valueMap are checked too.
     */
    public Object validateFieldValue(Map record, DSField field, Object value, ValidationContext context) {
        // null passes with no error; required checks belong to toRecord.
        if (value == null) return null;
        String type = field.getType();
        String base = getSimpleBaseType(type);
        // A type with no simple base type is used by its own name; if it matches no branch below,
        // the value is kept uncoerced but still checked by the validators.
        if (base == null) base = type;
        // Each element of a multiple field's collection is coerced on its own into a new list;
        // errors go under the same field name.
        if (field.isMultiple() && value instanceof Collection) {
            List result = new ArrayList();
            for (Object v : (Collection) value) result.add(validateFieldValue(record, field, v, context));
            return result;
        }
        Object coerced = value;
        String error = null;
        String s = value instanceof String ? ((String) value).trim() : null;
        if ("integer".equals(base) || "sequence".equals(base)) {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                // A Number with a fraction is an error, e.g. 2.5; 2.0 becomes 2L, and Integer and
                // Long are kept as they are.
                if (d != Math.rint(d)) error = "Must be a whole number.";
                else if (!(value instanceof Integer || value instanceof Long)) coerced = ((Number) value).longValue();
            } else {
                try {
                    // Text is parsed as a Long, so "2.0" or a number beyond Long's range is an
                    // error, unlike the Number 2.0.
                    coerced = Long.valueOf(String.valueOf(value).trim());
                } catch (NumberFormatException e) {
                    error = "Must be a whole number.";
                }
            }
        } else if ("float".equals(base)) {
            // Any Number, even an Integer or BigDecimal, is kept as given; Double.valueOf also
            // accepts text such as "NaN" and "Infinity".
            if (!(value instanceof Number)) {
                try {
                    coerced = Double.valueOf(String.valueOf(value).trim());
                } catch (NumberFormatException e) {
                    error = "Must be a valid decimal.";
                }
            }
        } else if ("decimal".equals(base)) {
            try {
                // Built from the text, so a Double 0.1 becomes exactly 0.1 rather than its binary
                // approximation.
                coerced = value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                error = "Must be a valid decimal.";
            }
        } else if ("boolean".equals(base)) {
            if (!(value instanceof Boolean)) {
                // Only true/false in any case and numbers convert; a number is truncated to int
                // first, so 0.5 is false, and text such as "1" or "yes" is an error.
                if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) coerced = Boolean.valueOf(s);
                else if (value instanceof Number) coerced = ((Number) value).intValue() != 0;
                else error = "Must be a true/false value.";
            }
        } else if ("date".equals(base) || "datetime".equals(base) || "time".equals(base)) {
            if (!(value instanceof Date)) {
                coerced = parseDate(base, String.valueOf(value).trim());
                if (coerced == null) {
                    // On failure the original value is kept so it is returned next to the error.
                    coerced = value;
                    error = "date".equals(base) ? "Must be a date." : "time".equals(base) ? "Must be a time." : "Must be a date and time.";
                }
            }
        } else if (("text".equals(base) || "enum".equals(base)) && !(value instanceof Map || value instanceof Collection)) {
            coerced = value.toString();
        }
        // Validators run only on values that coerced without error, so each value gets at most one
        // error here.
        if (error == null && !context.getSkipNonTypeValidations()) {
            error = checkValidators(field, coerced);
        }
        // Errors are recorded, never thrown; the coerced or original value is always returned.
        if (error != null) context.addError(field.getName(), new ErrorMessage(error));
        return coerced;
    }

    /** The length limit and the valueMap of the field. */
    private String checkValidators(DSField field, Object value) {
        Long length = field.getLength();
        // Only String values are checked, and length counts Java chars.
        if (length != null && value instanceof String && ((String) value).length() > length) {
            return "Must be no more than " + length + " characters";
        }
        Object valueMap = field.get("valueMap");
        // A valueMap given as a map allows its keys; a collection value and an empty valueMap are
        // not checked against it.
        if (valueMap != null && !(value instanceof Collection)) {
            Collection allowed = valueMap instanceof Map ? ((Map) valueMap).keySet()
                               : valueMap instanceof Collection ? (Collection) valueMap : null;
            if (allowed != null && !allowed.isEmpty()) {
                boolean found = false;
                for (Object a : allowed) {
                    // Compared as strings, so the Long 1 matches the option "1".
                    if (a != null && a.toString().equals(value.toString())) found = true;
                }
                if (!found) return "Not a valid option";
            }
        }
        return null;
    }

    private static Date parseDate(String base, String s) {
        // Text without an offset is read in the JVM's default zone, so the same text can give
        // different instants on servers in different zones.
        ZoneId zone = ZoneId.systemDefault();
        try {
            if ("time".equals(base)) {
                LocalTime t = LocalTime.parse(s);
                // A time is placed on the epoch day in the default zone.
                return Date.from(t.atDate(LocalDate.of(1970, 1, 1)).atZone(zone).toInstant());
            }
            // Exactly ten characters are read as an ISO date, yyyy-MM-dd, at local midnight.
            if (s.length() == 10) {
                return Date.from(LocalDate.parse(s).atStartOfDay(zone).toInstant());
            }
            // A trailing Z or offset is used instead of the default zone; a space in place of T is
            // accepted only without an offset.
            if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$")) {
                return Date.from(java.time.OffsetDateTime.parse(s).toInstant());
            }
            return Date.from(LocalDateTime.parse(s.replace(' ', 'T')).atZone(zone).toInstant());
        } catch (DateTimeParseException e) {
            try {
                // Instant.parse is the last try; text it also rejects gives null, which the caller
                // reports.
                return Date.from(Instant.parse(s));
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    // ---------------------------------------------------------------- settings

    /**
     * Whether a request in a DSTransaction joins it: the request's own setting, else the
     * DataSource's autoJoinTransactions, else the global one (default true).
     */
    protected boolean joinsTransaction(DSRequest req) {
        // The first non-null setting wins, so a request's false overrides a DataSource's true.
        Boolean join = req.shouldJoinTransaction();
        if (join == null) join = dsConfig.getBoolean("autoJoinTransactions");
        if (join == null) join = config.getBoolean("autoJoinTransactions");
        return join == null || join;
    }

    public boolean isFullTextSearchEnabled() {
        return dsConfig.getBoolean("fullTextSearch", false);
    }

    public String getMultiInsertStrategy() {
        return dsConfig.getString("multiInsertStrategy");
    }

    public Long getMultiInsertBatchSize() {
        Object size = dsConfig.get("multiInsertBatchSize");
        // Any value whose text is a whole number works, e.g. 500 or "500"; other text such as
        // "500.0" throws NumberFormatException.
        return size == null ? null : Long.valueOf(size.toString());
    }

    public String getMultiInsertNonMatchingStrategy() {
        return dsConfig.getString("multiInsertNonMatchingStrategy");
    }

    /** True when sequenceMode is "none": the store generates no key values. */
    public boolean isSequenceModeNone() {
        return "none".equals(dsConfig.getString("sequenceMode"));
    }

    /** Fields listed in auditNeverFields are left out of audit records. */
    public boolean isAuditNeverField(String fieldName) {
        List never = dsConfig.getCommaSeparatedList("auditNeverFields");
        // List.contains, so a name must equal a listed one exactly.
        return never != null && never.contains(fieldName);
    }

    public boolean isAutoCreateAuditTableActive() {
        // The DataSource setting wins; audit.autoCreateTables is only its default, itself true
        // when unset.
        return dsConfig.getBoolean("autoCreateAuditTable", config.getBoolean("audit.autoCreateTables", true));
    }

    /** The DataSource audit records are written to: auditDataSourceID, else audit_&lt;ID&gt;. */
    public DataSource getAuditDataSource(DSRequest req) throws Exception {
        // Kept after the first non-null lookup; a null result is looked up again on the next call.
        if (auditDS != null) return auditDS;
        String auditID = dsConfig.getString("auditDataSourceID");
        // e.g. DataSource orders writes its audit records to audit_orders.
        if (auditID == null) auditID = "audit_" + getID();
        auditDS = DataSourceManager.get(auditID, req);
        return auditDS;
    }

    /**
     * The audit record for a change: the new values over the old ones, plus the operation type,
     * user and time in the audit DataSource's field names.
     */
    public Map getAuditRecord(DSRequest req, Map values, Map oldValues) throws Exception {
        Map record = new LinkedHashMap();
        // Old values go in first so new values win for the same name; the audit fields are put
        // last and overwrite record fields of the same names.
        if (oldValues != null) record.putAll(oldValues);
        if (values != null) record.putAll(values);
        record.put(AuditDSGenerator.getAuditTypeFieldName(this), req.getOperationType());
        record.put(AuditDSGenerator.getAuditUserFieldName(this), req.getUserId());
        // The time the audit record is built, by the server clock.
        record.put(AuditDSGenerator.getAuditTimestampFieldName(this), new Date());
        return record;
    }

    /**
     * Writes one audit record per added record to the audit DataSource, as a single add with
     * one value set per record.
     */
    public void writeMultiAudits(List records, DSRequest req) throws Exception {
        DataSource audit = getAuditDataSource(req);
        // Without an audit DataSource, or for a null or empty list, nothing is written; only Map
        // entries become audit records.
        if (audit == null || records == null || records.isEmpty()) return;
        List auditRecords = new ArrayList();
        for (Object record : records) {
            if (record instanceof Map) auditRecords.add(getAuditRecord(req, (Map) record, null));
        }
        DSRequest auditRequest = new DSRequest(audit, "add");
        auditRequest.inheritClientContext(req);
        auditRequest.setValues(auditRecords);
        DSResponse response = auditRequest.execute();
        // A failed audit write is only logged; this method neither throws nor undoes the audited
        // change.
        if (response.statusIsError()) log.warn("Writing audit records for " + getID() + " failed: " + response.getData());
    }

    /** The characters that stand for any run of characters in pattern criteria (patternMultiWildcard). */
    public List<String> getPatternMultiWildcards() {
        return wildcards("patternMultiWildcard", "*", "%");
    }

    /** The characters that stand for one character in pattern criteria (patternSingleWildcard). */
    public List<String> getPatternSingleWildcards() {
        return wildcards("patternSingleWildcard", "?", "_");
    }

    private List<String> wildcards(String key, String... defaults) {
        Object value = dsConfig.get(key);
        // A list setting is used as is, any other value is split on commas, and an unset one gives
        // both defaults.
        if (value instanceof List) return (List<String>) value;
        if (value != null) return com.belvenix.util.DataTools.commaSeparatedStringToList(value.toString());
        return java.util.Arrays.asList(defaults);
    }

    /** A copy of a list of field definitions (Maps) with the primary key fields first, the others in their order. */
    public static List sortDSFields(List fields) {
        List sorted = new ArrayList(fields);
        // List.sort is stable, so keys keep their order among themselves and so do the rest; only
        // Boolean.TRUE counts as a key, not the string "true".
        sorted.sort((a, b) -> Boolean.compare(Boolean.TRUE.equals(((Map) b).get("primaryKey")),
                                              Boolean.TRUE.equals(((Map) a).get("primaryKey"))));
        return sorted;
    }
}
