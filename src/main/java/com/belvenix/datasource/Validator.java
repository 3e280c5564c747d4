package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;

import java.util.Map;

/** A validator definition of a type or field (type, errorMessage and its own settings). */
public class Validator extends DataTypeMap<String, Object> {

    /**
     * Wraps the validator's config. getType and getErrorMessage read its "type" and "errorMessage"
     * keys on each call.
     */
    public Validator(Map config) {
        super(config);
    }

    public String getType() {
        return getString("type");
    }

    public String getErrorMessage() {
        return getString("errorMessage");
    }
}
