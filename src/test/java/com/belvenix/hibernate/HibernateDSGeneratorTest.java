/*
 * Tests HibernateDSGenerator, which derives DataSource definitions from Hibernate mappings and
 * from database tables. The tests that use the default configuration call
 * HB6ProviderTest.configure first. The last test builds its own Configuration from the nested
 * annotated classes, one with an embedded id and one inheriting an enum field from a mapped
 * superclass. types reduces a field map to name-to-type pairs, so the assertions check types and
 * key flags but no other attributes.
 */
package com.belvenix.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvenix.datasource.DataSource;
import com.belvenix.store.DataStructCache;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

class HibernateDSGeneratorTest {

    static Map<Object, Object> types(Map<Object, Map> fields) {
        Map<Object, Object> types = new LinkedHashMap<Object, Object>();
        // Appends " pk" to the type of a field whose primaryKey is Boolean.TRUE, so "id" becomes
        // "sequence pk"; Map.of equality ignores the insertion order kept here.
        for (Map field : fields.values()) types.put(field.get("name"), field.get("type") + (Boolean.TRUE.equals(field.get("primaryKey")) ? " pk" : ""));
        return types;
    }

    @Test
    void generatesDefinitionsFromAMappedClassAndFromATable() throws Exception {
        HB6ProviderTest.configure();
        DataSource fromClass = HibernateDSGenerator.fromMapping("com.belvenix.hibernate.Item", "genItem");
        assertEquals("hibernate", fromClass.getType());
        assertEquals(Map.of("id", "sequence pk", "madeOn", "date", "name", "text", "quantity", "integer"),
                types((Map) fromClass.getConfig().get("fields")));
        // with no ID the entity's short name names the DataSource and its cache entry
        assertSame(HibernateDSGenerator.fromMapping("com.belvenix.hibernate.Item"), DataStructCache.getCachedObjectWithNoConfigFile("Item"));

        DataSource fromTable = HibernateDSGenerator.fromTable("item", null, "itemTable");
        // Table columns come back upper-case, as H2 stores unquoted identifiers, so the key is
        // "ID" where the mapped class says "id".
        assertEquals(List.of("ID"), fromTable.getPrimaryKeys());
        assertEquals(Map.of("ID", "sequence pk", "MADEON", "date", "NAME", "text", "QUANTITY", "integer"),
                types((Map) fromTable.getConfig().get("fields")));
    }

    @Test
    void givesTheConnectionBackWhenTheTableIsMissing() throws Exception {
        HB6ProviderTest.configure();
        // more failures than the built-in pool (20) has connections
        for (int i = 0; i < 21; i++) {
            // If any of these failures kept its connection, 21 of them would exhaust the pool and
            // the final call below would fail instead of returning the table's config.
            assertThrows(Exception.class, () -> HibernateDSGenerator.fromTable("noSuchTable", null));
            assertThrows(Exception.class, () -> HibernateDSGenerator.getConfigFromTable("noSuchTable", null));
        }
        // The config built from a table carries the table's name under "ID".
        assertEquals("item", HibernateDSGenerator.getConfigFromTable("item", null).get("ID"));
    }

    @Embeddable
    static class PartKey implements Serializable {
        String maker;
        int number;
    }

    @Entity
    static class Part {
        @EmbeddedId
        PartKey key;
        String name;
    }

    enum Size { SMALL, LARGE }

    @MappedSuperclass
    static class Sized {
        Size size;
    }

    @Entity
    static class Box extends Sized {
        @Id
        Long id;
    }

    @Test
    void readsKeysAndInheritedFieldsOfAConfigurationsMappings() throws Exception {
        // An in-memory H2 database named for this test, separate from the one in the test config
        // file.
        Configuration cfg = new Configuration().addAnnotatedClass(Part.class).addAnnotatedClass(Box.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:generator");
        // the second call is served from the field cache and still names the key class
        for (int i = 0; i < 2; i++) {
            Map<String, Object> part = HibernateDSGenerator.getConfigFromMapping(cfg, Part.class.getName(), null, false, false);
            assertEquals(PartKey.class.getName(), part.get("idClassName"));
            // extIsEmbeddedId marks the key as an @EmbeddedId rather than a plain @Id.
            assertEquals(Boolean.TRUE, part.get("extIsEmbeddedId"));
        }
        Map<String, Object> box = HibernateDSGenerator.getConfigFromMapping(cfg, Box.class.getName(), null, false, false);
        // Here "fields" is a list of field maps, searched for the enum field inherited from Sized.
        Map size = ((List<Map>) box.get("fields")).stream().filter(f -> "size".equals(f.get("name"))).findFirst().get();
        assertEquals("enum", size.get("type"));
        // Each enum constant maps to its own name.
        assertEquals(Map.of("SMALL", "SMALL", "LARGE", "LARGE"), size.get("valueMap"));
    }
}
