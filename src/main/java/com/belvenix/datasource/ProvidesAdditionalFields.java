package com.belvenix.datasource;

import java.util.List;

/** A DataSource that adds fields of its own to those its config declares. */
public interface ProvidesAdditionalFields {

    List getAdditionalFields() throws Exception;
}
