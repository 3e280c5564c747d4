/*
 * Unit checks of DataTools helpers: cloning and merging nested maps, casting values to target
 * types, setting bean properties from a map, remapping row keys and setting a value by path. Each
 * test builds its own data, so no state is shared between tests.
 */
package com.belvenix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.collections.DataTypeMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataToolsTest {

    @Test
    void deepCloneCopiesEveryLevelAndKeepsMapClasses() {
        // A map holding a list holding a map, so that the clone is checked below the top level.
        DataTypeMap config = DataTools.buildMap("fields", DataTools.buildList(DataTools.buildMap("name", "id")));
        DataTypeMap copy = DataTools.deepClone(config);
        ((Map) ((List) copy.get("fields")).get(0)).put("name", "changed");

        // Changing the copy's inner map leaves the original's "id" in place, and the inner copy
        // keeps its DataTypeMap class.
        assertEquals("id", ((Map) config.getList("fields").get(0)).get("name"));
        assertInstanceOf(DataTypeMap.class, ((List) copy.get("fields")).get(0));
    }

    @Test
    void deepMergeOverwritesOrOnlyFillsAtEveryDepth() {
        // the operation-binding merge: binding values win over the global config
        Map global = DataTools.buildMap("dropExtraFields", false, "sql", DataTools.buildMap("a", 1, "b", 1));
        Map binding = DataTools.buildMap("dropExtraFields", true, "sql", DataTools.buildMap("b", 2));
        // With overwrite true, binding's values win at every depth: dropExtraFields becomes true
        // and sql.b becomes 2, while sql.a 1 is kept. Global is cloned so that it stays intact for
        // the next merge.
        Map merged = (Map) DataTools.deepMerge(binding, DataTools.deepClone(global), true);
        assertEquals(DataTools.buildMap("dropExtraFields", true, "sql", DataTools.buildMap("a", 1, "b", 2)), merged);

        // the default binding only fills keys the specific binding lacks
        Map specific = DataTools.buildMap("sql", DataTools.buildMap("b", 2));
        // With overwrite false, only missing keys are filled, in place: specific gains
        // dropExtraFields false and sql.a 1 but keeps its own sql.b 2.
        DataTools.deepMerge(global, specific, false);
        assertEquals(DataTools.buildMap("dropExtraFields", false, "sql", DataTools.buildMap("a", 1, "b", 2)), specific);

        // cascade: later layers win, nulls are skipped, the last map is filled
        Map cascaded = DataTools.cascadeMaps(DataTools.buildMap("x", 1, "y", 1), null, DataTools.buildMap("y", 2), new HashMap());
        assertEquals(Map.of("x", 1, "y", 2), cascaded);
    }

    @Test
    void castValueCoercesToTheTargetType() {
        Calendar c = Calendar.getInstance();
        // A time of 15:30 is set so that the cast to java.sql.Date visibly drops it to midnight of
        // the same day.
        c.set(2024, Calendar.MARCH, 13, 15, 30, 0);
        java.sql.Date day = (java.sql.Date) DataTools.castValue(new ISCDate(c.getTimeInMillis()), java.sql.Date.class);
        assertEquals("2024-03-13", day.toString());
        assertEquals("00:00:00", new java.sql.Time(day.getTime()).toString());
        // "42" to primitive int gives 42, 3.0 to Long gives 3L, "TRUE" gives true regardless of
        // case, and "forty" throws NumberFormatException.
        assertEquals(42, DataTools.castValue("42", int.class));
        assertEquals(3L, DataTools.castValue(3.0, Long.class));
        assertEquals(true, DataTools.castValue("TRUE", Boolean.class));
        assertThrows(NumberFormatException.class, () -> DataTools.castValue("forty", Integer.class));
    }

    /**
     * setName returns the bean instead of void, so it is not a conventional setter; setSize is.
     */
    public static class Bean {
        String name;
        int size;
        public Bean setName(String name) { this.name = name; return this; }
        public void setSize(int size) { this.size = size; }
    }

    @Test
    void setPropertiesConvertsValuesAndNamesWhatItCouldNotSet() throws Exception {
        Bean bean = new Bean();
        // The option lets the chaining setName be used, and the string "7" is converted to the int
        // 7.
        DataTools.setProperties(DataTools.buildMap("name", "a", "size", "7"), bean,
                                DataTools.buildMap("invokeNonConformingSetters", "true"));
        assertEquals("a", bean.name);
        assertEquals(7, bean.size);

        // without the option the chaining setter is not used; the others are still set
        Exception e = assertThrows(Exception.class,
                () -> DataTools.setProperties(DataTools.buildMap("name", "b", "size", 9, "colour", "red"), bean));
        // The message names both unset properties: name, whose setter was skipped, and colour,
        // which the bean lacks; size was still set to 9.
        assertTrue(e.getMessage().contains("name") && e.getMessage().contains("colour"));
        assertEquals(9, bean.size);
    }

    @Test
    void remapRowRenamesKeysAndDropsOrKeepsTheUnmapped() {
        Map toNative = new HashMap();
        toNative.put("fileName", "path");
        // A key mapped to null is dropped. version has no mapping, so it is kept when the third
        // argument is false and dropped when it is true.
        toNative.put("tenantId", null);
        Map values = DataTools.buildMap("fileName", "a.txt", "tenantId", "t1", "version", 3);
        assertEquals(Map.of("path", "a.txt", "version", 3), DataTools.remapRow(values, toNative, false));
        assertEquals(Map.of("path", "a.txt"), DataTools.remapRow(values, toNative, true));
        // remapKeys applies the same rules to a list of names, keeping their order.
        assertEquals(List.of("path", "version"), DataTools.remapKeys(List.of("fileName", "tenantId", "version"), toNative, false));

        Map dsConfig = DataTools.buildMap("ID", "batchRun", "fields", new ArrayList());
        // A one-step path sets the top-level key directly.
        DataTools.xpathSet(dsConfig, "tableName", "reifyBatch");
        assertEquals("reifyBatch", dsConfig.get("tableName"));
    }
}
