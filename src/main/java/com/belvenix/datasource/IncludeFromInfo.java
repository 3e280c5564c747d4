package com.belvenix.datasource;

/**
 * What a DataSource works out once for a field that includes a value from a related DataSource
 * (includeFrom "customer.name", or valueOperation "ds.operationId.field"): the field names on
 * both ends, the path of DataSources, the relation found between them (cacheable form), and the
 * included field's own includeFrom, if it has one.
 */
public class IncludeFromInfo {

    /**
     * The key under which this info is kept; it is only stored and returned here.
     */
    protected String key;
    protected String thisDataSourceName;
    protected String thisFieldName;
    protected String includedFieldName;
    protected String includePath;
    protected String includeVia;
    protected String valueOperationId;
    /**
     * The DataSources along the include path, as names.
     */
    protected String[] dataSourceNames;
    /**
     * Held as a RelationInfo, with names rather than DataSource objects, so it can be kept;
     * Relation.create rebuilds the chain from it.
     */
    protected RelationInfo relation;
    protected IncludeFromInfo targetIncludeFrom;
    /**
     * Kept apart from targetIncludeFrom, so that a null target can mean either that none exists or
     * that it was not looked for yet.
     */
    protected boolean targetInspected;
    /**
     * Only stored here; nothing in this class sets it.
     */
    protected boolean prepared;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getThisDataSourceName() { return thisDataSourceName; }
    public void setThisDataSourceName(String name) { thisDataSourceName = name; }
    public String getThisFieldName() { return thisFieldName; }
    public void setThisFieldName(String name) { thisFieldName = name; }
    public String getIncludedFieldName() { return includedFieldName; }
    public void setIncludedFieldName(String name) { includedFieldName = name; }
    public String getIncludePath() { return includePath; }
    public void setIncludePath(String path) { includePath = path; }
    public String getIncludeVia() { return includeVia; }
    public void setIncludeVia(String includeVia) { this.includeVia = includeVia; }
    public String getValueOperationId() { return valueOperationId; }
    public void setValueOperationId(String id) { valueOperationId = id; }
    public String[] getDataSourceNames() { return dataSourceNames; }
    public void setDataSourceNames(String[] names) { dataSourceNames = names; }
    public RelationInfo getRelation() { return relation; }
    public void setRelation(RelationInfo relation) { this.relation = relation; }
    public IncludeFromInfo getTargetIncludeFrom() { return targetIncludeFrom; }
    public void setTargetIncludeFrom(IncludeFromInfo target) { targetIncludeFrom = target; }
    public boolean isTargetInspected() { return targetInspected; }
    public void setTargetInspected(boolean inspected) { targetInspected = inspected; }
    public boolean isPrepared() { return prepared; }
    public void setPrepared(boolean prepared) { this.prepared = prepared; }
}
