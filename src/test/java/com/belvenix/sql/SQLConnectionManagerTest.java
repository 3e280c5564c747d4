/*
 * Covers SQLConnectionManager's pooling against in-memory H2 databases that are set up through
 * "sql.<name>.<setting>" keys. A freed connection is handed out again with its open transaction
 * rolled back. A connection freed with the bad-connection flag is closed and replaced. When
 * pooling is off, freeing closes the connection. After each test the pool is restarted and the
 * test keys are removed.
 */
package com.belvenix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SQLConnectionManagerTest {

    /**
     * Restarting the pool closes any connection still pooled, and the prefix "sql.cmtest" also
     * matches the cmtestds and cmtestbad keys, so the next test starts with neither.
     */
    @AfterEach
    void clear() {
        SQLConnectionManager.restartPoolManager();
        Config.getGlobal().keySet().removeIf(key -> key.startsWith("sql.cmtest"));
    }

    /**
     * Takes key/value pairs; for example, configure("cmtest", "driver", "org.h2.Driver") puts
     * sql.cmtest.driver = org.h2.Driver. An odd count of settings would index past the end of the
     * array.
     */
    private static void configure(String dbName, String... settings) {
        for (int i = 0; i < settings.length; i += 2) Config.getGlobal().put("sql." + dbName + "." + settings[i], settings[i + 1]);
    }

    @Test
    void handsOutReusesAndTakesBackConnectionsOfAConfiguredDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the table survives between connections.
        configure("cmtest", "database.type", "sqlserver", "interface.type", "driverManager",
                "driver", "org.h2.Driver", "driver.url", "jdbc:h2:mem:cmtest;MODE=MSSQLServer;DB_CLOSE_DELAY=-1",
                "interface.credentialsInURL", "false", "driver.user", "sa", "driver.password", "");
        // The old default is kept so that finally can put it back.
        Object defaultDatabase = Config.getGlobal().put("sql.defaultDatabase", "cmtest");
        try {
            // A null name falls back to sql.defaultDatabase, which is cmtest here.
            Connection conn = SQLConnectionManager.getConnection(null);
            try (Statement s = conn.createStatement()) {
                s.execute("CREATE TABLE item (id INT IDENTITY PRIMARY KEY, name VARCHAR(20))");
                s.execute("INSERT INTO item (name) VALUES ('kept')");
                // Turning auto-commit off leaves the next insert uncommitted when the connection
                // is freed.
                conn.setAutoCommit(false);
                s.execute("INSERT INTO item (name) VALUES ('uncommitted')");
            }
            SQLConnectionManager.free(conn);

            // the freed connection comes back, its open transaction rolled back
            Connection again = SQLConnectionManager.getConnection("cmtest");
            // The same object returned shows that the connection was pooled and not reopened.
            assertSame(conn, again);
            assertTrue(again.getAutoCommit());
            try (Statement s = again.createStatement()) {
                List rows = SQLTransform.toListOfMaps(s.executeQuery("SELECT name FROM item"));
                // H2 upper-cases unquoted identifiers, so the column key is "NAME"; only the
                // committed row is left.
                assertEquals(List.of(Map.of("NAME", "kept")), rows);
            }
            assertTrue(new SQLMetaData("cmtest").tableExists("ITEM", null));
            assertEquals(DBType.SQLServer, DBType.forDb("cmtest"));
            assertEquals("com.belvenix.sql.SQLServerDriver", DBType.forDb("cmtest").getImplementer());

            // a possibly bad connection is closed, not reused
            SQLConnectionManager.free(again, true);
            assertTrue(again.isClosed());
            Connection fresh = SQLConnectionManager.getConnection("cmtest");
            assertNotSame(again, fresh);
            SQLConnectionManager.free(fresh);
            SQLConnectionManager.restartPoolManager();
            // Restarting the pool manager closes the connection that free had returned to the
            // pool.
            assertTrue(fresh.isClosed());
        } finally {
            Config.getGlobal().put("sql.defaultDatabase", defaultDatabase);
        }
    }

    @Test
    void opensThroughADataSourceClassAndClosesWhenPoolingIsOff() throws Exception {
        // The driver named here is a DataSource class rather than a Driver. With pool.enabled
        // false, free closes the connection instead of keeping it.
        configure("cmtestds", "database.type", "sqlserver", "driver", "org.h2.jdbcx.JdbcDataSource",
                "driver.url", "jdbc:h2:mem:cmtestds;MODE=MSSQLServer", "driver.user", "sa", "pool.enabled", "false");
        Connection conn = SQLConnectionManager.getConnection("cmtestds");
        assertFalse(conn.isClosed());
        SQLConnectionManager.free(conn);
        assertTrue(conn.isClosed());

        // Port 1 on the local host has no H2 server, so opening a connection fails with an
        // SQLException.
        configure("cmtestbad", "interface.type", "driverManager", "driver.url", "jdbc:h2:tcp://127.0.0.1:1/none");
        assertThrows(SQLException.class, () -> SQLConnectionManager.getConnection("cmtestbad"));
        assertThrows(IllegalArgumentException.class, () -> DBType.fromString("nosuchdb"));
    }
}
