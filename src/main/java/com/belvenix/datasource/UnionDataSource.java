package com.belvenix.datasource;

import java.util.List;
import java.util.Map;

/**
 * A DataSource over several member DataSources (unionOf, comma separated) whose records share
 * the union's field names. A member field may carry another name in the union: the union's
 * config "unionFieldNames" maps member ID to {memberField: unionField}.
 */
public class UnionDataSource extends BasicDataSource {

    public List<String> getMemberNames() {
        return dsConfig.getCommaSeparatedList("unionOf");
    }

    private Map<String, String> fieldNames(DataSource member) {
        Object all = dsConfig.get("unionFieldNames");
        // No unionFieldNames map, or no entry for this member, means none of the member's fields
        // are renamed.
        Object forMember = all instanceof Map ? ((Map) all).get(member.getID()) : null;
        return forMember instanceof Map ? (Map<String, String>) forMember : null;
    }

    /** The union's field for a member field (the member field itself when it is not renamed). */
    public DSField getRenamedField(DataSource member, DSField field, DSRequest dsRequest) {
        Map<String, String> names = fieldNames(member);
        String unionName = names == null ? null : names.get(field.getName());
        if (unionName == null) return field;
        // A renaming to a name the union has no field for falls back to the member field.
        DSField renamed = getField(unionName);
        return renamed != null ? renamed : field;
    }

    /** The member's name for a union field name. */
    public String getOriginalFieldName(DataSource member, String unionFieldName, DSRequest dsRequest) {
        Map<String, String> names = fieldNames(member);
        if (names != null) {
            for (Map.Entry<String, String> e : names.entrySet()) {
                // If two member fields map to the same union name, the first in the map's order
                // wins. A name that no field maps to is returned unchanged.
                if (unionFieldName.equals(e.getValue())) return e.getKey();
            }
        }
        return unionFieldName;
    }

    /** True when every member of the union is a SQL DataSource. */
    public boolean isSQLDataSource(UnionDataSource union) {
        // This reads the members of the union passed in, not of this instance. No members gives
        // false.
        List<String> members = union.getMemberNames();
        if (members == null || members.isEmpty()) return false;
        for (String name : members) {
            DataSource ds = null;
            try {
                ds = DataSourceManager.get(name);
                if (ds == null || !"sql".equals(ds.getType())) return false;
            } catch (Exception e) {
                return false;
            } finally {
                // Each member looked up is freed, even when the check returns early. A failed
                // lookup counts as not SQL.
                if (ds != null) DataSourceManager.free(ds);
            }
        }
        return true;
    }

    public DSField getRenamedField(DataSource member, DSField field) {
        return getRenamedField(member, field, null);
    }

    public String getOriginalFieldName(DataSource member, String unionFieldName) {
        return getOriginalFieldName(member, unionFieldName, null);
    }
}
