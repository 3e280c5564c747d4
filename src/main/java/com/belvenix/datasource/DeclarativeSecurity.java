package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The security a DataSource definition declares: requiresAuthentication and requiresRole on
 * the DataSource or an operation binding; on fields, canView / viewRequiresAuthentication /
 * viewRequiresRole for reading and canEdit / editRequiresAuthentication / editRequiresRole for
 * writing (an add also honours initRequiresRole, an update updateRequiresRole).
 */
public class DeclarativeSecurity {

    private static Logger log = new Logger(DeclarativeSecurity.class.getName());

    /**
     * Whether the request may run the operation (fieldName null), or may see the field. A
     * binding's settings override the DataSource's.
     */
    public static boolean dsRequestPassesSecurityChecks(DSRequest req, DataSource ds, String fieldName) throws Exception {
        // No DataSource means nothing is declared, so the request passes.
        if (ds == null) return true;
        if (fieldName != null) {
            DSField field = ds.getField(fieldName);
            // A field the DataSource does not define is not restricted.
            return field == null || passes(req, field, "canView", "viewRequiresAuthentication", "viewRequiresRole");
        }
        DataTypeMap binding = ds.getOperationBinding(req);
        // The binding wins only when it declares one of the two keys, and then wholly: a binding
        // with requiresRole alone ignores the DataSource's requiresAuthentication.
        Map settings = binding != null && (binding.containsKey("requiresRole") || binding.containsKey("requiresAuthentication"))
                     ? binding : ds.getConfig();
        return passes(req, settings, null, "requiresAuthentication", "requiresRole");
    }

    private static boolean passes(DSRequest req, Map settings, String canKey, String authKey, String roleKey) {
        // Only an explicit false denies; an absent key allows.
        if (canKey != null && Boolean.FALSE.equals(asBoolean(settings.get(canKey)))) return false;
        if (Boolean.TRUE.equals(asBoolean(settings.get(authKey)))) {
            Boolean authenticated = req.getAuthenticated();
            // Either the authenticated flag or a user id counts as logged in.
            if (!Boolean.TRUE.equals(authenticated) && req.getUserId() == null) return false;
        }
        Object roles = settings.get(roleKey);
        // A blank role list means no role is required.
        if (roles != null && roles.toString().trim().length() > 0) {
            return req.isUserInRole(roles.toString(), req.getHttpServletRequest());
        }
        return true;
    }

    private static Boolean asBoolean(Object o) {
        if (o == null) return null;
        // Strings go through Boolean.valueOf: "TRUE" is true but "yes" is false, so canView "yes"
        // hides the field.
        return o instanceof Boolean ? (Boolean) o : Boolean.valueOf(o.toString());
    }

    /**
     * Drops from the request's values every field the user may not write: for an add or update,
     * fields with canEdit false, or whose edit (init / update) role or authentication the user
     * lacks. Marks the request as through field-level security.
     */
    public static void performFieldLevelDSRequestChecks(DSRequest req) throws Exception {
        // Set even when the request returns unchecked just below.
        req.setBeenThroughFieldLevelSecurity(true);
        DataSource ds = req.getDataSource();
        String op = req.getOperationType();
        if (ds == null || !(DataSource.isAdd(op) || DataSource.isUpdate(op))) return;
        Map values = req.getValues();
        if (values == null) return;
        String opRoleKey = DataSource.isAdd(op) ? "initRequiresRole" : "updateRequiresRole";
        for (Iterator i = values.keySet().iterator(); i.hasNext();) {
            Object name = i.next();
            DSField field = ds.getField(String.valueOf(name));
            if (field == null) continue;
            // Both checks must pass; the second skips canEdit and applies the init or update role.
            boolean allowed = passes(req, field, "canEdit", "editRequiresAuthentication", "editRequiresRole")
                           && passes(req, field, null, "editRequiresAuthentication", opRoleKey);
            if (!allowed) {
                log.info("Removing value of field '" + name + "' the user may not write");
                // Removed through the iterator, which edits the request's own values map.
                i.remove();
            }
        }
    }

    /**
     * Removes from each fetched record the fields the user may not view (canView false or a
     * view role the user lacks).
     */
    public static void applyCreatorOverridesToResultSet(List dataList, DSRequest req) throws Exception {
        if (dataList == null || dataList.isEmpty()) return;
        DataSource ds = req.getDataSource();
        if (ds == null) return;
        List<String> hidden = new ArrayList<String>();
        for (DSField field : ds.getFields()) {
            if (!passes(req, field, "canView", "viewRequiresAuthentication", "viewRequiresRole")) {
                hidden.add(field.getName());
            }
        }
        // The hidden fields are worked out once and applied to every record; records that are not
        // Maps are left whole.
        if (hidden.isEmpty()) return;
        for (Object record : dataList) {
            if (record instanceof Map) {
                for (String name : hidden) ((Map) record).remove(name);
            }
        }
    }
}
