package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * How a subquery's DataSource joins the DataSource of the criteria it sits in, and which of its
 * fields is the subquery's value. The join is the queryFK field given, else the first field of
 * the subquery DataSource whose foreignKey points to the parent DataSource: fromFieldNames are
 * the subquery's fields, toFieldNames the parent's. The output is queryOutput, else the single
 * summary-function field, else the subquery DataSource's primary key.
 */
public class SubqueryMetadata {

    public List<String> fromFieldNames;
    public List<String> toFieldNames;
    public String outputFieldName;
    public boolean joinToParentDS;

    public static SubqueryMetadata fromConfig(Map config, BasicDataSource subDs, BasicDataSource parentDs,
                                              boolean warnIfUnjoined) throws Exception {
        SubqueryMetadata meta = new SubqueryMetadata();
        String queryFK = config.get("queryFK") == null ? null : config.get("queryFK").toString();
        if (parentDs != null) {
            for (DSField field : subDs.getFields()) {
                String fk = field.getForeignKey();
                if (fk == null) continue;
                // queryFK matches a field by its whole name or as the last step of a path, e.g.
                // "orders:customerId" matches customerId.
                if (queryFK != null && !queryFK.equals(field.getName()) && !queryFK.endsWith(":" + field.getName())) continue;
                int dot = fk.indexOf('.');
                // "customer.id" names DataSource and field; a bare "id" names only the field, and
                // any parent is accepted.
                String fkDS = dot < 0 ? null : fk.substring(0, dot);
                String fkField = dot < 0 ? fk : fk.substring(dot + 1);
                if (fkDS != null && !fkDS.equals(parentDs.getID())) continue;
                meta.fromFieldNames = new ArrayList<String>();
                meta.toFieldNames = new ArrayList<String>();
                meta.fromFieldNames.add(field.getName());
                meta.toFieldNames.add(fkField);
                meta.joinToParentDS = true;
                // The first matching field wins; only single-field joins are found here.
                break;
            }
        }
        Object output = config.get("queryOutput");
        if (output == null && config.get("summaryFunctions") instanceof Map
                && ((Map) config.get("summaryFunctions")).size() == 1) {
            output = ((Map) config.get("summaryFunctions")).keySet().iterator().next();
        }
        meta.outputFieldName = output != null ? output.toString() : subDs.getPrimaryKey();
        // Fails only when a queryFK was given and joined nothing. Without a parent or queryFK, an
        // unjoined result returns with null field lists.
        if (!meta.joinToParentDS && warnIfUnjoined && parentDs != null && queryFK != null) {
            throw new Exception("queryFK '" + queryFK + "' does not join DataSource " + subDs.getID()
                              + " to " + parentDs.getID());
        }
        return meta;
    }
}
