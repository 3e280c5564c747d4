/*
 * Flattens a Relation chain into names by recursing over nextRelation, and hands the names back
 * through getters that Relation.create reads hop by hop to look the DataSources and fields up
 * again. The inverse mark is not carried over. The field lists exist from construction, so a
 * rebuilt hop gets empty lists rather than null.
 */
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * The cacheable description of a Relation chain: DataSource and field names instead of objects,
 * so a DataSource can keep found paths and rebuild them with Relation.create.
 */
public class RelationInfo {

    protected String fromDataSourceName;
    protected String toDataSourceName;
    protected String fromAlias;
    protected String toAlias;
    protected List<String> fromFields = new ArrayList<String>();
    protected List<String> toFields = new ArrayList<String>();
    protected int joinType;
    protected boolean otherFK;
    protected RelationInfo nextRelation;

    public static RelationInfo create(Relation relation) {
        // A null relation gives null, which ends the recursion after the chain's last hop, so a
        // three-hop chain makes three nested infos.
        if (relation == null) return null;
        RelationInfo info = new RelationInfo();
        // Both ends must be set, since getName is called on each without a check.
        info.fromDataSourceName = relation.getFromDataSource().getName();
        info.toDataSourceName = relation.getToDataSource().getName();
        info.fromAlias = relation.getFromAlias();
        info.toAlias = relation.getToAlias();
        // Field order is kept, so the pairs of a composite key still line up by index.
        if (relation.getFromFields() != null) for (DSField f : relation.getFromFields()) info.fromFields.add(f.getName());
        if (relation.getToFields() != null) for (DSField f : relation.getToFields()) info.toFields.add(f.getName());
        info.joinType = relation.getJoinType();
        info.otherFK = relation.getOtherFK();
        info.nextRelation = create(relation.getNextRelation());
        return info;
    }

    public String getFromDataSourceName() { return fromDataSourceName; }
    public String getToDataSourceName() { return toDataSourceName; }
    public String getFromAlias() { return fromAlias; }
    public String getToAlias() { return toAlias; }
    /** Names of the from-fields. */
    public List getFromFields() { return fromFields; }
    public List getToFields() { return toFields; }
    public int getJoinType() { return joinType; }
    public boolean getOtherFK() { return otherFK; }
    public RelationInfo getNextRelation() { return nextRelation; }
}
