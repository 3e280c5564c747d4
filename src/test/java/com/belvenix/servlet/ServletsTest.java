package com.belvenix.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.interfaces.IServletCompression;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.spring.ServerApplication;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = {ServerApplication.class, ServletsTest.Pages.class},
                webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServletsTest {

    static final String BODY = "isc.Page.setEvent('load', function () {});\n".repeat(50);

    @TestConfiguration
    static class Pages {
        /** A page that includes EnableCompression, then has the framework send its body. */
        @Bean
        ServletRegistrationBean<HttpServlet> compressedPage() {
            return new ServletRegistrationBean<>(new HttpServlet() {
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                    try {
                        req.getRequestDispatcher("/isomorphic/EnableCompression").include(req, resp);
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        buf.write(BODY.getBytes(StandardCharsets.UTF_8));
                        resp.setContentType("text/javascript");
                        ((IServletCompression) InterfaceProvider.load("IServletCompression"))
                            .compressAndSend(RequestContext.instance(this, req, resp), buf);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }, "/compressedPage");
        }
    }

    @LocalServerPort
    int port;

    HttpClient client = HttpClient.newHttpClient();

    HttpResponse<byte[]> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (headers.length > 0) request.headers(headers);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void responseIsGzippedAfterEnableCompressionOnlyForClientsAcceptingGzip() throws Exception {
        HttpResponse<byte[]> gzipped = get("/compressedPage", "Accept-Encoding", "deflate, gzip");
        assertEquals("gzip", gzipped.headers().firstValue("Content-Encoding").orElse(null));
        assertTrue(gzipped.body().length < BODY.length());
        byte[] decoded = new GZIPInputStream(new ByteArrayInputStream(gzipped.body())).readAllBytes();
        assertEquals(BODY, new String(decoded, StandardCharsets.UTF_8));

        for (String accept : new String[] {"identity", "gzip;q=0"}) {
            HttpResponse<byte[]> plain = get("/compressedPage", "Accept-Encoding", accept);
            assertFalse(plain.headers().firstValue("Content-Encoding").isPresent());
            assertEquals(BODY, new String(plain.body(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void fileUnderSkinsIsServedAndAMissingOneIsNotFound() throws Exception {
        HttpResponse<byte[]> css = get("/isomorphic/skins/Sample/skin_styles.css");
        assertEquals(200, css.statusCode());
        assertTrue(new String(css.body(), StandardCharsets.UTF_8).contains(".normal {"));
        assertEquals(404, get("/isomorphic/skins/Sample/missing.css").statusCode());
    }

    @Test
    void proxyReturnsTheBodyOfALocalUrl() throws Exception {
        String target = "http://127.0.0.1:" + port + "/isomorphic/skins/Sample/skin_styles.css";
        HttpResponse<byte[]> proxied = get("/isomorphic/HttpProxy?url=" + URLEncoder.encode(target, StandardCharsets.UTF_8));
        assertEquals(200, proxied.statusCode());
        assertEquals(new String(get("/isomorphic/skins/Sample/skin_styles.css").body(), StandardCharsets.UTF_8),
                     new String(proxied.body(), StandardCharsets.UTF_8));
    }
}
