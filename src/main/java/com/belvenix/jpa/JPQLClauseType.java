package com.belvenix.jpa;

/**
 * Names the JPQL clauses a query can be built from, with All covering a whole statement.
 */
public enum JPQLClauseType {
    /**
     * <code>SELECT</code> clause.
     */
    Select("Select"),
    /**
     * <code>FROM</code> clause.
     */
    From("From"),
    /**
     * <code>WHERE</code> clause.
     */
    Where("Where"),
    /**
     * <code>GROUP BY</code> clause.
     */
    Group("Group"),
    /**
     * <code>HAVING</code> clause.
     */
    Having("Having"),
    /**
     * <code>ORDER BY</code> clause.
     */
    Order("Order"),

    /**
     * A whole <code>SELECT ...</code> statement.
     */
    All("All");

    private String value;

    private JPQLClauseType(String value) {
        this.value = value;
    }

    /**
     * Returns the mixed-case name given at construction, such as "Group", not the SQL keyword
     * "GROUP BY".
     */
    @Override
    public String toString() {
        return value;
    }
}
