package com.belvenix.annotations;

import com.belvenix.base.Reflection;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.Version;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DataSource definitions read from the JPA annotations of a class: a field definition for one
 * mapped member, the DataSource type of a Java type, the element values of an annotation, and
 * a whole definition for an annotated entity class (fields, primary key, relations).
 */
public class DataSourceAnnotations {

    /**
     * The element values of the annotation of the given type on the class, by element name (for
     * example "value" of an IdClass is the key class); null when the class does not carry it.
     */
    public static Map<String, Object> getAnnotationParameterValues(Class c,
            Class<? extends Annotation> annotationClass) throws Exception {
        // Elements are read through the annotation's own methods, so defaulted elements appear
        // with their default values; the order is that of getDeclaredMethods.
        Annotation annotation = c.getAnnotation(annotationClass);
        if (annotation == null) return null;
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Method element : annotationClass.getDeclaredMethods()) {
            values.put(element.getName(), element.invoke(annotation));
        }
        return values;
    }

    /**
     * The DataSource field type for values of a Java class: "text", "integer", "float",
     * "boolean", "date", "time", "datetime", "enum", "binary", else "any".
     */
    public static String dsTypeForJavaType(Class c) {
        if (c == null) return "any";
        // Primitives map to their wrappers, so int and Integer both give "integer".
        if (c.isPrimitive()) c = org.apache.commons.lang3.ClassUtils.primitiveToWrapper(c);
        if (c == String.class || c == Character.class) return "text";
        if (c == Integer.class || c == Long.class || c == Short.class || c == Byte.class || c == BigInteger.class) return "integer";
        if (c == Double.class || c == Float.class || c == BigDecimal.class) return "float";
        if (c == Boolean.class) return "boolean";
        // java.sql.Date and java.sql.Time extend java.util.Date, so they must be tested before the
        // Date check below, which would make them "datetime"; java.sql.Timestamp still ends up
        // "datetime".
        if (c == java.sql.Date.class || c == LocalDate.class) return "date";
        if (c == java.sql.Time.class || c == LocalTime.class) return "time";
        if (Date.class.isAssignableFrom(c) || c == LocalDateTime.class || c == ZonedDateTime.class
                || c == OffsetDateTime.class || java.util.Calendar.class.isAssignableFrom(c)) return "datetime";
        if (c.isEnum()) return "enum";
        if (c == byte[].class || c == Byte[].class || java.sql.Blob.class.isAssignableFrom(c)) return "binary";
        return "any";
    }

    /**
     * The field definition that the annotations of a mapped member (a field or a getter) give:
     * "primaryKey" for an id, "type" where an annotation fixes it (a generated id is a
     * "sequence", Temporal and Enumerated their kinds, a Lob a "text" or "binary"), "length" and
     * "required" from Column; in extended mode also the member's Java class as "javaClass".
     * Null when there is no member (nothing to read).
     */
    public static Map<String, Object> getDSField(Member member, boolean extended) throws Exception {
        // A null member yields null. For a member that is neither a Field nor a Method, javaType
        // stays null, so Enumerated, length and javaClass are skipped.
        if (!(member instanceof AnnotatedElement)) return null;
        AnnotatedElement element = (AnnotatedElement) member;
        Class javaType = member instanceof Field ? ((Field) member).getType()
                       : member instanceof Method ? ((Method) member).getReturnType() : null;
        Map<String, Object> dsField = new HashMap<String, Object>();
        dsField.put("name", propertyName(member));

        if (element.isAnnotationPresent(Id.class) || element.isAnnotationPresent(EmbeddedId.class)) {
            dsField.put("primaryKey", Boolean.TRUE);
        }
        // Each later annotation overwrites "type": Lob wins over Enumerated, which wins over
        // Temporal, which wins over GeneratedValue.
        if (element.isAnnotationPresent(GeneratedValue.class)) {
            dsField.put("type", "sequence");
        }
        Temporal temporal = element.getAnnotation(Temporal.class);
        if (temporal != null) {
            dsField.put("type", temporal.value() == TemporalType.DATE ? "date"
                              : temporal.value() == TemporalType.TIME ? "time" : "datetime");
        }
        Enumerated enumerated = element.getAnnotation(Enumerated.class);
        // Enumerated is ignored here on a member that is not itself an enum, such as a collection
        // of enums.
        if (enumerated != null && javaType != null && javaType.isEnum()) {
            boolean byOrdinal = enumerated.value() == EnumType.ORDINAL;
            dsField.put("type", byOrdinal ? "intEnum" : "enum");
            dsField.put("valueMap", Reflection.getEnumValues(javaType, byOrdinal));
        }
        if (element.isAnnotationPresent(Lob.class)) {
            dsField.put("type", javaType == String.class || javaType == char[].class ? "text" : "binary");
        }
        Column column = element.getAnnotation(Column.class);
        if (column != null) {
            // Column.length defaults to 255, so every String member with Column gets a length, 255
            // when none is given; other types get none.
            if (javaType == String.class) dsField.put("length", column.length());
            // nullable defaults to true, so only an explicit nullable = false marks the field
            // required.
            if (!column.nullable()) dsField.put("required", Boolean.TRUE);
        }
        if (element.isAnnotationPresent(Version.class)) {
            dsField.put("canEdit", Boolean.FALSE);
        }
        if (extended && javaType != null) {
            dsField.put("javaClass", javaType.getName());
        }
        return dsField;
    }

    /**
     * A DataSource definition read from the JPA annotations of an entity class and its mapped
     * superclasses (annotationSource "jpa1": the annotations alone, no persistence unit): ID
     * "&lt;entity name&gt;_JPA" unless dsID is given, serverType "jpa", beanClassName, and a field
     * for each persistent member, where the class's id is the primary key. With
     * generateRelations, a to-one reference becomes the field "&lt;property&gt;_&lt;target id&gt;"
     * (valueXPath "&lt;property&gt;/&lt;target id&gt;", foreignKey to the target's DataSource) and a
     * to-many reference a "multiple" field typed with the target's DataSource ID; without it
     * references are left out.
     */
    public static Map<String, Object> getDataSourceConfigFromAnnotatedClass(Class c, boolean extended,
            boolean generateRelations, String annotationSource, String dsID) throws Exception {
        // A null source is accepted, and any name starting with "jpa" passes, so "jpa1" and "jpa2"
        // are treated alike.
        if (annotationSource != null && !annotationSource.startsWith("jpa")) {
            throw new IllegalArgumentException("Unknown annotation source: " + annotationSource);
        }
        if (!c.isAnnotationPresent(Entity.class)) {
            throw new IllegalArgumentException(c.getName() + " is not an annotated JPA entity");
        }
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("ID", dsID != null ? dsID : entityName(c) + "_JPA");
        config.put("isServerDS", Boolean.TRUE);
        config.put("serverType", "jpa");
        config.put("beanClassName", c.getName());
        config.put("dropExtraFields", Boolean.TRUE);

        List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
        // The access type is decided once for the whole hierarchy, from where the id annotation
        // sits.
        boolean propertyAccess = usesPropertyAccess(c);
        for (Member member : persistentMembers(c, propertyAccess)) {
            AnnotatedElement element = (AnnotatedElement) member;
            Class javaType = member instanceof Field ? ((Field) member).getType() : ((Method) member).getReturnType();
            Type genericType = member instanceof Field ? ((Field) member).getGenericType()
                                                       : ((Method) member).getGenericReturnType();
            String name = propertyName(member);
            if (element.isAnnotationPresent(ManyToOne.class) || element.isAnnotationPresent(OneToOne.class)) {
                if (!generateRelations) continue;
                // idMember finds only Id, so a target keyed by EmbeddedId, or with no id, gives no
                // field for this reference.
                Member targetId = idMember(javaType);
                if (targetId == null) continue;
                String idName = propertyName(targetId);
                Map<String, Object> field = getDSField(targetId, extended);
                // The copied definition describes the target's key. Primary key and required do
                // not apply to the reference, and a generated id is only a value here, so
                // "sequence" gives way to the Java type below.
                field.remove("primaryKey");
                field.remove("required");
                if ("sequence".equals(field.get("type"))) field.remove("type");
                if (field.get("type") == null) field.put("type", dsTypeForJavaType(memberType(targetId)));
                // Property "customer" to entity Customer with id "id" gives name "customer_id",
                // valueXPath "customer/id" and foreignKey "Customer_JPA.id"; foreignKey always
                // uses the "_JPA" ID, not a dsID given for the target.
                field.put("name", name + "_" + idName);
                field.put("valueXPath", name + "/" + idName);
                field.put("foreignKey", entityName(javaType) + "_JPA." + idName);
                fields.add(field);
            } else if (element.isAnnotationPresent(OneToMany.class) || element.isAnnotationPresent(ManyToMany.class)
                    || element.isAnnotationPresent(ElementCollection.class)) {
                if (!generateRelations) continue;
                // A raw or wildcard collection type gives no element class, and the field then has
                // neither type nor javaClass.
                Class elementType = collectionElementType(genericType);
                Map<String, Object> field = new HashMap<String, Object>();
                field.put("name", name);
                // "multiple" is the string "true", not a Boolean like the other flags.
                field.put("multiple", "true");
                if (elementType != null) {
                    field.put("javaClass", elementType.getName());
                    // Entity elements are typed with their DataSource ID, such as "Customer_JPA";
                    // others, such as String in an ElementCollection, get a basic type like
                    // "text".
                    field.put("type", elementType.isAnnotationPresent(Entity.class)
                            ? entityName(elementType) + "_JPA" : dsTypeForJavaType(elementType));
                }
                fields.add(field);
            } else if (element.isAnnotationPresent(Embedded.class) || element.isAnnotationPresent(EmbeddedId.class)) {
                // the embedded object's own members, flattened as "<property>_<member>"
                boolean isId = element.isAnnotationPresent(EmbeddedId.class);
                // Embedded members are included with or without generateRelations. An embeddable
                // with no id annotation is read by field, since usesPropertyAccess then returns
                // false.
                for (Member sub : persistentMembers(javaType, usesPropertyAccess(javaType))) {
                    Map<String, Object> field = getDSField(sub, extended);
                    String subName = propertyName(sub);
                    if (field.get("type") == null) field.put("type", dsTypeForJavaType(memberType(sub)));
                    // "address" with member "city" gives "address_city" and valueXPath
                    // "address/city".
                    field.put("name", name + "_" + subName);
                    field.put("valueXPath", name + "/" + subName);
                    // Every member of an EmbeddedId is marked primary key, giving a composite key.
                    if (isId) field.put("primaryKey", Boolean.TRUE);
                    fields.add(field);
                }
            } else {
                Map<String, Object> field = getDSField(member, extended);
                if (field.get("type") == null) {
                    field.put("type", dsTypeForJavaType(javaType));
                    if (javaType.isEnum()) field.put("valueMap", Reflection.getEnumValues(javaType, false));
                }
                // A primitive cannot be null, so it is required unless it is the primary key.
                if (javaType.isPrimitive() && field.get("primaryKey") == null) field.put("required", Boolean.TRUE);
                fields.add(field);
            }
        }
        config.put("fields", fields);
        return config;
    }

    /** The entity name: Entity's name element, else the simple class name. */
    private static String entityName(Class c) {
        Entity entity = (Entity) c.getAnnotation(Entity.class);
        // An empty name element falls back to the simple class name: class Order gives "Order",
        // and @Entity(name = "Orders") gives "Orders".
        return entity != null && entity.name().length() > 0 ? entity.name() : c.getSimpleName();
    }

    /** Property access when the id annotation sits on a getter rather than on a field. */
    private static boolean usesPropertyAccess(Class c) {
        // The nearest class with an id annotation decides, with fields before methods within one
        // class. No id anywhere means field access.
        for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(EmbeddedId.class)) return false;
            }
            for (Method m : k.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Id.class) || m.isAnnotationPresent(EmbeddedId.class)) return true;
            }
        }
        return false;
    }

    /**
     * The persistent fields (or getters, with property access) of a class, superclasses first;
     * static, transient and Transient members are not persistent.
     */
    private static List<Member> persistentMembers(Class c, boolean propertyAccess) {
        List<Class> hierarchy = new ArrayList<Class>();
        // Inserting at the front puts superclasses first: Order extends BaseEntity gives
        // [BaseEntity, Order]. Object is never included.
        for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) hierarchy.add(0, k);
        List<Member> members = new ArrayList<Member>();
        for (Class k : hierarchy) {
            if (propertyAccess) {
                for (Method m : k.getDeclaredMethods()) {
                    // Only parameterless instance methods count. Synthetic bridge methods are
                    // skipped, so a covariant getter is not listed twice.
                    if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                            || m.isAnnotationPresent(Transient.class) || m.isSynthetic()) continue;
                    String n = m.getName();
                    // "is" getters count only when they return primitive boolean, not Boolean; a
                    // bare "get" or "is" is not a getter.
                    if ((n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class)
                            || (n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class)) {
                        members.add(m);
                    }
                }
            } else {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Transient.class)) continue;
                    members.add(f);
                }
            }
        }
        return members;
    }

    /** The id member of an entity class, or null. */
    private static Member idMember(Class c) {
        for (Member m : persistentMembers(c, usesPropertyAccess(c))) {
            if (((AnnotatedElement) m).isAnnotationPresent(Id.class)) return m;
        }
        return null;
    }

    private static Class memberType(Member m) {
        return m instanceof Field ? ((Field) m).getType() : ((Method) m).getReturnType();
    }

    /** The property a member stands for: the field name, or the getter's name less get/is. */
    private static String propertyName(Member member) {
        String name = member.getName();
        if (member instanceof Method) {
            // "is" is tested before "get": "isActive" gives "active", and "getFirstName" gives
            // "firstName". Getters from persistentMembers always leave at least one character.
            name = name.startsWith("is") ? name.substring(2) : name.startsWith("get") ? name.substring(3) : name;
            name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }

    /** The element class of a collection type (the value class for a Map), or null. */
    private static Class collectionElementType(Type genericType) {
        if (!(genericType instanceof ParameterizedType)) return null;
        ParameterizedType p = (ParameterizedType) genericType;
        Type[] args = p.getActualTypeArguments();
        // The last type argument is the element: List<Order> and Map<String, Order> both give
        // Order. A wildcard or a nested generic such as List<List<Order>> gives null.
        Type element = args[args.length - 1];
        return element instanceof Class ? (Class) element : null;
    }
}
