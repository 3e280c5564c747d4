package com.belvenix.sql;

import java.util.Map;

/**
 * The table behind a SQLDataSource, from its definition: <code>tableName</code> (the
 * DataSource's ID when unset), <code>quoteTableName</code> and <code>quoteColumnNames</code>
 * (names written in the driver's quotes), and <code>sequences</code> (column name to sequence
 * name).
 */
public class SQLTable {

    private final String name;
    private final boolean quoteTableName;
    private final boolean quoteColumnNames;
    /**
     * Kept as passed, so getSequences returns the caller's own map.
     */
    private final Map sequences;

    public SQLTable(String name, boolean quoteTableName, boolean quoteColumnNames, Map sequences) {
        this.name = name;
        this.quoteTableName = quoteTableName;
        this.quoteColumnNames = quoteColumnNames;
        this.sequences = sequences;
    }

    public String getName() {
        return name;
    }

    public boolean isQuoteColumnNames() {
        return quoteColumnNames;
    }

    public Map getSequences() {
        return sequences;
    }

    /** The table's name as SQL refers to it: in the DataSource driver's quotes if quoteTableName is set. */
    public String getNameQuotedIfNecessary(SQLDataSource ds) {
        return quoteTableName ? quote(ds, name) : name;
    }

    /** Another table's name as the DataSource's SQL refers to it, quoted when the DataSource quotes its table name. */
    public static String getNameQuotedIfNecessary(SQLDataSource ds, String tableName) {
        // Quoting follows the DataSource's own quoteTableName setting, whatever table is named.
        return ds.getTable().quoteTableName ? quote(ds, tableName) : tableName;
    }

    private static String quote(SQLDataSource ds, String tableName) {
        SQLDriver driver = ds.getDriver();
        // The quotes come from the DataSource's driver, so one name may be quoted differently per
        // database; the name inside is left unchanged.
        return driver.openQuote() + tableName + driver.closeQuote();
    }
}
