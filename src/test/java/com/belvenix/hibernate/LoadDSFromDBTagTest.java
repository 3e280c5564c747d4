package com.belvenix.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvenix.base.Config;
import com.belvenix.spring.ServerApplication;
import com.belvenix.sql.SQLConnectionManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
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
        Config.getGlobal().put("sql.defaultDatabase", "h2");
        Connection conn = SQLConnectionManager.getConnection(null);
        try (Statement s = conn.createStatement()) {
            s.execute("CREATE TABLE part (id INT IDENTITY PRIMARY KEY, label VARCHAR(40) NOT NULL)");
        } finally {
            SQLConnectionManager.free(conn);
        }
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/loadDSFromDB.jsp?table=PART")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        Map ds = new ObjectMapper().readValue(page.body(), Map.class);
        assertEquals("PART", ds.get("ID"));
        assertEquals("sql", ds.get("serverType"));
        List<Map> fields = (List<Map>) ds.get("fields");
        assertEquals(List.of("ID", "sequence", true), List.of(fields.get(0).get("name"), fields.get(0).get("type"), fields.get(0).get("primaryKey")));
        assertEquals(List.of("LABEL", "text", true, 40), List.of(fields.get(1).get("name"), fields.get(1).get("type"), fields.get(1).get("required"), fields.get(1).get("length")));
    }
}
