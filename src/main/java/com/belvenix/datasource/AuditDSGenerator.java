package com.belvenix.datasource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audit DataSources: which DataSources have one (by ID) and the names of the audit fields,
 * taken from the audited DataSource's auditTypeFieldName, auditUserFieldName ... settings with
 * the defaults audit_operationType, audit_modifier, audit_changeTime, audit_revision and
 * audit_changedFields.
 */
public class AuditDSGenerator {

    /**
     * A concurrent map, so mappings can be added and read from several threads without locking.
     */
    protected Map<String, String> mappings = new ConcurrentHashMap<String, String>();

    /** Records that the DataSource's audit records go to the audit DataSource. */
    public void addMapping(String dataSourceID, String auditDataSourceID) {
        // A second mapping for the same ID replaces the first; a null ID or value makes
        // ConcurrentHashMap throw NullPointerException.
        mappings.put(dataSourceID, auditDataSourceID);
    }

    public boolean hasMappingFor(String dataSourceID) {
        // ConcurrentHashMap rejects null keys, so a null ID is answered false here instead of
        // throwing.
        return dataSourceID != null && mappings.containsKey(dataSourceID);
    }

    private static String name(DataSource ds, String key, String dflt) {
        // A null DataSource or an unset key gives the default name.
        String name = ds == null ? null : ds.getConfig().getString(key);
        return name != null ? name : dflt;
    }

    public static String getAuditTypeFieldName(DataSource ds) {
        return name(ds, "auditTypeFieldName", "audit_operationType");
    }

    public static String getAuditUserFieldName(DataSource ds) {
        return name(ds, "auditUserFieldName", "audit_modifier");
    }

    public static String getAuditTimestampFieldName(DataSource ds) {
        return name(ds, "auditTimeStampFieldName", "audit_changeTime");
    }

    public static String getAuditRevisionFieldName(DataSource ds) {
        return name(ds, "auditRevisionFieldName", "audit_revision");
    }

    public static String getAuditChangedFieldsFieldName(DataSource ds) {
        return name(ds, "auditChangedFieldsFieldName", "audit_changedFields");
    }
}
