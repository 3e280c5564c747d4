package com.belvenix.hibernate;

/**
 * Identifies a section of an HQL statement.
 * {@link #All} stands for the entire statement.
 */
public enum HQLClauseType {
  /**
   * Only the SELECT
   */
  Select("Select"),
  /**
   * Only the FROM
   */
  From("From"),
  /**
   * Only the WHERE
   */
  Where("Where"),
  /**
   * Only the GROUP BY
   */
  Group("Group"),
  /**
   * Only the HAVING
   */
  Having("Having"),
  /**
   * Only the ORDER BY
   */
  Order("Order"),
  /**
   * The entire statement
   */
  All("All");

  /**
   * Holds the label returned by toString, which matches the constant's name; All means the whole
   * statement rather than one clause.
   */
  private String value;

  HQLClauseType(String value) {
     this.value = value;
  }

  public String toString() {
      return value;
  }
}
