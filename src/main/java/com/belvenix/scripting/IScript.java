package com.belvenix.scripting;

import com.belvenix.collections.DataTypeMap;

/** A configured script: configure with its settings and context, then evaluate. */
public interface IScript {

    void configure(DataTypeMap config) throws Exception;

    Object eval() throws Exception;
}
