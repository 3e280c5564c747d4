/*
 * Checks that a DataSource add joins the Spring transaction in which it runs. The add is made
 * inside a @Transactional bean method that can throw after the add succeeds. Because the test
 * points SpringTransactionObjectProvider's static fields at this test's own context, the
 * DataSource work and the JdbcTemplate checks share one DataSource and one transaction. When the
 * second call throws, its row disappears while the first call's row stays.
 */
package com.belvenix.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSTransaction;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Transactional;

/** A DataSource operation with useSpringTransaction joins the running Spring transaction. */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:belvenix;MODE=MSSQLServer;DB_CLOSE_DELAY=-1",
        "spring.datasource.type=org.springframework.jdbc.datasource.SimpleDriverDataSource"})
class SpringTransactionTest {

    // @Transactional only takes effect when the method is called through the Spring bean's proxy,
    // which is why the test gets this class by injection and never creates one with new.
    public static class Operations {
        @Transactional
        public void add(String name, boolean fail) throws Exception {
            DSRequest add = new DSRequest("springTxItems", "add");
            // The request is given a DSTransaction of its own before it runs.
            add.setDsTransaction(new DSTransaction());
            add.setValues(Map.of("name", name));
            // Status 0 means the add succeeded within the open transaction; the exception below
            // comes only after that.
            assertEquals(0, add.execute().getStatus());
            // An unchecked exception thrown out of a @Transactional method makes Spring roll the
            // transaction back, which undoes the add that has just succeeded.
            if (fail) throw new IllegalStateException("roll back");
        }
    }

    // Registers Operations as a bean in the test context, so the transactional proxy wraps it.
    @TestConfiguration
    static class Beans {
        @Bean
        Operations operations() {
            return new Operations();
        }
    }

    private static Object projectDataSources;

    @Autowired
    Operations operations;

    @Autowired
    JdbcTemplate jdbc;

    @BeforeAll
    static void settings() {
        // The DataSource definitions are read from the spring test resources folder; the previous
        // value is kept for restore.
        projectDataSources = Config.getGlobal().put("project.datasources", new File("src/test/resources/spring").getAbsolutePath());
        // "dataSource" is the name of the DataSource bean that Spring Boot builds from the
        // datasource properties on the class annotation.
        Config.getGlobal().put("sql.spring.jdbcDataSourceBean", "dataSource");
    }

    @AfterAll
    static void restore() {
        Config.getGlobal().put("project.datasources", projectDataSources);
    }

    @Test
    void rollbackOfTheSpringTransactionUndoesTheAdd(@Autowired ApplicationContext context) throws Exception {
        // the provider keeps the context it found when first loaded; other tests of this JVM
        // start (and close) contexts of their own
        ReflectionTestUtils.setField(SpringTransactionObjectProvider.class, "ac", context);
        // With ac replaced and jdbcDataSource cleared, no DataSource taken from an earlier context
        // stays in the provider's static fields.
        ReflectionTestUtils.setField(SpringTransactionObjectProvider.class, "jdbcDataSource", null);
        jdbc.execute("DROP TABLE IF EXISTS springItems");
        // The table is created through the same DataSource bean that the transactional adds use.
        jdbc.execute("CREATE TABLE springItems (id INT IDENTITY PRIMARY KEY, name VARCHAR(50))");

        operations.add("kept", false);
        assertThrows(IllegalStateException.class, () -> operations.add("undone", true));

        // One row remains: "kept" was committed, and "undone" was rolled back together with its
        // transaction.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM springItems", Integer.class));
        assertEquals("kept", jdbc.queryForObject("SELECT name FROM springItems", String.class));
    }
}
