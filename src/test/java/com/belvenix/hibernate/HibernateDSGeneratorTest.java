package com.belvenix.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvenix.datasource.DataSource;
import com.belvenix.store.DataStructCache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HibernateDSGeneratorTest {

    static Map<Object, Object> types(Map<Object, Map> fields) {
        Map<Object, Object> types = new LinkedHashMap<Object, Object>();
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
        assertEquals(List.of("ID"), fromTable.getPrimaryKeys());
        assertEquals(Map.of("ID", "sequence pk", "MADEON", "date", "NAME", "text", "QUANTITY", "integer"),
                types((Map) fromTable.getConfig().get("fields")));
    }

    @Test
    void givesTheConnectionBackWhenTheTableIsMissing() throws Exception {
        HB6ProviderTest.configure();
        // more failures than the built-in pool (20) has connections
        for (int i = 0; i < 21; i++) {
            assertThrows(Exception.class, () -> HibernateDSGenerator.fromTable("noSuchTable", null));
            assertThrows(Exception.class, () -> HibernateDSGenerator.getConfigFromTable("noSuchTable", null));
        }
        assertEquals("item", HibernateDSGenerator.getConfigFromTable("item", null).get("ID"));
    }
}
