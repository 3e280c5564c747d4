package com.belvenix.test.tools;

import com.belvenix.base.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Points the settings at the sample web root (src/main/webapp: its DataSources in shared/ds, the
 * fixture files under isomorphic/QA, the tools folder) over the H2 database; puts them back after.
 */
public class SampleWebRoot {

    /**
     * Holds the values the settings had before the first use(), until restore().
     */
    private static final Map<String, Object> saved = new HashMap<String, Object>();

    public static File use() throws Exception {
        File webRoot = new File("src/main/webapp").getAbsoluteFile();
        Map<String, Object> settings = Map.of("webRoot", webRoot.getPath(),
                "project.datasources", new File(webRoot, "shared/ds").getPath(), "sql.defaultDatabase", "h2",
                "toolsDir", new File(webRoot, "tools").getPath());
        // putIfAbsent keeps the earliest value if use() runs twice. A key that was unset is saved
        // as null and removed by restore().
        for (String key : settings.keySet()) saved.putIfAbsent(key, Config.getGlobal().get(key));
        Config.getGlobal().putAll(settings);
        return webRoot;
    }

    public static void restore() {
        for (Map.Entry<String, Object> entry : saved.entrySet()) {
            if (entry.getValue() == null) Config.getGlobal().remove(entry.getKey());
            else Config.getGlobal().put(entry.getKey(), entry.getValue());
        }
        // Cleared so the next use() saves the settings afresh.
        saved.clear();
    }
}
