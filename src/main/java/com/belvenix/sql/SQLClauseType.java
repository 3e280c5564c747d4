package com.belvenix.sql;

/**
 * Identifies a section of an SQL statement built for a DataSource request.
 * {@link #All} stands for the entire statement.
 */
public enum SQLClauseType {
    /**
     * The entire statement
     */
    All("All");

    /**
     * The same text as the constant's name.
     */
    private String value;

    SQLClauseType(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
