package com.belvenix.interfaces;

/**
 * The object of the running Spring transaction that DataSource operations join: the JDBC
 * connection, or for key "hibernate" the Hibernate transaction.
 */
public interface ISpringTransactionObjectProvider {

    <T> T getSpringTransactionObject(String key) throws Exception;
}
