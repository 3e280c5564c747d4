package com.belvenix.hibernate;

import com.belvenix.annotations.DataSourceAnnotations;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.store.DataStructCache;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.boot.Metadata;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Value;
import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.CollectionType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

/**
 * HibernateDSGenerator automatically generates an Isomorphic DataSource from database tables,
 * Java beans or the Hibernate mappings available on them.
 */
public class HibernateDSGenerator  {

    private static final String CLASS_NAME = HibernateDSGenerator.class.getName();
    private static final Logger log = new Logger(CLASS_NAME);

    /**
     * Field lists shared across all callers, keyed by class name for bean configs and by class
     * name plus the two flags for mapping configs; entries are never evicted.
     */
    private static final Map<String, List<Map<String, Object>>> cache = new ConcurrentHashMap<String, List<Map<String, Object>>>();

    /**
     * Generates an Isomorphic <code>DataSource</code> that is bound to a specified SQL table using conventions
     * to automatically map table and column names to the names of Java classes and fields.
     * <p>The DataSource will have an identifier which is the same as the table name and
     * validationCaching enabled.
     *
     * @param tableName name of the database table to which the resulting DataSource will be bound.
     * @return DataSource instance.
     */
    public static DataSource fromTable(String tableName, String schemaName)
        throws Exception
    {
        // The table name doubles as the DataSource ID, and validation caching is on.
        return fromTable(tableName, schemaName, tableName, true, null);
    }

    /**
     * Generates an Isomorphic <code>DataSource</code> that is bound to a specified SQL table using conventions
     * to automatically map table and column names to the names of Java classes and fields.
     *
     * @param tableName name of the database table to which the resulting DataSource will be bound.
     * @param cacheDS Whether the resulting DataSource will have validationCaching enabled.
     * @return DataSource instance.
     */
    public static DataSource fromTable(String tableName, String schemaName, boolean cacheDS)
        throws Exception
    {
        return fromTable(tableName, schemaName, tableName, cacheDS, null);
    }

    /**
     * Generates an Isomorphic <code>DataSource</code> that is bound to a specified SQL table using conventions
     * to automatically map table and column names to the names of Java classes and fields.
     * <p>The DataSource will have validationCaching enabled.
     *
     * @param tableName name of the database table to which the resulting DataSource will be bound.
     * @param schemaName the SQL schema in which the DataSource will be bound.
     * @return DataSource instance.
     */
    public static DataSource fromTable(String tableName, String schemaName, String ID)
        throws Exception
    {
        return fromTable(tableName, schemaName, ID, true, null);
    }

    /**
     * Generates an Isomorphic <code>DataSource</code> that is bound to a specified SQL table using conventions
     * to automatically map table and column names to the names of Java classes and fields.
     *
     * @param tableName name of the database table to which the resulting DataSource will be bound.
     * @param schemaName the SQL schema in which the DataSource will be bound.
     * @param cacheDS Whether the resulting DataSource will have validationCaching enabled.
     * @return DataSource instance.
     */
    public static DataSource fromTable(String tableName, String schemaName, String ID, boolean cacheDS, Map overriddenFields)
        throws Exception
    {
        Connection conn = HibernateDataSource.getConnection();
        DataSource ds = null;
        try {
            // generate a DS out of the database table
            ds = SQLDataSource.fromTable(conn, tableName, schemaName, ID, "hibernate", null, null, cacheDS, overriddenFields, null);
        } finally {
            HibernateDataSource.freeConnection(conn);
        }

        return ds;
    }

    /**
     * Generates a server data source configuration that is bound to a specified SQL table using conventions
     * to automatically map table and column names to the names of Java classes and fields.
     *
     * @param tableName name of the database table to which the resulting DataSource will be bound.
     * @param schemaName the SQL schema in which the DataSource will be bound.
     * @return DataSource configuration.
     */
    public static Map getConfigFromTable(String tableName, String schemaName)
        throws Exception
    {
        Connection conn = HibernateDataSource.getConnection();
        Map config = null;

        try {
            config = SQLDataSource.getConfigFromTable(conn, tableName, schemaName, tableName, "hibernate", null, null, null, null);
        } finally {
            HibernateDataSource.freeConnection(conn);
        }
        return config;
    }

    /**
     * Generate a DataSource configuration based on the bean fields of a particular Java class.
     *
     * @param className name of Java class for which we want to create data source config
     * @param ID Identifier you want to assign to the config.  Optional - if null, we will use the simple class name.
     * @return config for never populated server data source, or an error message if the class is not found
     * @throws Exception
     */
    public static Object getConfigFromJavaClass(String className, String ID, boolean isAutoDeriveDS, Map deriverConfig) throws Exception {

        // A null class yields an error string instead of a config, which is why the return type is
        // Object.
        Class c = Reflection.classForName(className);
        if(c == null){
            // This lookup treats the full class name as a package name, so it separates "package
            // not found" from "class not found" only by that lookup.
            Package p = Package.getPackage(className);
            if(p == null){
                return "Package not found for Class: " + className;
            }
            return "Class not found: " + className;
        }

        Map config = new HashMap();

        // With no ID, the simple class name is used, so "a.b.Order" becomes "Order".
        if (ID == null) {
            ID = c.getSimpleName();
        }

        log.debug("Generating data source '" + ID + "' for class " + className);

        config.put("ID", ID);
        config.put("isServerDS", true);
        config.put("dataSourceVersion", String.valueOf(1));
        config.put("serverType", "hibernate");
        config.put("beanClassName", className);
        config.put("__autoConstruct", "DataSource");
        // The marker is stored as the string "true", not a Boolean.
        if(isAutoDeriveDS){
            config.put("_inheritsFrom", "true");
        }

        // add the version of this SmartGWT Server Framework build as a generatedBy value
        Config iscConfig = Config.getGlobal();
        if (iscConfig != null) {
            // Either value may be null and shows up as the text "null" in generatedBy.
            String version = iscConfig.getString("iscVersion") + " " + iscConfig.getString("iscPackageDate");
            config.put("generatedBy", version);
        }

        // Locking on the Class object stops two threads from reading the same bean's fields at
        // once; the shared map is a concurrent one, as other classes are read under other locks.
        synchronized(c) {
            List fields = (List) cache.get(className);
            if(fields == null){
                log.debug("Read DSFields from class");
                // On a cache miss the unsorted list goes into this config and the sorted list goes
                // into the cache, so the first call can order fields differently from later calls.
                fields = Reflection.getBeanFields(className);
                cache.put(className, BasicDataSource.sortDSFields(fields));
            } else {
                log.debug("Use cached DSFields");
            }
            config.put("fields", fields);
        }

        return config;
    }

    /**
     * Generate a DataSource based on the Hibernate mapping for a particular entity.
     *
     * @param entityName
     * @return never populated server data source or null if mapping for the entityName is not found
     * @throws Exception
     */
    public static DataSource fromMapping(String entityName) throws Exception {
        // No explicit ID, no _inheritsFrom marker and no deriver settings.
        return fromMapping(entityName, null, false, null);
    }

    /**
     * Generate a DataSource based on the Hibernate mapping for a particular entity.
     *
     * @param entityName
     * @param ID Identifier you want to assign to the config.  Optional - if null, we will use the entity name.
     * @return never populated server data source or null if mapping for the entityName is not found
     * @throws Exception
     */
    public static DataSource fromMapping(String entityName, String ID) throws Exception {
        return fromMapping(entityName, ID, false, null);
    }

    /**
     * Generate a DataSource based on the Hibernate mapping for a particular entity.
     *
     * @param entityName
     * @param ID Identifier you want to assign to the config.  Optional - if null, we will use the entity name.
     * @param isAutoDeriveDS whether the config is marked with _inheritsFrom and the DataSource is cached under ID + "_inheritsFrom".
     * @param deriverConfig optional settings; its "configBean" entry is copied into the config.
     * @return never populated server data source or null if mapping for the entityName is not found
     * @throws Exception
     */
    public static DataSource fromMapping(String entityName, String ID, boolean isAutoDeriveDS, Map deriverConfig)
         throws Exception
    {
        // generate a DS out of the Hibernate entity mapping
        Map config = getConfigFromMapping(entityName, ID, false, false, deriverConfig);
        // A null config means the entity has no mapping, and nothing is cached.
        if (config == null) return null;
        // the config's ID, derived from the entity name when none was given
        ID = (String) config.get("ID");

        config.put("__autoConstruct", "DataSource");
        if(isAutoDeriveDS){
            config.put("_inheritsFrom", "true");
            ID += "_inheritsFrom";
        }

        // The config is built without relations or extended attributes.
        DataSource ds = DataSource.fromConfig(config, null);

        // WARNING: implicitly cached, DO NOT save to disk!
        DataStructCache.addCachedObjectWithNoConfigFile(ID, ds);

        return ds;
    }

    /**
     * Generate a DataSource configuration based on the Hibernate mapping for a particular entity.
     *
     * @param entityName name of the Hibernate mapped entity
     * @param ID Identifier you want to assign to the config.  Optional - if null, we will use the entity name.
     * @param generateRelations should relational properties be included in the config.
     * @return config for never populated server data source or null if mapping for the entityName is not found
     * @throws Exception
     */
    public static Map getConfigFromMapping(String entityName, String ID, boolean generateRelations, boolean extended)
        throws Exception {
        // No deriver settings, so the global Hibernate configuration is used.
        return getConfigFromMapping(entityName, ID, generateRelations, extended, null);
    }

    /**
     * Generate a DataSource configuration based on the Hibernate mapping for a particular entity.
     *
     * @param entityName
     * @param ID Identifier you want to assign to the config.  Optional - if null, we will use the entity name.
     * @param deriverConfig optional settings; its "configBean" entry is copied into the config.
     * @return config for never populated server data source or null if mapping for the entityName is not found
     * @throws Exception
     */
    public static Map getConfigFromMapping(String entityName, String ID, boolean generateRelations, boolean extended, Map deriverConfig)
        throws Exception
    {
        Configuration cfg = null;
        // A configBean entry only logs and gets copied into the result; cfg stays null, so the
        // global mapping is always read.
        if (deriverConfig != null && deriverConfig.get("configBean") != null) {
            log.debug("Obtaining local Hibernate config for DataSource '" + ID + "' via Spring bean '" + deriverConfig.get("configBean") + "'.");

            Map serverObjectConfig = new HashMap();
            serverObjectConfig.put("bean", "&" + deriverConfig.get("configBean"));
            serverObjectConfig.put("lookupStyle", "spring");

            // no bean lookup is done, so the global Hibernate configuration is used
            Map spring = null; 
            // This branch can never run because spring is always null.
            if (spring != null) {
                cfg = (Configuration) spring.get("config");
            }
        }

        Map config = getConfigFromMapping(cfg, entityName, ID, generateRelations, extended);
        // The bean name is copied only when a mapping was found.
        if (config != null && deriverConfig != null && deriverConfig.get("configBean") != null) {
            config.put("configBean", deriverConfig.get("configBean"));
        }

        return config;
    }

    public static Map<String, Object> getConfigFromMapping(Configuration cfg, String entityName, String ID, boolean generateRelations, boolean extended)
            throws Exception {

        PersistentClass clazz;

        // A non-null Configuration is resolved through MetadataCache, a null one through the
        // global HB mappings.
        if (cfg == null) {
            // in case no Configuration is specified, consider just the global Hibernate configuration
            clazz = HB.getMapping(entityName);
        } else {
            clazz = MetadataCache.get(cfg).getEntityBinding(entityName);
        }
        if (clazz != null) {

            Class mappedClass = clazz.getMappedClass();
            if (ID == null) {
                // Keeps only the part after the last dot, so "com.x.Order" becomes "Order"; a name
                // with no dot is used as is.
                ID = entityName.substring(entityName.lastIndexOf('.') + 1);
            }
            Map<String, Object> config = new HashMap<String, Object>();

            log.debug("Generating data source '" + ID + "' for entity " + entityName);

            config.put("ID", ID);
            config.put("isServerDS", true);
            config.put("serverType", "hibernate");
            config.put("entityName", entityName);
            // Dynamic-map entities have no bean class, so beanClassName is left out.
            if (clazz.hasPojoRepresentation()) {
                config.put("beanClassName", mappedClass.getName());
            }
            config.put("dropExtraFields", Boolean.TRUE);
            config.put("allowAdvancedCriteria", Boolean.TRUE);

            // add the version of this SmartGWT Server Framework build as a generatedBy value
            Config iscConfig = Config.getGlobal();
            if (iscConfig != null) {
                String version = iscConfig.getString("iscVersion") + " " + iscConfig.getString("iscPackageDate");
                config.put("generatedBy", version);
            }

            // A component-typed identifier means an embedded id, so its class name is recorded for
            // building keys, as is the IdClass of an entity without an identifier property; both
            // are put here, as only the fields are cached.
            if (clazz.hasIdentifierProperty()) {
                Property identifierProperty = clazz.getIdentifierProperty();
                if (identifierProperty.getType() instanceof ComponentType) {
                    // a non-primitive identifier
                    config.put("idClassName", identifierProperty.getType().getReturnedClass().getName());
                    config.put("extIsEmbeddedId", Boolean.TRUE);
                }
            } else {
                config.put("idClassName", clazz.getIdentifier().getType().getReturnedClass().getName());
                config.put("extIsEmbeddedId", Boolean.FALSE);
            }

            // The lock is the mapping object, but the cache key is the mapped class name plus both
            // flags, so configs built with and without relations are cached apart.
            synchronized(clazz) {
                // For example "com.x.Order*true*false".
                String cacheKey = mappedClass.getName() + "*" + generateRelations + "*" + extended;
                List<Map<String, Object>> dsFields = cache.get(cacheKey);
                if(dsFields == null) {
                    log.debug("Read DSFields from mapping");
                    dsFields = new ArrayList<Map<String, Object>>();

                    if(clazz.hasIdentifierProperty()){
                        // A composite id can yield several fields, and every one is marked as a
                        // primary key.
                        List<Map<String, Object>> fields = getDSField(clazz.getIdentifierProperty(), generateRelations, extended, cfg, mappedClass);
                        for (Map<String, Object> field: fields) {
                            field.put("primaryKey", Boolean.TRUE);
                            Boolean generated = (Boolean) field.get("autoGenerated");
                            if (generated != null && generated) {
                                if ("integer".equals(field.get("type"))) {
                                    field.put("type", "sequence");
                                    field.remove("autoGenerated");
                                }
                                field.put("hidden", Boolean.TRUE);
                                field.put("canEdit", Boolean.FALSE);
                                field.put("required", Boolean.FALSE);
                            }
                        }
                        dsFields.addAll(fields);
                    } else {
                        // get the property of the composite IdClass
                        Component identifierMapper = clazz.getIdentifierMapper();
                        for (Iterator properties = identifierMapper.getPropertyIterator(); properties.hasNext();) {
                            Property property = (Property) properties.next();
                            List<Map<String, Object>> fields = getDSField(property, generateRelations, extended, cfg, mappedClass);
                            for (Map<String, Object> field: fields) {
                                field.put("primaryKey", Boolean.TRUE);
                                Boolean generated = (Boolean) field.get("autoGenerated");
                                if (generated != null && generated) {
                                    if ("integer".equals(field.get("type"))) {
                                        field.put("type", "sequence");
                                        field.remove("autoGenerated");
                                    }
                                    field.put("hidden", Boolean.TRUE);
                                    field.put("canEdit", Boolean.FALSE);
                                    field.put("required", Boolean.FALSE);
                                }
                            }
                            dsFields.addAll(fields);
                        }
                    }

                    // include all the properties
                    for (Iterator properties = clazz.getProperties().iterator(); properties.hasNext();) {
                        Property property = (Property) properties.next();

                        dsFields.addAll(getDSField(property, generateRelations, extended, cfg, mappedClass));
                    }

                    // Collection fields from getDSField carry a temporary "role" key; here it is
                    // resolved to the element type and then removed.
                    if (generateRelations) {
                        for (Map<String, Object> dsField: dsFields) {
                            String role = (String) dsField.get("role");
                            if (role != null) {
                                Collection roleMapping;

                                if (cfg == null) {
                                    // Assumes every role resolves to a collection binding; a null
                                    // binding would throw here.
                                    roleMapping = HB.getCollectionMapping(role);
                                } else {
                                    roleMapping = MetadataCache.get(cfg).getCollectionBinding(role);
                                }

                                // modify the field so it is a proper relation field
                                dsField.put("javaClass", roleMapping.getElement().getType().getReturnedClass().getName());
                                String relationIdName = roleMapping.getElement().getType().getName();
                                // Reduces the element type name to its simple name, so
                                // "com.x.Item" becomes "Item", matching the DataSource ID
                                // convention.
                                relationIdName = relationIdName.substring(relationIdName.lastIndexOf('.') + 1);
                                dsField.put("type", relationIdName);
                                if (roleMapping.getReferencedPropertyName() != null) {
                                    dsField.put("foreignKey", relationIdName + "." + roleMapping.getReferencedPropertyName());
                                }
                                dsField.remove("role");
                            }
                        }
                    }
                    // As with bean classes, this call returns the unsorted list while the cache
                    // keeps the sorted one.
                    cache.put(cacheKey, BasicDataSource.sortDSFields(dsFields));
                    
                } else {
                    log.debug("Use cached DSFields");
                }
                
                config.put("fields", dsFields);
            }

            log.debug("Generated data source configuration: " + config);
            return config;
        } else {
            return null;
        }
    }

    /**
     * Returns one field map for a simple or entity property, several for a component, and none for
     * synthetic, skipped or unhandled association properties.
     */
    public static List<Map<String, Object>> getDSField(Property property, boolean generateRelations, boolean extended, Configuration cfg, Class mappedClass) throws Exception {
        List<Map<String, Object>> dsFields = new ArrayList<Map<String,Object>>();
        // ignore synthetic properties and the identifier mapper
        if(property.isSynthetic() || "_identifierMapper".equals(property.getName())) return dsFields;

        Type type = property.getType();
        Value value = property.getValue();
        if (property.isComposite()) {
            Component componentValue = (Component) property.getValue();
            // go through all the properties of the component and generate fields with the corresponding valueXPath
            for (Iterator propertyIterator = componentValue.getPropertyIterator(); propertyIterator.hasNext();) {
                // get a field configuration for each of the components' properties
                List<Map<String, Object>> fields = getDSField((Property) propertyIterator.next(), generateRelations, extended, cfg, type.getReturnedClass());
                // alter the valueXPath and names of the resulting fields
                for (Map<String, Object> field: fields) {
                    String valueXPath = (String) field.get("valueXPath");
                    if(valueXPath != null) {
                        // Nested paths build up from the outside in, so "address/geo/lat" with the
                        // name "address_geo_lat".
                        valueXPath = property.getName() + "/" + valueXPath;
                    } else {
                        valueXPath = property.getName() + "/" + field.get("name");
                    }
                    field.put("valueXPath", valueXPath);
                    field.put("name", property.getName() + "_" + field.get("name"));

                }
                // and add all these fields into the final result
                dsFields.addAll(fields);
            }
        } else if (type.isAssociationType()) {
            // this is one of the many-to-one, one-to-many, etc.
            if (generateRelations) {
                // Association properties produce nothing when generateRelations is false.
                if (type instanceof EntityType) {
                    EntityType entityType = (EntityType) type;
                    Map<String, Object> dsField = new HashMap<String, Object>();
                    dsField.put("name", property.getName());
                    // the simple name of the associated entity is used as the field type
                    String relationIdName = entityType.getAssociatedEntityName();
                    relationIdName = relationIdName.substring(relationIdName.lastIndexOf('.') + 1);

                    dsField.put("type", relationIdName);

                    // A reference to a non-primary unique key needs an explicit foreignKey; a
                    // primary-key reference is left to the default.
                    if(!entityType.isReferenceToPrimaryKey()){
                        dsField.put("foreignKey", relationIdName + "." + entityType.getRHSUniqueKeyPropertyName());
                    }

                    if (property.isOptional()) {
                        dsField.put("required", Boolean.FALSE);
                    } else {
                        dsField.put("required", Boolean.TRUE);
                    }
                    if (extended) {
                        // laziness
                        if (property.isLazy()) {
                            dsField.put("extIsLazy", Boolean.TRUE);
                        } else {
                            dsField.put("extIsLazy", Boolean.FALSE);
                        }
                    }

                    if (property.isInsertable() || property.isUpdateable()) {
                        dsField.put("canEdit", Boolean.TRUE);
                    } else {
                        dsField.put("canEdit", Boolean.FALSE);
                    }

                    // Length and column details are taken only for single-column mappings;
                    // multi-column values get none.
                    if (value.getColumnSpan() == 1) {
                        Column column = (Column) value.getColumns().iterator().next();
                        dsField.put("length", column.getLength());
                        if (extended) {
                            dsField.put("extPrecision", column.getPrecision());
                            dsField.put("extScale", column.getScale());
                            dsField.put("extIsUnique", column.isUnique());
                        }
                    }
                    dsFields.add(dsField);
                } else if(type instanceof CollectionType) {
                    // collection-valued association
                    CollectionType collectionType = (CollectionType) type;
                    Map<String, Object> dsField = new HashMap<String, Object>();
                    dsField.put("name", property.getName());

                    if (extended) {
                        // laziness
                        if (property.isLazy()) {
                            dsField.put("extIsLazy", Boolean.TRUE);
                        } else {
                            dsField.put("extIsLazy", Boolean.FALSE);
                        }
                    }

                    if (property.isInsertable() || property.isUpdateable()) {
                        dsField.put("canEdit", Boolean.TRUE);
                    } else {
                        dsField.put("canEdit", Boolean.FALSE);
                    }

                    dsField.put("multiple", Boolean.TRUE);
                    // The role is resolved later in getConfigFromMapping when relations are
                    // generated.
                    dsField.put("role", collectionType.getRole());
                    dsFields.add(dsField);
                }
            }

        } else {
            Map<String, Object> dsField = new HashMap<String, Object>();
            // simple property
            Class cl = type.getReturnedClass();
            dsField.put("name", property.getName());
            dsField.put("type", DataSourceAnnotations.dsTypeForJavaType(cl));
            if (cl.isEnum()) {
                boolean isStringEnum = true;
                if (mappedClass != null) {
                    // ask the class if the Enum is really persisted using String or Integer -> use EnumType / IntEnum type
                    // the field may be declared in a superclass, such as a mapped superclass
                    java.lang.reflect.Field field = null;
                    for (Class c = mappedClass; field == null && c != null; c = c.getSuperclass()) {
                        try { field = c.getDeclaredField(property.getName()); } catch (NoSuchFieldException e) { }
                    }
                    if (field != null) {
                        Enumerated enumerated = field.getAnnotation(Enumerated.class);
                        // With no @Enumerated the enum counts as a string, the JPA default being
                        // ORDINAL aside.
                        isStringEnum = enumerated == null || enumerated.value() == EnumType.STRING;
                    }
                }
                dsField.put("type", (isStringEnum ? "enum" : "intEnum"));
                // For intEnum the value map uses ordinals as keys.
                dsField.put("valueMap", Reflection.getEnumValues(cl, !isStringEnum));
            }

            // use SQL time properly
            if (type instanceof AbstractSingleColumnStandardBasicType) {
                Metadata metadata = cfg == null ? HB.getMetadata() : MetadataCache.get(cfg);
                // Only the first SQL type code is checked; DATE and TIME override the Java-derived
                // type so that they are not treated as datetime.
                int sqlType = (((AbstractSingleColumnStandardBasicType) type).getSqlTypeCodes(metadata))[0];
                if (sqlType == Types.DATE) {
                    dsField.put("type", "date");
                } else if (sqlType == Types.TIME) {
                    dsField.put("type", "time");
                }
            }

            if (property.isOptional()) {
                dsField.put("required", Boolean.FALSE);
            } else {
                dsField.put("required", Boolean.TRUE);
            }
            if (extended) {
                // laziness
                if (property.isLazy()) {
                    dsField.put("extIsLazy", Boolean.TRUE);
                } else {
                    dsField.put("extIsLazy", Boolean.FALSE);
                }
            }

            if (property.isInsertable() || property.isUpdateable()) {
                dsField.put("canEdit", Boolean.TRUE);
            } else {
                dsField.put("canEdit", Boolean.FALSE);
            }

            if (value.getColumnSpan() == 1) {
                Column column = (Column) value.getColumns().iterator().next();
                dsField.put("length", column.getLength());
                if (extended) {
                    dsField.put("extPrecision", column.getPrecision());
                    dsField.put("extScale", column.getScale());
                    dsField.put("extIsUnique", column.isUnique());
                }
            }
            if (value instanceof SimpleValue) {
                SimpleValue simpleValue = (SimpleValue) value;
                // Any generator other than "assigned" means the database or Hibernate supplies the
                // value; this is later used to turn keys into sequences.
                if (simpleValue.getIdentifierGeneratorStrategy() != null &&
                        !"assigned".equals(simpleValue.getIdentifierGeneratorStrategy())) {

                    dsField.put("autoGenerated", Boolean.TRUE);
                }
            }

            dsFields.add(dsField);
        }

        return dsFields;
    }

    /**
     * Returns list of mapped classes. Each class is defined by its entity name and java class name
     * as keys in Map which is items of the Lists
     * @return the mapped classes
     * @throws Exception
     */
    public static List getMappedClasses(boolean excludeNullMappings) throws
        Exception {
        return getMappedClasses(null, excludeNullMappings);
    }

    /**
     * Returns list of mapped classes from the global Hibernate configuration; the given
     * {@link org.hibernate.cfg.Configuration} is not consulted.
     * Each class is defined by its entity name and java class name
     * as keys in Map which items in the Lists.
     *
     * @return the mapped classes
     * @throws Exception
     */
    public static List getMappedClasses(Configuration cfg, boolean excludeNullMappings) throws
        Exception {

        List classes = new ArrayList();
        for (Iterator i = HB.getMappings(); i.hasNext(); ) {
            PersistentClass pc = (PersistentClass) i.next();
            // With excludeNullMappings, entities with no class name, such as dynamic-map entities,
            // are skipped.
            if (excludeNullMappings && pc.getClassName() == null) {
                continue;
            } else {
                Map map = new HashMap();
                map.put("entityName", pc.getEntityName());
                map.put("className", pc.getClassName());
                classes.add(map);
            }
        }

        return classes;
    }

}
