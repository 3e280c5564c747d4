/*
 * Checks the DataSource definitions that JPADSGenerator derives from JPA entities in two ways. One
 * reads the metamodel of a persistence unit or an EntityManager, and the other reads the
 * annotations of one class. fields indexes a definition's field list by name so each field can be
 * compared on its own. The two ways differ in detail, for example id is required only in the
 * metamodel output and name gets a length only from the annotations.
 */
package com.belvenix.jpa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import org.junit.jupiter.api.Test;

class JPADSGeneratorTest {

    /** The generated fields by name. */
    static Map<String, Map<String, Object>> fields(Map<String, Object> config) {
        // A TreeMap keyed by field name. Fields that share a name collapse into the last one.
        Map<String, Map<String, Object>> byName = new TreeMap<String, Map<String, Object>>();
        for (Object field : (List) config.get("fields")) byName.put((String) ((Map) field).get("name"), (Map) field);
        return byName;
    }

    @Test
    void definitionsFromThePersistenceUnitsMetamodel() throws Exception {
        Map<String, Map<String, Object>> configs = JPADSGenerator.generateFromPersistenceUnit("jpaTest");
        // Each entity becomes one definition named after its class plus "_JPA".
        assertEquals(Set.of("Employee_JPA", "Dept_JPA"), configs.keySet());
        Map<String, Object> employee = configs.get("Employee_JPA");
        assertEquals("jpa", employee.get("serverType"));
        assertEquals(Employee.class.getName(), employee.get("beanClassName"));

        Map<String, Map<String, Object>> fields = fields(employee);
        assertEquals(Set.of("id", "name", "salary", "hired", "reviewedOn", "role", "dept_id"), fields.keySet());
        // The generated key is a non-required sequence, so an add may leave it out.
        assertEquals(Map.of("name", "id", "type", "sequence", "primaryKey", true, "required", false), fields.get("id"));
        assertEquals("text", fields.get("name").get("type"));
        assertEquals(true, fields.get("name").get("required"));
        assertEquals("float", fields.get("salary").get("type"));
        assertEquals("datetime", fields.get("hired").get("type"));
        assertEquals(Map.of("STAFF", "STAFF", "LEAD", "LEAD"), fields.get("role").get("valueMap"));
        // the many-to-one reference is the target's key; the one-to-many side a multiple field
        assertEquals("Dept_JPA.id", fields.get("dept_id").get("foreignKey"));
        assertEquals("dept/id", fields.get("dept_id").get("valueXPath"));
        // The inverse one-to-many side becomes a field typed with the target's definition, and its
        // multiple flag is the text "true".
        Map<String, Object> employees = fields(configs.get("Dept_JPA")).get("employees");
        assertEquals("Employee_JPA", employees.get("type"));
        assertEquals("true", employees.get("multiple"));
    }

    @Test
    void referenceToTheEntitysOwnTypeIsItsKey() throws Exception {
        // A separate factory adds Node to the unit and uses its own H2 URL. Without DB_CLOSE_DELAY
        // that database goes away once its last connection closes.
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("jpaTest", Map.of(
                "hibernate.loaded_classes", List.of(Node.class), "jakarta.persistence.jdbc.url", "jdbc:h2:mem:jpaNodes"));
        try {
            Map<String, Map<String, Object>> fields = fields(
                    JPADSGenerator.getDataSourceConfigFromMetamodel(Node.class.getName(), emf.createEntityManager()));
            // The parent link is named parent_id like any other many-to-one, even though it points
            // back to Node.
            assertEquals(Set.of("id", "name", "parent_id"), fields.keySet());
            assertEquals("Node_JPA.id", fields.get("parent_id").get("foreignKey"));
            assertEquals("parent/id", fields.get("parent_id").get("valueXPath"));
        } finally {
            emf.close();
        }
    }

    @Test
    void definitionFromTheAnnotationsOfOneEntityClass() throws Exception {
        // Works from annotations only, so no persistence unit or database is needed.
        Map<String, Object> config = JPADSGenerator.getDataSourceConfigFromJPAClass(Employee.class.getName());
        assertEquals("Employee_JPA", config.get("ID"));
        assertEquals("jpa", config.get("serverType"));
        Map<String, Map<String, Object>> fields = fields(config);
        // Unlike the metamodel output, this id carries no "required" entry.
        assertEquals(Map.of("name", "id", "type", "sequence", "primaryKey", true), fields.get("id"));
        // The length 255 is what JPA uses when @Column gives no length.
        assertEquals(Map.of("name", "name", "type", "text", "length", 255, "required", true), fields.get("name"));
        assertEquals("float", fields.get("salary").get("type"));
        assertEquals("datetime", fields.get("hired").get("type"));
        assertEquals("enum", fields.get("role").get("type"));
        // Here the link column is typed "integer", and its XPath reaches the key through the dept
        // property.
        assertEquals(Map.of("name", "dept_id", "type", "integer", "valueXPath", "dept/id", "foreignKey", "Dept_JPA.id"),
                fields.get("dept_id"));
    }
}
