package com.belvenix.datasource;

import java.util.Map;

/** A DataSource that adds fields of its own to those its config declares. */
public interface ProvidesAdditionalFields {

    /** The additional field definitions by field name. */
    Map getAdditionalFields();
}
