/*
 * Dialect subclass that adds nothing and keeps all inherited behavior.
 */
package com.belvenix.hibernate;

import org.hibernate.dialect.Dialect;

public class FirebirdDialect extends Dialect {

}
