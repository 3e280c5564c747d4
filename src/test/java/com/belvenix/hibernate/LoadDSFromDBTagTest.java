/*
 * Starts the Spring Boot server on a random port and requests loadDSFromDB.jsp, which writes the
 * DataSource definition of the named table as an isc.DataSource.create call. definition strips
 * that call from the page and parses the object inside as JSON. The test checks the ID, the server
 * type and the first two fields, then checks that a second request, for another table, gets its
 * own ID.
 */
package com.belvenix.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.spring.ServerApplication;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(classes = ServerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LoadDSFromDBTagTest {

    @LocalServerPort
    int port;

    @Test
    void jspPageWritesTheDataSourceOfATable() throws Exception {
        // the sample project's table (sample/schema.sql) in the default database
        Config.getGlobal().put("sql.defaultDatabase", "h2");
        // Sent after the default database is set to h2, where the page looks up the table.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/loadDSFromDB.jsp?table=supplyItem")).build(), HttpResponse.BodyHandlers.ofString());
        // The page body is the failure message, so an error page is shown whenever the status is
        // not 200.
        assertEquals(200, page.statusCode(), page.body());
        Map ds = definition(page.body());
        assertEquals("supplyItem", ds.get("ID"));
        assertEquals("sql", ds.get("serverType"));
        List<Map> fields = (List<Map>) ds.get("fields");
        assertEquals(List.of("ITEMID", "sequence", true), List.of(fields.get(0).get("name"), fields.get(0).get("type"), fields.get(0).get("primaryKey")));
        // Jackson reads the length as an Integer, which equals the int literal 128 in List.of.
        assertEquals(List.of("ITEMNAME", "text", true, 128), List.of(fields.get(1).get("name"), fields.get(1).get("type"), fields.get(1).get("required"), fields.get(1).get("length")));

        // the container reuses the tag: the next table gets its own ID
        assertEquals("screens", definition(HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/loadDSFromDB.jsp?table=screens")).build(), HttpResponse.BodyHandlers.ofString()).body()).get("ID"));
    }

    /** The definition in the page's script, isc.DataSource.create({...}); */
    static Map definition(String page) throws Exception {
        String script = page.trim();
        assertTrue(script.startsWith("isc.DataSource.create(") && script.endsWith(");"), page);
        // The end index cuts off the closing ");", two characters.
        return new ObjectMapper().readValue(script.substring("isc.DataSource.create(".length(), script.length() - 2), Map.class);
    }
}
