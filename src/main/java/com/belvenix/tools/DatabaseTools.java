package com.belvenix.tools;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDriver;
import com.belvenix.sql.SQLMetaData;
import com.belvenix.util.DataTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The databases of the settings (<code>sql.&lt;db&gt;.*</code>): list them and test them, for
 * AdminConsole.
 */
public class DatabaseTools extends Base {

    private static Logger log = new Logger(DatabaseTools.class.getName());

    /**
     * A fixed table name, so a table left by an interrupted test is the one the retry below drops.
     */
    private static final String createTest = "CREATE TABLE isc_admin_test (foo varchar(1))";
    private static final String dropTest = "DROP TABLE isc_admin_test";

    /**
     * Tests a database by connecting and creating and dropping a test table: SQLTestException when
     * it can't connect, AdminConsole.SQLTestWarningException when it connects but can't create or
     * drop the table. With <code>dbConfig</code> the database is first configured with those
     * settings; with <code>result</code> the product name and version are added to it.
     */
    public static void testDBCore(String dbName, Config dbConfig, Map result) throws SQLTestException {
        Connection conn = null;
        try {
            conn = getConnectionForConfig(dbName, dbConfig);
            if (conn == null) throw new Exception("Can't get connection to '" + dbName + "'");
            if (result != null) {
                Map pv = new SQLMetaData(conn).getProductNameAndVersion();
                result.put("dbProductName", pv.get("productName"));
                result.put("dbProductVersion", pv.get("productVersion"));
            }
            try (Statement s = conn.createStatement()) {
                try {
                    s.executeUpdate(createTest);
                } catch (SQLException se) {
                    // perhaps a table left behind by an earlier test: drop it and try again
                    try {
                        // If the drop or the second create fails, the database counts as reachable
                        // but limited.
                        s.executeUpdate(dropTest);
                        s.executeUpdate(createTest);
                    } catch (SQLException se2) {
                        throw new AdminConsole.SQLTestWarningException(
                                "Limited: User has insufficient privileges to create or drop tables", se2);
                    }
                }
                // A failure of this last drop falls to the generic catch below and is reported as
                // "Unable to connect".
                s.executeUpdate(dropTest);
            }
        } catch (SQLTestException e) {
            // SQLTestExceptions raised above leave unchanged instead of being rewrapped as "Unable
            // to connect".
            throw e;
        } catch (Exception e) {
            log.info("testDB (" + dbName + ") error: " + e.toString());
            // Only the exception's own class name and message are searched, not its causes.
            if (e.toString().indexOf("ClassNotFoundException") != -1) {
                throw new SQLTestException("JDBC Driver not installed", e);
            }
            throw new SQLTestException("Unable to connect", e);
        } finally {
            // The connection is closed on every path; an error while closing is dropped so it
            // can't hide the test's outcome.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A new connection to the database: with <code>dbConfig</code> (settings without the
     * <code>sql.&lt;db&gt;.</code> prefix) the database is configured with them first.
     */
    public static Connection getConnectionForConfig(String dbName, Config dbConfig) throws Exception {
        log.debug("Testing DB connection for database: " + dbName + " with config: " + DataTools.prettyPrint(dbConfig));
        // Configuring before SQLDriver.instance makes the connection use these settings.
        if (dbConfig != null) SQLDriver.configure(dbName, dbConfig);
        return SQLDriver.instance(dbName).rawConnection();
    }

    /**
     * The databases of the settings, one Map each: the database's settings with '.' in their keys
     * replaced by '_', plus "dbName", "dbStatus" ("Not tested", "OK", "OK, Read-Only" or what
     * failed) and "isDefault" for the default database; sorted by name.
     */
    public static List getDefinedDatabases(boolean testConnection) throws Exception {
        List dbList = new ArrayList();
        String defaultDatabase = config.getString("sql.defaultDatabase");
        for (Object name : SQLConnectionManager.getDefinedDatabaseNames()) {
            String dbName = (String) name;
            Config dbConfig = config.getSubtree("sql." + dbName);
            SQLDriver driver = null;
            try {
                driver = SQLDriver.instance(dbName);
            } catch (Exception e) {
                // A driver that can't be created leaves the raw settings subtree with the error
                // message as its status.
                dbConfig.put("dbStatus", e.getMessage());
            }
            if (driver != null) {
                // With a driver, its own settings replace the subtree read from config.
                dbConfig = driver.getSqlConfig();
                if (!testConnection) {
                    dbConfig.put("dbStatus", "Not tested");
                } else {
                    try {
                        // dbConfig doubles as the result map, so a database that connects also
                        // gets dbProductName and dbProductVersion. The warning is caught first so
                        // it maps to "OK, Read-Only" rather than a failure status.
                        testDBCore(dbName, null, dbConfig);
                        dbConfig.put("dbStatus", "OK");
                    } catch (AdminConsole.SQLTestWarningException e) {
                        dbConfig.put("dbStatus", "OK, Read-Only");
                    } catch (SQLTestException e) {
                        dbConfig.put("dbStatus", e.error);
                    }
                }
            }
            dbConfig.put("dbName", dbName);
            if (dbName.equals(defaultDatabase)) dbConfig.put("isDefault", Boolean.TRUE);

            Map altered = new LinkedHashMap();
            for (Map.Entry<String, Object> entry : dbConfig.entrySet()) {
                // Dots become underscores, so "driver.url" is listed as "driver_url".
                altered.put(entry.getKey().replace('.', '_'), entry.getValue());
            }
            dbList.add(altered);
        }
        // String.compareTo is case-sensitive: "Zeta" sorts before "alpha".
        Collections.sort(dbList, (o1, o2) -> ((String) ((Map) o1).get("dbName")).compareTo((String) ((Map) o2).get("dbName")));
        return dbList;
    }
}
