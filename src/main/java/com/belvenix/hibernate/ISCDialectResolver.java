package com.belvenix.hibernate;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolver;

/**
 * Hibernate Dialect Detector for SmartGWT - dynamically resolves proper SQL dialect to use on database startup
 */
public class ISCDialectResolver implements DialectResolver {

    @Override
    public Dialect resolveDialect(DialectResolutionInfo info) {
        // The database name may be null; only names containing "firebird" in any case are matched.
        String product = info.getDatabaseName();

        if (product != null && product.toLowerCase().contains("firebird")) {
            return new FirebirdDialect();
        }

        // Returning null lets Hibernate fall through to its other resolvers for every other
        // database.
        return null;
    }

}
