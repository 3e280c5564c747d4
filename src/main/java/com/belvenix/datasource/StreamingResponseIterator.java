package com.belvenix.datasource;

import com.belvenix.sql.SQLTransform;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The records of a streamed SQL fetch, read one by one from the live ResultSet that the
 * response's streaming context holds ("resultSet", "dataSources"); the cursor stands on the next
 * record when this is built. The ResultSet and its Statement are closed after the last record.
 */
public class StreamingResponseIterator implements Iterator<Map> {

    private final DSResponse response;
    /**
     * Null until first asked; after that it holds the result of the last rs.next().
     */
    private Boolean hasNext;

    public StreamingResponseIterator(DSResponse response) {
        this.response = response;
    }

    private ResultSet resultSet() {
        return (ResultSet) response.getStreamingContext().get("resultSet");
    }

    public boolean hasNext() {
        // Only the first call asks the response; later calls use the cursor's own answer.
        if (hasNext == null) hasNext = response._getHasNextRecord();
        return hasNext;
    }

    public Map next() {
        if (!hasNext()) throw new NoSuchElementException();
        ResultSet rs = resultSet();
        try {
            // The cursor already stands on this record, so it is read before advancing.
            Map record = SQLTransform.toRecord(rs, (List) response.getStreamingContext().get("dataSources"));
            hasNext = rs.next();
            // endRow counts the records handed out.
            response.setEndRow(response.getEndRow() + 1);
            // Reading to the end closes the cursor, so a caller that drains the iterator need not
            // call close.
            if (!hasNext) close();
            return record;
        } catch (SQLException e) {
            // Closes before rethrowing unchecked, since Iterator.next cannot declare SQLException.
            close();
            throw new RuntimeException(e);
        }
    }

    /** Closes the ResultSet and its Statement. */
    public void close() {
        ResultSet rs = resultSet();
        try {
            // The Statement is taken before the ResultSet closes.
            Statement s = rs.getStatement();
            rs.close();
            if (s != null) s.close();
        } catch (SQLException ignored) {
        }
    }
}
