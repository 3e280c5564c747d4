/*
 * Builds a standalone Spring context from two locations, one on the classpath and one in a file
 * written at run time, before any test runs. It then checks two things. First, the
 * interface-loaded bean factory returns beans from both locations. Second, a SQL database
 * configured with interface type "spring" gets its connection from a bean of that context. The
 * global settings changed here are changed for the whole JVM, and only project.datasources is put
 * back afterwards.
 */
package com.belvenix.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.sql.SQLConnectionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpringBeanFactoryTest {

    @TempDir
    static Path dir;

    private static Object projectDataSources;

    @BeforeAll
    static void standaloneContext() throws Exception {
        // a bare path (no scheme) is taken as a file
        String classpathContext = new String(SpringBeanFactoryTest.class.getResourceAsStream("/spring/standalone.xml").readAllBytes());
        // The dot-all pattern removes everything from the first "<!--" through the last "</bean>"
        // that comes right before "</beans>". The renames then make the file copy define fileBean
        // with the value "from file", so each bean name comes from one location only.
        Path fileContext = Files.writeString(dir.resolve("file-context.xml"),
                classpathContext.replaceAll("(?s)<!--.*</bean>\\s*(?=</beans>)", "")
                        .replace("classpathBean", "fileBean").replace("from classpath", "from file"));
        // The two context locations are separated by a comma; the first uses the classpath: prefix
        // and the second is the absolute path of the file just written.
        Config.getGlobal().put("standalone.spring.applicationContext",
                "classpath:spring/standalone.xml, " + fileContext);
        // Map.put returns the value it replaced, which is kept so that restore can put it back
        // after all tests.
        projectDataSources = Config.getGlobal().put("project.datasources", new File("src/test/resources/spring").getAbsolutePath());
    }

    @AfterAll
    static void restore() {
        Config.getGlobal().put("project.datasources", projectDataSources);
    }

    @Test
    void standaloneContextHandsOutBeansFromClasspathAndFileLocations() throws Exception {
        // The factory is looked up by interface name and not created directly, so this checks the
        // same path the rest of the code would use.
        ISpringBeanFactory factory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");

        // Each expected string is the value the context defines for that bean, so a match shows
        // which of the two locations supplied it.
        assertEquals("from classpath", factory.getBean(null, "classpathBean"));
        assertEquals("from file", factory.getBean(null, "fileBean"));
    }

    @Test
    void sqlDataSourceGetsItsConnectionFromASpringBean() throws Exception {
        Connection conn = SQLConnectionManager.getConnection("h2");
        try (Statement s = conn.createStatement()) {
            s.execute("DROP TABLE IF EXISTS springItems");
            s.execute("CREATE TABLE springItems (id INT IDENTITY PRIMARY KEY, name VARCHAR(50))");
            // The doubled quote is SQL's escape for one apostrophe, so the stored name is the
            // string checked at the end.
            s.execute("INSERT INTO springItems (name) VALUES ('from the bean''s database')");
        } finally {
            SQLConnectionManager.free(conn);
        }
        // springdb: interface.type spring, the connection from the standalone context's bean
        Config.getGlobal().put("sql.springdb.database.type", "sqlserver");
        Config.getGlobal().put("sql.springdb.interface.type", "spring");
        Config.getGlobal().put("sql.springdb.spring.dataSourceBean", "h2DataSource");

        // The springdb settings must be in place before this request runs, since the fetch reads
        // them to find its connection.
        DSResponse response = new DSRequest("springItems", "fetch").execute();

        assertEquals(0, response.getStatus());
        // Rows come back as maps keyed by field name; the first row must hold the name inserted
        // through the "h2" connection above.
        assertEquals("from the bean's database", ((Map) response.getDataList().get(0)).get("name"));
    }
}
