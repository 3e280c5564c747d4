package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;

import java.sql.Clob;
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
        // If two columns share a label, the map keeps one entry at the first column's position,
        // holding the last column's value.
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        // Reading starts at the cursor's current position, so rows already consumed are not
        // included. An exhausted or empty result gives an empty List, never null.
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            // JDBC columns are numbered from 1, hence the inclusive bound.
            for (int i = 1; i <= columns; i++) row.put(md.getColumnLabel(i), rs.getObject(i));
            rows.add(row);
        }
        return rows;
    }

    public static List toListOfMapsOrBeans(ResultSet rs, boolean brokenCursorAPIs, List dataSources, Map opConfig)
            throws SQLException {
        return toListOfMapsOrBeans(rs, brokenCursorAPIs, dataSources, opConfig, null);
    }

    /**
     * Every remaining row of the result as a record of the DataSources: each column is named by
     * the field it belongs to (matched on the field's name or column name, without regard to
     * case, as databases report labels in their own case), other columns keep their label; CLOB
     * values are read as Strings, and date and time fields get java.sql.Date and java.sql.Time
     * values. Records are Maps (beans are not built here).
     */
    public static List toListOfMapsOrBeans(ResultSet rs, boolean brokenCursorAPIs, List dataSources, Map opConfig,
                                           DSRequest req) throws SQLException {
        List<Map> rows = new ArrayList<Map>();
        while (rs.next()) rows.add(toRecord(rs, dataSources));
        return rows;
    }

    /** The row the ResultSet stands on, as a record of the DataSources (see toListOfMapsOrBeans). */
    public static Map toRecord(ResultSet rs, List dataSources) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object value = rs.getObject(i);
            // Clob positions start at 1, so this copies the whole text into a String that no
            // longer depends on the ResultSet.
            if (value instanceof Clob) value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
            DSField field = fieldFor(md.getColumnLabel(i), dataSources);
            // java.sql.Timestamp, Date and Time all extend java.util.Date, so any driver temporal
            // value qualifies. Columns with no matching field keep the driver's value.
            if (field != null && value instanceof java.util.Date) {
                // a date or time field holds a logical date or time, whatever the column type
                long millis = ((java.util.Date) value).getTime();
                // Date is tested before time. A field of neither kind keeps the driver's value.
                // The milliseconds pass through unchanged and only the class changes.
                if (DataSource.simpleTypeInheritsFromBuiltInType(field.getType(), "date")) value = new java.sql.Date(millis);
                else if (DataSource.simpleTypeInheritsFromBuiltInType(field.getType(), "time")) value = new java.sql.Time(millis);
            }
            // Two columns that resolve to the same field leave one entry holding the later
            // column's value.
            row.put(field != null ? field.getName() : md.getColumnLabel(i), value);
        }
        return row;
    }

    /**
     * The first match wins, searching DataSources in list order and then fields in getFieldNames
     * order. Non-DataSource entries are skipped, and a null list matches nothing.
     */
    private static DSField fieldFor(String label, List dataSources) {
        if (dataSources == null) return null;
        for (Object o : dataSources) {
            if (!(o instanceof DataSource)) continue;
            DataSource ds = (DataSource) o;
            for (Object name : ds.getFieldNames()) {
                DSField field = ds.getField((String) name);
                if (field == null) continue;
                // The field name is matched as well, so a field with a native name answers to
                // either.
                String column = field.getNativeName() != null ? field.getNativeName() : field.getName();
                if (label.equalsIgnoreCase(field.getName()) || label.equalsIgnoreCase(column)) return field;
            }
        }
        return null;
    }

    public static boolean hasBrokenCursorAPIs(SQLDriver driver) {
        // A null driver counts as not broken, and the configuration is not read.
        return driver != null && hasBrokenCursorAPIs(driver.getDBName());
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
        // The type level is consulted only when the database's own section names a database.type.
        if (broken == null && dbType != null) broken = config.getBoolean("sql." + dbType + key);
        if (broken == null) broken = config.getBoolean("sql.default" + key);
        // A setting missing at every level means false.
        return broken != null && broken;
    }
}
