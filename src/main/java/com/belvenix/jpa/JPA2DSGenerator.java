package com.belvenix.jpa;

import com.belvenix.annotations.DataSourceAnnotations;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.IdClass;
import jakarta.persistence.Persistence;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.BasicType;
import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.Metamodel;
import jakarta.persistence.metamodel.PluralAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.Type;

/**
 * Helper class for generating Data Source configurations from JPA 2.0 EntityType
 *
 */
public class JPA2DSGenerator {

    private static final String CLASS_NAME = JPA2DSGenerator.class
            .getName();
    private final static Logger log = new Logger(CLASS_NAME);

    /**
     * Field lists are cached for the life of the class, keyed by DataSource ID plus both flags,
     * and are never evicted. A changed mapping with the same entity name is only picked up after a
     * restart.
     */
    private static final Map<String, List<Map<String, Object>>> cache =
        new HashMap<String, List<Map<String, Object>>>();

    /**
     * Generates DataSource configurations for all entities in the persistence
     * unit. JPA relationships will be detected and returned as DSFields.
     *
     * @param persistenceUnitName the name of the persistence unit
     * @return a Map from keys such as 'Employee_JPA' to DataSource configs for
     *      entities in the persistence unit
     *
     */
    public static Map<String, Map<String, Object>> generateFromPersistenceUnit(
            String persistenceUnitName) throws Exception {

        Map<String, Map<String, Object>> dsList =
            new HashMap<String, Map<String, Object>>();

        log.debug("Generating data sources for entities mapped in persistence unit '"
                + persistenceUnitName + "'");

        // A new EntityManagerFactory is created on every call and is closed once the configs are
        // built. Each call therefore reads a fresh metamodel but still reuses cached field lists
        // for entity IDs already seen.
        EntityManagerFactory emf = Persistence.createEntityManagerFactory(
                persistenceUnitName);
        try {
        Metamodel metamodel = emf.getMetamodel();
        Set<EntityType<?>> entities = metamodel.getEntities();
        for (EntityType<?> entity : entities) {
            // The key matches the ID set inside the config. For an entity named Employee both are
            // "Employee_JPA", so the returned map can be looked up by DataSource ID.
            dsList.put(entity.getName() + "_JPA",
                getDataSourceConfigFromEntityType(entity, true, false));
        }
        } finally {
            emf.close();
        }

        log.debug("Generation complete.");
        return dsList;
    }

    /**
     * Utility method for getting DataSource configurations for JPA Entity class
     * name.<br>
     * Note, this method requires an EntityManager instance to get the
     * Metamodel.<br>
     * This method is a shortcut for<br>
     * <code>getDataSourceConfigFromMetamodel(className, em, true, false);</code>.
     *
     * @param className the name of the entity class as <code>String</code>
     * @param em read only preferred EntityManager to get Metamodel instance
     * @return Configuration for DataSource
     * @throws Exception in case of configuration problems
     */
    public static Map<String, Object> getDataSourceConfigFromMetamodel(
            String className, EntityManager em) throws Exception {
        return getDataSourceConfigFromMetamodel(className, em, true, false);
    }

    /**
     * Utility method for getting DataSource configurations for JPA annotated
     * Entity or Embeddable class name.<br>
     * Note, this method requires an EntityManager instance to get the
     * Metamodel.<br>
     *
     * @param className the name of the entity class as <code>String</code>
     * @param em read only preferred EntityManager to get Metamodel instance
     * @param generateRelations generate relationship fields if they exist
     * @param extended advanced mode
     * @return configuration for DataSource
     * @throws Exception in case of configuration problems
     */
    public static Map<String, Object> getDataSourceConfigFromMetamodel(
        String className, EntityManager em, boolean generateRelations,
        boolean extended) throws Exception {

        log.debug("Instantiating class " + className);
        Class c = Reflection.classForName(className);

        Metamodel metamodel = em.getMetamodel();
        try {
            // Metamodel.entity throws IllegalArgumentException when the class is not a managed
            // entity. That failure is used as the signal to retry the class as an embeddable.
            EntityType entity = metamodel.entity(c);
            return getDataSourceConfigFromEntityType(
               entity, generateRelations, extended);
        } catch (Exception exEntity) {
            // Work with EmbeddableType instance
            try {
                EmbeddableType embeddable = metamodel.embeddable(c);
                return getDataSourceConfigFromEmbeddableType(
                        embeddable, generateRelations, extended);
            } catch (Exception exEmbeddable) {
                // Use original-Exception
                throw exEntity;
            }
        }
    }

    /**
     * @param entity an entity type
     * @param generateRelations generate relationship fields if they exist
     * @param extended advanced mode
     * @return configuration for DataSource
     * @throws Exception in case of configuration problems
     */
    private static Map<String, Object> getDataSourceConfigFromEntityType(
            EntityType entity, boolean generateRelations, boolean extended
            ) throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();

        String id = entity.getName() + "_JPA";

        log.debug("Generating data source '" + id + "' for class " +
            entity.getJavaType().getName());
        config.put("ID", id);
        config.put("isServerDS", true);
        config.put("serverType", "jpa");
        config.put("beanClassName", entity.getJavaType().getName());
        config.put("dropExtraFields", Boolean.TRUE);
        config.put("allowAdvancedCriteria", Boolean.TRUE); // server implementation can handle the advanced criteria fields such as startsWith, contains, etc.
        Config iscConfig = Config.getGlobal();
        if (iscConfig != null) {
            String version = iscConfig.getString("iscVersion") + " " +
                iscConfig.getString("iscPackageDate");
            config.put("generatedBy", version);
        }
        // A single id that is an embeddable type is an @EmbeddedId. A basic single id adds no
        // idClassName. Several id attributes mean an @IdClass, which is read from the annotation
        // instead.
        if (entity.hasSingleIdAttribute()) {
            // Add extIsEmbeddedId config property
            Type idType = entity.getIdType();
            if (Type.PersistenceType.EMBEDDABLE.equals(
                   idType.getPersistenceType())) {
                config.put("idClassName", idType.getJavaType().getName());
                config.put("extIsEmbeddedId", Boolean.TRUE);
           }
        } else {
            // Check for @IdClass annotated class
            Map<String, Object> idClassAnnotation =
                DataSourceAnnotations.getAnnotationParameterValues(entity.getJavaType(), IdClass.class);
            if (idClassAnnotation != null) {
                // The "value" parameter of @IdClass is the key class itself.
                Class idClass = (Class)idClassAnnotation.get("value");
                config.put("idClassName", idClass.getName());
                config.put("extIsEmbeddedId", Boolean.FALSE);
            }
        }

        // Cache DSFields
        synchronized (cache) {
            // Example key: "Employee_JPA*true*false". The flags belong in the key because they
            // change which fields are produced.
            String cacheKey = id + "*" + generateRelations + "*" + extended;
            List<Map<String, Object>> dsFields = cache.get(cacheKey);
            if (dsFields == null) {
                log.debug("Read DSFields from entity");
                dsFields = getDSFields(entity.getAttributes(),
                        generateRelations, extended);
                // getIdClassAttributes throws IllegalArgumentException when the entity has no
                // @IdClass. An exception from this block is taken to mean there are no IdClass
                // fields, and it is dropped.
                try {
                    List<Map<String, Object>> idFields = getDSFields(
                            entity.getIdClassAttributes(),
                            generateRelations, extended);
                    dsFields.addAll(idFields); // @IdClass
                } catch (Exception ex) {}

                // The sorted list is what gets stored in the cache. The config below gets the
                // pre-sort list on a cache miss and the sorted list on a hit, so field order can
                // differ between the first call and later ones.
                cache.put(cacheKey, BasicDataSource.sortDSFields(dsFields));
            } else {
                log.debug("Use cached DSFields");
            }
            // The cached list instance is handed out directly. Callers that modify the "fields"
            // list or its maps change what later calls receive.
            config.put("fields", dsFields);
        }

        return config;
    }


    private static void print(Set<Attribute> set) {
        String s = "";
        for (Attribute a : set) {
            s = s + a.getName() + " ";
        }
        log.error("JORDAN attributes: " + s);
    }

    /**
     * @param embeddable an embeddable type
     * @param generateRelations generate relationship fields if they exist
     * @param extended advanced mode
     * @return configuration for DataSource
     * @throws Exception in case of configuration problems
     */
    private static Map<String, Object> getDataSourceConfigFromEmbeddableType(
            EmbeddableType embeddable, boolean generateRelations,
            boolean extended) throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();

        // Embeddables use the simple class name, while entities use the JPA entity name. Two
        // embeddables with the same simple name in different packages get the same ID and so share
        // a cache entry.
        String id = embeddable.getJavaType().getSimpleName() + "_JPA";

        log.debug("Generating data source '" + id + "' for class " +
            embeddable.getJavaType().getName());
        config.put("ID", id);
        config.put("isServerDS", true);
        config.put("serverType", "jpa");
        config.put("beanClassName", embeddable.getJavaType().getName());
        config.put("dropExtraFields", Boolean.TRUE);
        config.put("allowAdvancedCriteria", Boolean.TRUE); // server implementation can handle the advanced criteria fields such as startsWith, contains, etc.
        Config iscConfig = Config.getGlobal();
        if (iscConfig != null) {
            String version = iscConfig.getString("iscVersion") + " " +
                iscConfig.getString("iscPackageDate");
            config.put("generatedBy", version);
        }

        // Cache DSFields
        synchronized (cache) {
            String cacheKey = id + "*" + generateRelations + "*" + extended;
            List<Map<String, Object>> dsFields = cache.get(cacheKey);
            if (dsFields == null) {
                log.debug("Read DSFields from entity");
                dsFields = getDSFields(embeddable.getAttributes(),
                        generateRelations, extended);
                cache.put(cacheKey, BasicDataSource.sortDSFields(dsFields));
            } else {
                log.debug("Use cached DSFields");
            }
            config.put("fields", dsFields);
        }
        return config;
    }

    /**
     * Returns DS fields including field import support (DataSourceAnnotations)
     * @param attributes attributes
     * @param generateRelations generate relationship fields if they exist
     * @param extended advanced mode
     * @return DS fields including field import support
     * @throws Exception in case of configuration problems
     */
    private static List<Map<String, Object>> getDSFields(Set attributes,
            boolean generateRelations, boolean extended) throws Exception {
        List<Map<String, Object>> dsFields = new ArrayList<Map<String, Object>>();
        // The attribute set is raw-typed, so each element is cast to Attribute. Any element that
        // is not an Attribute fails with ClassCastException.
        for (Object attribute : attributes) {
            log.debug("Generating field '" + ((Attribute)attribute).getName() +
                "' of type " + ((Attribute)attribute).getJavaType().getName());
            // Values read from annotations come first. Later steps only fill in "type" when the
            // annotations left it unset, but they always overwrite "name", "required" and
            // "primaryKey".
            Map<String, Object> dsField =
            	DataSourceAnnotations.getDSField(
                        ((Attribute)attribute).getJavaMember(), extended);
            if (dsField == null) {
                log.warn("Property not found for mapped attribute.");
                // With no matching Java property, an empty map is used so the metamodel can still
                // supply the name and type.
                dsField = new HashMap<String, Object>(); // e.g. @EmbeddedId
            }
            dsField.put("name", ((Attribute)attribute).getName());

            // Generate corresponding DSField configurations
            if (attribute instanceof SingularAttribute) {
                SingularAttribute sa = (SingularAttribute)attribute;
                Type type = sa.getType();
                if (type instanceof BasicType) {
                    // Set primaryKey, required
                    if (sa.isId()) {
                        dsField.put("primaryKey", Boolean.TRUE);
                    }

                    if (sa.isOptional()) {
                        dsField.put("required", Boolean.FALSE);
                    } else {
                        if ("sequence".equals(dsField.get("type")) ||
                            DataTools.getBoolean(dsField, "autoGenerated")) {
                            dsField.put("required", Boolean.FALSE);
                        } else {
                            dsField.put("required", Boolean.TRUE);
                        }
                    }


                    if (dsField.get("type") == null) {
                        // Set type
                        Class javaType = sa.getJavaType();
                        dsField.put("type", DataSourceAnnotations.dsTypeForJavaType(javaType));
                        // Enum constants become the valueMap, so clients are limited to the
                        // declared values.
                        if ("enum".equals(dsField.get("type"))) {
                            Map<Object, String> values =
                                Reflection.getEnumValues(javaType, false);
                            dsField.put("valueMap", values);
                        }
                    }

                    log.debug("Singular field configuration generated: " +
                        dsField);
                    dsFields.add(dsField);

                } else if (type instanceof EmbeddableType) {
                    log.debug("Property with embedded fields. Generating subproperties for type " +
                            ((EmbeddableType)type).getJavaType().getName());
                    // Embedded attributes are flattened one level per recursion. For example,
                    // address.city becomes the field "address_city" with valueXPath
                    // "address/city", and deeper nesting repeats the prefixing.
                    List<Map<String, Object>> embeddedFields = getDSFields(
                            ((EmbeddableType) type).getAttributes(),
                            generateRelations, extended);
                    for (Map<String, Object> embeddedField : embeddedFields) {
                        String propertyName = sa.getName();
                        String embeddedPropertyName =
                                (String)embeddedField.get("name");
                        embeddedField.put("name", propertyName + "_" +
                                embeddedPropertyName);
                        embeddedField.put("valueXPath", propertyName + "/" +
                                embeddedPropertyName);
                        // Inherit and extend embedded primaryKey field
                        embeddedField.put("useJoin", Boolean.FALSE);

                        // When the embedded attribute is the id (@EmbeddedId), each flattened
                        // sub-field is marked as part of the primary key.
                        if (sa.isId()) {
                            embeddedField.put("primaryKey", Boolean.TRUE);
                        }
                        log.debug("Updated subproperty field configuration: " +
                            embeddedField);
                        dsFields.add(embeddedField);
                    }
                    log.debug("Subproperties generated.");

                } else if (type instanceof EntityType) {
                    if (generateRelations) {
                        log.debug("Property with reference to another entity. Generating reference to type " +
                                ((EntityType)type).getJavaType().getName());
                        List<Map<String, Object>> entityFields;
                        // A failure while reading the target entity's attributes yields no
                        // reference field, so generation continues instead of failing the whole
                        // DataSource.
                        try {
                            entityFields = getDSFields(
                                    ((EntityType) type).getAttributes(),
                                    false, extended);
                        } catch (Exception ex) {
                            entityFields  = new ArrayList<Map<String, Object>>();
                        }
                        for (Map<String, Object> entityField : entityFields) {
                            boolean isPk =
                                DataTools.getBoolean(entityField, "primaryKey");
                            // Only the target's key fields are kept. For dept referencing Dept
                            // with id "id", this yields "dept_id" with valueXPath "dept/id" and
                            // foreignKey "Dept_JPA.id". The target's primaryKey flag is removed so
                            // it is not mistaken for a key of this DataSource.
                            if (isPk) {
                                // Just use PK field (Standard DS resolution mechanism)
                                // Ignore other fields
                                entityField.remove("primaryKey");
                                String propertyName = sa.getName();
                                String entityPropertyName = (String)entityField.get("name");
                                entityField.put("name", propertyName + "_" + entityPropertyName);
                                entityField.put("valueXPath", propertyName + "/" + entityPropertyName);
                                // TODO Create separate DS for entity type to use the entity ID ? in foreignKey
                                // and use DS field mapping to map to PK (the JPA name includes the _JPA suffix)
                                entityField.put("foreignKey", ((EntityType)type).getName()+"_JPA" + "." + entityPropertyName);
                                log.debug("Updated reference field configuration: " +
                                    entityField);
                                dsFields.add(entityField);
                            }
                        }
                        log.debug("Reference generated.");
                    } else {
                        log.debug("Property with reference to another entity skipped: " +
                            dsField);
                    }

                } else {
                    log.warn("Unknown property type.");

                    if (dsField.get("type") == null) {
                        // Set type
                        Class javaType = sa.getJavaType();
                        dsField.put("type", DataSourceAnnotations.dsTypeForJavaType(javaType));
                        if ("enum".equals(dsField.get("type"))) {
                            Map<Object, String> values =
                                Reflection.getEnumValues(javaType, false);
                            dsField.put("valueMap", values);
                        }
                    }
                    dsFields.add(dsField);
                }

            } else if (attribute instanceof PluralAttribute) {
                // Skip 1-n, n-n properties if not generation relations
                if (generateRelations) {
                    // "multiple" is stored as the string "true", not a Boolean.
                    dsField.put("multiple", "true");
                    Type elementType =
                        ((PluralAttribute)attribute).getElementType();
                    dsField.put("javaClass", elementType.getJavaType().getName());
                    // Collections of entities get the other DataSource's ID as their type, built
                    // with the same "_JPA" suffix used for entity IDs.
                    if (elementType instanceof EntityType) {
                        // Reference to other DataSource; add _JPA suffix convention
                        dsField.put("type", ((EntityType)elementType).getName()+"_JPA");
                    } else {
                        dsField.put("type", DataSourceAnnotations.dsTypeForJavaType(elementType.getJavaType()));
                    }

                    // Generate javaKeyClass attribute for map attributes
                    if (attribute instanceof MapAttribute) {
                        // Map attributes also record the key class alongside the element class
                        // held in javaClass.
                        dsField.put("javaKeyClass",((MapAttribute)attribute).getKeyJavaType().getName());
                    }



                    log.debug("Plural field configuration generated: " +
                        dsField);
                    dsFields.add(dsField);
                } else {
                    log.debug("Plural field skipped: " + dsField);
                }
            }

        }
        return dsFields;
    }

}
