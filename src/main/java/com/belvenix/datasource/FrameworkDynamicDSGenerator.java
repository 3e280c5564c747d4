package com.belvenix.datasource;

/**
 * Marks a DynamicDSGenerator that the framework itself registers; such generators survive
 * DataSource.clearDynamicDSGenerators unless their removal is asked for.
 */
public interface FrameworkDynamicDSGenerator extends DynamicDSGenerator {
}
