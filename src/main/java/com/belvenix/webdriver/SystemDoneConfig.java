package com.belvenix.webdriver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the page's <code>isc.AutoTest.isSystemDone</code> should take into account before it
 * reports the system as done (redraws, reflows, network operations, timers, edits ...). Only the
 * properties that were set are passed on, as a JSON object such as
 * <code>{"includeRedraws":true,"includeTimers":false}</code>; the page applies its own defaults to
 * the others.
 */
public class SystemDoneConfig {

    /**
     * LinkedHashMap keeps properties in the order first set. Setting one again keeps its place,
     * while clearing and re-setting moves it to the end.
     */
    private final Map<String, Boolean> include = new LinkedHashMap<>();

    public void setIncludeRedraws(Boolean redraws) { set("includeRedraws", redraws); }

    public void setIncludeReflows(Boolean reflows) { set("includeReflows", reflows); }

    public void setIncludeNetworkOperations(Boolean networkOperations) {
        set("includeNetworkOperations", networkOperations);
    }

    public void setIncludeBackgroundNetwork(Boolean backgroundNetwork) {
        set("includeBackgroundNetwork", backgroundNetwork);
    }

    public void setIncludeFileLoader(Boolean fileLoader) { set("includeFileLoader", fileLoader); }

    public void setIncludeTimers(Boolean timers) { set("includeTimers", timers); }

    public void setIncludeEdits(Boolean edits) { set("includeEdits", edits); }

    private void set(String property, Boolean value) {
        // A null value drops the property, so the page's own default applies again.
        if (value == null) {
            include.remove(property);
        } else {
            include.put(property, value);
        }
    }

    /** The properties set so far as a JSON object. */
    public String toJson() {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Boolean> entry : include.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            // Keys are written unescaped, so names passed to toJson(String) end up in the JSON as
            // given.
            json.append('"').append(entry.getKey()).append("\":").append(entry.getValue());
        }
        return json.append('}').toString();
    }

    /**
     * The JSON object for a comma-separated list of what to include, e.g. "redraws, timers" or
     * "includeRedraws,includeTimers": each listed property is included (set to true).
     */
    public static String toJson(String includePropList) {
        SystemDoneConfig config = new SystemDoneConfig();
        // A null or empty list gives {}.
        if (includePropList != null) {
            for (String name : includePropList.split(",")) {
                name = name.trim();
                // Empty items, as in "redraws,,timers" or a trailing comma, are skipped.
                if (name.isEmpty()) {
                    continue;
                }
                if (!name.startsWith("include")) {
                    // For example, " timers " becomes includeTimers; names already starting with
                    // include, such as includeTimers, are kept as given.
                    name = "include" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                }
                config.set(name, true);
            }
        }
        return config.toJson();
    }
}
