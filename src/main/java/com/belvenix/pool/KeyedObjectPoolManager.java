package com.belvenix.pool;

/**
 * The pool a leased object (a DataSource) came from, kept by the object so it can be given back.
 * No pool is built in this form: DataSources are captured per scope by the DataSourceManager,
 * so the field that holds one stays null.
 */
public class KeyedObjectPoolManager<T> {
}
