package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One hop of a path between DataSources: the fields of the "from" DataSource that match the
 * fields of the "to" DataSource (several pairs for a composite key), the join type, whether the
 * link was found through another foreign key of the field (otherFK), and the next hop of an
 * indirect path. A path found from the far end is marked inverse until it is turned around.
 */
public class Relation {

    protected DataSource fromDataSource;
    protected DataSource toDataSource;
    protected String fromAlias;
    protected String toAlias;
    protected List<DSField> fromFields;
    protected List<DSField> toFields;
    /**
     * A relation whose join type is never set is an outer join.
     */
    protected int joinType = DSField.OUTER_JOIN;
    protected boolean otherFK = false;
    protected boolean inverse = false;
    protected Relation nextRelation;

    /** Rebuilds a relation chain from its cached description, with the DataSources of the map. */
    public static Relation create(RelationInfo info, Map<String, DataSource> dsObjectsMap, DSRequest dsRequest)
            throws Exception {
        // Builds a singly linked chain in the same order as the RelationInfo chain; an empty info
        // gives null.
        Relation head = null, last = null;
        for (RelationInfo i = info; i != null; i = i.getNextRelation()) {
            Relation r = new Relation();
            r.fromDataSource = dataSource(i.getFromDataSourceName(), dsObjectsMap, dsRequest);
            r.toDataSource = dataSource(i.getToDataSourceName(), dsObjectsMap, dsRequest);
            r.fromAlias = i.getFromAlias();
            r.toAlias = i.getToAlias();
            // Fields are paired with to-fields by position. If getField returns null for a name,
            // the null is kept, and isValid then reports false.
            for (Object name : i.getFromFields()) r.addFromField(r.fromDataSource.getField((String) name));
            for (Object name : i.getToFields()) r.addToField(r.toDataSource.getField((String) name));
            // inverse is not carried over, since RelationInfo has no such flag; a rebuilt chain
            // starts not inverse.
            r.joinType = i.getJoinType();
            r.otherFK = i.getOtherFK();
            if (head == null) head = r;
            else last.nextRelation = r;
            last = r;
        }
        return head;
    }

    /**
     * The map serves as a cache shared by all hops. A DataSource is loaded once and reused for
     * later hops of the same name. A null map means every lookup goes to DataSourceManager, and a
     * null result is not stored.
     */
    private static DataSource dataSource(String name, Map<String, DataSource> dsObjectsMap, DSRequest dsRequest)
            throws Exception {
        DataSource ds = dsObjectsMap == null ? null : dsObjectsMap.get(name);
        if (ds == null) {
            ds = DataSourceManager.get(name, dsRequest);
            if (ds != null && dsObjectsMap != null) dsObjectsMap.put(name, ds);
        }
        return ds;
    }

    public void addFromField(DSField field) {
        if (fromFields == null) fromFields = new ArrayList<DSField>();
        fromFields.add(field);
    }

    public void addToField(DSField field) {
        if (toFields == null) toFields = new ArrayList<DSField>();
        toFields.add(field);
    }

    /** Both ends are known and every from-field has its to-field. */
    public boolean isValid() {
        // The from and to lists pair by position, so they must be the same length with no null
        // entries.
        return fromDataSource != null && toDataSource != null && fromFields != null && toFields != null
            && !fromFields.isEmpty() && fromFields.size() == toFields.size()
            && !fromFields.contains(null) && !toFields.contains(null);
    }

    public boolean isComposite() {
        return fromFields != null && fromFields.size() > 1;
    }

    /**
     * Compares by name; null entries in toFields are skipped.
     */
    public boolean isAToField(String fieldName) {
        if (toFields == null) return false;
        for (DSField f : toFields) if (f != null && f.getName().equals(fieldName)) return true;
        return false;
    }

    /** The record's from-field values as one key ("a|b" for a composite key). */
    public String getFromFieldIndexValue(Map record) {
        return indexValue(fromFields, record);
    }

    /** The record's to-field values as one key, comparable with getFromFieldIndexValue. */
    public String getToFieldIndexValue(Map record) {
        return indexValue(toFields, record);
    }

    /**
     * Values are joined in field order, so from and to keys match only when both lists pair in the
     * same order. E.g. fields orderId, lineNo with values 7 and 2 give "7|2". A missing value
     * appends "null". A null field list or record gives null.
     */
    private static String indexValue(List<DSField> fields, Map record) {
        if (fields == null || record == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) sb.append('|');
            sb.append(record.get(fields.get(i).getName()));
        }
        return sb.toString();
    }

    public DataSource getFromDataSource() { return fromDataSource; }
    public void setFromDataSource(DataSource ds) { fromDataSource = ds; }
    public DataSource getToDataSource() { return toDataSource; }
    public void setToDataSource(DataSource ds) { toDataSource = ds; }
    public String getFromAlias() { return fromAlias; }
    public void setFromAlias(String alias) { fromAlias = alias; }
    public String getToAlias() { return toAlias; }
    public void setToAlias(String alias) { toAlias = alias; }
    public List<DSField> getFromFields() { return fromFields; }
    public void setFromFields(List<DSField> fields) { fromFields = fields; }
    public List<DSField> getToFields() { return toFields; }
    public void setToFields(List<DSField> fields) { toFields = fields; }
    public int getJoinType() { return joinType; }
    public void setJoinType(int joinType) { this.joinType = joinType; }
    public boolean getOtherFK() { return otherFK; }
    public void setOtherFK(boolean otherFK) { this.otherFK = otherFK; }
    public boolean getInverse() { return inverse; }
    /**
     * There is no way to clear the flag once it is set.
     */
    public void setInverse() { inverse = true; }
    public Relation getNextRelation() { return nextRelation; }
    public void setNextRelation(Relation next) { nextRelation = next; }

    @Override
    public String toString() {
        // Recurses down the chain, e.g. "orders[customerId] -> customers[id], ..." for each hop.
        return (fromDataSource == null ? null : fromDataSource.getName()) + fieldNames(fromFields) + " -> "
             + (toDataSource == null ? null : toDataSource.getName()) + fieldNames(toFields)
             + (nextRelation != null ? ", " + nextRelation : "");
    }

    private static List<String> fieldNames(List<DSField> fields) {
        List<String> names = new ArrayList<String>();
        if (fields != null) for (DSField f : fields) names.add(f == null ? null : f.getName());
        return names;
    }
}
