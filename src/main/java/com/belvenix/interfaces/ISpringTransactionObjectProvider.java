package com.belvenix.interfaces;

/** Gives the Spring-managed transaction object (connection or session) for a database. */
public interface ISpringTransactionObjectProvider {

    Object getSpringTransactionObject(String dbName) throws Exception;
}
