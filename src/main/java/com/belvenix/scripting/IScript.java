package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

import java.util.Map;

/**
 * A configured script: configure with its settings (engineName, script, imports, bindings),
 * then evaluate; the result map holds the script's value under "evalResult".
 */
public interface IScript {

    /**
     * Must run before eval, which works from the settings stored here.
     */
    void configure(DataTypeMap config) throws Exception;

    Map<String, Object> eval() throws Exception;
}
