package com.belvenix.datasource;

/** Something that takes part in a DSTransaction and is committed or rolled back with it. */
public interface Committable {

    /**
     * Either method may throw any Exception to its caller.
     */
    void commit(DSTransaction dsTransaction) throws Exception;

    void rollback(DSTransaction dsTransaction) throws Exception;
}
