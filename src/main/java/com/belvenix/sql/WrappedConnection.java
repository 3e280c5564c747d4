package com.belvenix.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

/**
 * The handler behind a proxied Connection that records which database it was opened for; every
 * call goes to the wrapped connection. SQLDriver reads the database name to tell whether a cached
 * connection still targets the database a request asks for, and SQLConnectionManager.free takes
 * the wrapped connection back.
 */
public class WrappedConnection implements InvocationHandler {

    private final Connection connection;
    private final String dbName;

    public WrappedConnection(Connection connection, String dbName) {
        this.connection = connection;
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }

    public Connection getUnwrappedConnection() {
        return connection;
    }

    /**
     * Every Connection method, close included, reaches the wrapped connection; the proxy adds only
     * the database name.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(connection, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets callers catch the SQLException the connection raised
            // rather than the reflection wrapper around it.
            throw e.getCause();
        }
    }
}
