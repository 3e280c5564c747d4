package com.belvenix.interfaces;

import com.belvenix.datasource.DSRequest;

import java.util.List;
import java.util.Map;

/** What the data core asks of a SQL DataSource without depending on the sql package. */
public interface ISQLDataSource {

    String getSequenceModeName();

    /** Primary key values of the records just inserted. */
    Map fetchLastPrimaryKeys(Map values, List primaryKeys, DSRequest dsRequest) throws Exception;
}
