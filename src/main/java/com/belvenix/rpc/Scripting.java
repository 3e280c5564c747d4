package com.belvenix.rpc;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.scripting.IScript;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Scripts through the Java scripting API (JSR 223): the engine named by the language, the
 * bindings given as its variables. A language with no engine on the classpath fails on eval.
 */
public class Scripting {

    public static IScript getScript(final String language) {
        return new IScript() {
            private DataTypeMap config;

            // Must be called before eval, or eval fails on a null config.
            public void configure(DataTypeMap config) {
                this.config = config;
            }

            public Map<String, Object> eval() throws Exception {
                // engineName overrides the language given to getScript.
                String engineName = config.getString("engineName", language);
                // A new manager and engine for each eval, so no script state carries over between
                // evaluations.
                ScriptEngine engine = new ScriptEngineManager().getEngineByName(engineName);
                if (engine == null) throw new Exception("No script engine for language '" + engineName + "'");
                Bindings bindings = engine.createBindings();
                Object given = config.get("bindings");
                // Bindings are used only when given as a Map, and their keys must be Strings.
                if (given instanceof Map) bindings.putAll((Map<String, Object>) given);
                Map<String, Object> result = new HashMap<String, Object>();
                // ScriptEngine.eval throws NullPointerException when no script is configured.
                result.put("evalResult", engine.eval(config.getString("script"), bindings));
                return result;
            }
        };
    }
}
