package com.belvenix.jpa;

import com.belvenix.annotations.DataSourceAnnotations;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.util.Map;

import jakarta.persistence.EntityManager;

/**
 * Helper class for generating Data Source configurations from JPA entity
 * classes.
 *
 */
public class JPADSGenerator {

    private static final String CLASS_NAME = JPADSGenerator.class
            .getName();
    private final static Logger log = new Logger(CLASS_NAME);

    /**
     * Utility method for getting DataSource configurations for JPA annotated Entity class
     * name.
     * @param className the name of the entity class as <code>String</code>
     * @return Configuration for DataSource
     * @throws Exception in case of configuration problems
     */
    public static Map<String, Object> getDataSourceConfigFromJPAClass(
            String className) throws Exception {
        // The single-argument form uses non-extended mode.
        return getDataSourceConfigFromJPAClass(className, false);
    }

    /**
     * Utility method for getting DataSource configurations for JPA annotated
     * Entity class name.
     * @param className the name of the entity class as <code>String</code>
     * @param extended advanced mode
     * @return Configuration for DataSource
     * @throws Exception in case of configuration problems
     */
    public static Map<String, Object> getDataSourceConfigFromJPAClass(
            String className, boolean extended) throws Exception {
        log.debug("Instantiating class " + className);
        Class c = Reflection.classForName(className);
        // This path reads JPA 1 annotations straight from the class through reflection. It needs
        // no EntityManager or metamodel, unlike the JPA 2 methods below.
        return DataSourceAnnotations.getDataSourceConfigFromAnnotatedClass(c,
                extended, true, "jpa1", null);

    }

    /**
     * See JPA2DSGenerator.
     *
     * @see JPA2DSGenerator#generateFromPersistenceUnit(String)
     *
     * @param persistenceUnitName the name of the persistence unit
     * @return a Map from keys such as 'Employee_JPA' to DataSource configs for
     *      entities in the persistence unit
     *
     */
    public static Map<String, Map<String, Object>> generateFromPersistenceUnit(String persistenceUnitName) throws Exception {
        // Delegates to the metamodel-based generator, so relations are generated and extended mode
        // is off for every entity.
        return JPA2DSGenerator.generateFromPersistenceUnit(persistenceUnitName);
    }

    /**
     * See JPA2DSGenerator.
     *
     * @see JPA2DSGenerator#getDataSourceConfigFromMetamodel(String, EntityManager)
     *
     * @param className the name of the entity class as <code>String</code>
     * @param em EntityManager used to get Metamodel instance
     * @return Configuration for DataSource
     * @throws Exception in case of configuration problems
     *
     */
    public static Map<String, Object> getDataSourceConfigFromMetamodel(String className, EntityManager em) throws Exception {
        // Delegates to the shortcut with generateRelations true and extended false.
        return JPA2DSGenerator.getDataSourceConfigFromMetamodel(className, em);
    }

    /**
     * See JPA2DSGenerator.
     *
     * @see JPA2DSGenerator#getDataSourceConfigFromMetamodel(String, EntityManager, boolean, boolean)
     *
     * @param className the name of the entity class as <code>String</code>
     * @param em EntityManager used to get Metamodel instance
     * @param generateRelations generate relationship fields if they exist
     * @param extended advanced mode
     * @return Configuration for DataSource
     * @throws Exception in case of configuration problems
     *
     */
    public static Map<String, Object> getDataSourceConfigFromMetamodel(String className, EntityManager em, boolean generateRelations, boolean extended) throws Exception {
        // Falls back to the class as an embeddable when it is not an entity, and rethrows the
        // entity lookup error if neither applies.
        return JPA2DSGenerator.getDataSourceConfigFromMetamodel(className, em, generateRelations, extended);
    }

}
