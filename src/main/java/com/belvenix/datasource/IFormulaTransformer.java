package com.belvenix.datasource;

/**
 * Rewrites a field formula into the SQL dialect of a database (function names that differ
 * between databases, for example).
 */
public interface IFormulaTransformer {

    /** The formula with this dialect's replacements applied, or the formula unchanged. */
    String transformFormula(String formula);
}
