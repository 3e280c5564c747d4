package com.belvenix.sql;

import com.belvenix.base.Config;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JDBC results into the framework's records.
 */
public class SQLTransform {

    /**
     * Every remaining row of the result as a Map from column label (as the driver reports it) to
     * value, in column order.
     */
    public static List toListOfMaps(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= columns; i++) row.put(md.getColumnLabel(i), rs.getObject(i));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Whether the database's JDBC driver has broken cursor APIs: the
     * <code>database.brokenCursorAPIs</code> setting of <code>sql.&lt;dbName&gt;</code>, else of
     * its <code>sql.&lt;database.type&gt;</code>, else of <code>sql.default</code> (false when
     * none sets it), the same cascade SQLDriver.hasBrokenCursorAPIs() reads.
     */
    public static boolean hasBrokenCursorAPIs(String dbName) {
        Config config = Config.getGlobal();
        String key = ".database.brokenCursorAPIs";
        Boolean broken = config.getBoolean("sql." + dbName + key);
        String dbType = config.getString("sql." + dbName + ".database.type");
        if (broken == null && dbType != null) broken = config.getBoolean("sql." + dbType + key);
        if (broken == null) broken = config.getBoolean("sql.default" + key);
        return broken != null && broken;
    }
}
