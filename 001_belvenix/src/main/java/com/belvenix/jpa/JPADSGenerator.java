/*
 * Builds data-source configuration maps for JPA entities. The single-class-name overloads load the
 * class by name and read its annotations under the source tag "jpa1". The persistence-unit and
 * metamodel methods pass their arguments straight to JPA2DSGenerator and return its result
 * unchanged.
 */
package com.belvenix.jpa;

import com.belvenix.annotations.DataSourceAnnotations;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import jakarta.persistence.EntityManager;

import java.util.Map;

public class JPADSGenerator {

    private final static String CLASS_NAME = JPADSGenerator.class.getName();
    private final static Logger log = new Logger(CLASS_NAME);

    public static Map<String, Object> getDataSourceConfigFromJPAClass(String className) throws Exception {

        // Uses the non-extended form by passing extended as false.
        return getDataSourceConfigFromJPAClass(className, false);
    }

    public static Map<String, Object> getDataSourceConfigFromJPAClass(String className, boolean extended) throws Exception {
        log.debug("Instantiating class "+className);
        
        Class c = Reflection.classForName(className);

        final String annotationSource = "jpa1";

        // Tags the annotation read with source "jpa1"; DataSourceAnnotations decides what the
        // trailing true and null arguments mean.
        return DataSourceAnnotations.getDataSourceConfigFromAnnotatedClass(c, extended, true, annotationSource, null);
    }

    public static Map<String, Map<String, Object>> generateFromPersistenceUnit(String persistenceUnitName) throws Exception {

        // Returns one configuration map per key of the outer map, as produced by JPA2DSGenerator.
        return JPA2DSGenerator.generateFromPersistenceUnit(persistenceUnitName);
    }

    public static Map<String, Object> getDataSourceConfigFromMetamodel(String className, EntityManager em) throws Exception {

        return JPA2DSGenerator.getDataSourceConfigFromMetamodel(className, em);
    }

    public static Map<String, Object> getDataSourceConfigFromMetamodel(String className, EntityManager em, boolean generateRelations, boolean extended) throws Exception {

        return JPA2DSGenerator.getDataSourceConfigFromMetamodel(className, em, generateRelations, extended);
    }
}
