/*
 * Writes a properties file and points the global config's PERSIST_FILE_KEY at it. It then persists
 * changes through Config.persistProperties and persistProperty and checks both the raw text and a
 * new Config loaded from the file. The key is removed in finally so no later test writes to this
 * file. A second test checks that setGlobalOverrides shadows and adds values and that
 * clearGlobalOverrides restores the earlier ones.
 */
package com.belvenix.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saving settings to a settings file, and runtime overrides put back. */
class ConfigPersistTest {

    @Test
    void persistReplacesAppendsAndRemovesKeepingOtherLines(@TempDir Path dir) throws Exception {
        File file = dir.resolve("saved.properties").toFile();
        // The file has a comment, a value continued onto the next line by a trailing backslash, a
        // key using = instead of :, and an unrelated key.
        Files.writeString(file.toPath(), "# kept\nsql.a.driver.url: jdbc:old \\\n    continued\nsql.a.driver.user=sa\nother: 1\n");
        Config global = Config.getGlobal();
        global.put(Config.PERSIST_FILE_KEY, file.getPath());
        try {
            Map<String, Object> props = new LinkedHashMap<String, Object>();
            // Replaces the two-line value: the startsWith check expects a single line in its
            // place, with other lines kept in order and new keys written after them.
            props.put("sql.a.driver.url", "jdbc:h2:mem:x;MODE=MSSQLServer");
            props.put("sql.a.pool.enabled", "false");
            // Read back, this value must lose its leading space but keep the é and the trailing
            // backslash.
            props.put("sql.a.driver.password", " sécret\\");
            Config.persistProperties(props, ConfigLoader.server);
            // A null value removes the key, so its line is gone from the file.
            Config.persistProperty("sql.a.driver.user", null, ConfigLoader.server);

            String text = Files.readString(file.toPath());
            assertTrue(text.startsWith("# kept\nsql.a.driver.url: jdbc:h2:mem:x;MODE=MSSQLServer\nother: 1\n"), text);
            Config read = new Config();
            read.load(file.getPath());
            assertEquals("jdbc:h2:mem:x;MODE=MSSQLServer", read.get("sql.a.driver.url"));
            assertEquals("false", read.get("sql.a.pool.enabled"));
            assertEquals("sécret\\", read.get("sql.a.driver.password"));
            assertFalse(read.containsKey("sql.a.driver.user"));
        } finally {
            global.remove(Config.PERSIST_FILE_KEY);
        }
    }

    @Test
    void globalOverridesArePutBack() {
        Config config = new Config();
        config.put("a", "1");
        // The overrides shadow a, which exists, and add b, which does not.
        config.setGlobalOverrides(Map.of("a", "2", "b", "3"));
        assertTrue(config.globalOverridesInEffect());
        assertEquals("2", config.get("a"));
        config.clearGlobalOverrides();
        assertEquals("1", config.get("a"));
        // b existed only as an override, so it is gone once overrides are cleared.
        assertNull(config.get("b"));
        assertFalse(config.globalOverridesInEffect());
    }
}
