package com.belvenix.hibernate;

/**
 * The HQLClauseType is an enumerator of HQL clause types.
 */
public enum HQLClauseType {
	/**
	 * toString returns the constant's own name, so the value is the same as name().
	 */
	Select("Select"),
	From("From"),
	Where("Where"),
	Group("Group"),
	Order("Order"),
	All("All");

	private String value;

	private HQLClauseType(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
