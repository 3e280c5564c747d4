package com.belvenix.datasource;

/** A field of a DataSource that holds related records (a relation field), by name. */
public class RelationFieldInfo {

    protected String fieldName;
    protected String relatedDataSourceName;

    /**
     * Both names are kept as given; neither is checked against any DataSource.
     */
    public RelationFieldInfo(String fieldName, String relatedDataSourceName) {
        this.fieldName = fieldName;
        this.relatedDataSourceName = relatedDataSourceName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRelatedDataSourceName() {
        return relatedDataSourceName;
    }
}
