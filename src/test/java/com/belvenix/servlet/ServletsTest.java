/*
 * Starts the full server on a random port with two extra endpoints, then drives its servlets over
 * HTTP. The tests cover gzip compression, static skin files, the HttpProxy host allow-list, RPC
 * transactions on IDACall and on the Spring controller, AdminConsole RPC calls, RESTHandler, and
 * the DataSource and screen loaders. Before each test, project.datasources is reloaded from
 * server.properties, so the sample supplyItem DataSource is found even if an earlier test changed
 * the setting. All tests share one server and its H2 sample data, so rows one test adds remain for
 * the others. For that reason the checks look only at categories a test writes itself, or only
 * require that a new itemID exceeds 4.
 */
package com.belvenix.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.belvenix.interfaces.IServletCompression;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.js.JSTranslater;
import com.belvenix.spring.ServerApplication;
import com.belvenix.spring.SmartClientRPCController;
import com.belvenix.tools.AdminConsoleTest;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = {ServerApplication.class, ServletsTest.Pages.class},
                webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServletsTest {

    // Fifty copies of one short line are highly repetitive, so the gzipped body comes out shorter
    // than the raw text, as the compression test asserts.
    static final String BODY = "isc.Page.setEvent('load', function () {});\n".repeat(50);

    @TestConfiguration
    static class Pages {
        /** A page that includes EnableCompression, then has the framework send its body. */
        @Bean
        ServletRegistrationBean<HttpServlet> compressedPage() {
            return new ServletRegistrationBean<>(new HttpServlet() {
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
                    try {
                        // EnableCompression is included before anything is written, so compression
                        // is already switched on for this request when compressAndSend sends the
                        // body.
                        req.getRequestDispatcher("/isomorphic/EnableCompression").include(req, resp);
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        buf.write(BODY.getBytes(StandardCharsets.UTF_8));
                        // The content type is set before compressAndSend, because that call writes
                        // the response.
                        resp.setContentType("text/javascript");
                        ((IServletCompression) InterfaceProvider.load("IServletCompression"))
                            .compressAndSend(RequestContext.instance(this, req, resp), buf);
                    } catch (Exception e) {
                        // This doGet override declares no checked exceptions, so any failure is
                        // rethrown unchecked and ends the request with an error.
                        throw new RuntimeException(e);
                    }
                }
            }, "/compressedPage");
        }

        /** IDACall as a Spring MVC controller, under the DispatcherServlet (by its bean name). */
        @Bean("/springRPC")
        SmartClientRPCController springRPC() {
            return new SmartClientRPCController();
        }
    }

    @LocalServerPort
    int port;

    /** The sample project's folders, as server.properties sets them (other tests point elsewhere). */
    @BeforeEach
    void sampleProject() throws Exception {
        // A separate Config is loaded only to read this one value. Nothing else from
        // server.properties reaches the global configuration.
        Config settings = new Config();
        settings.load("src/main/resources/server.properties");
        Config.getGlobal().put("project.datasources", settings.get("project.datasources"));
    }

    // JUnit creates a new test instance per test, so each test gets its own client, which all the
    // request helpers below share.
    HttpClient client = HttpClient.newHttpClient();

    String post(String path, String contentType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    String getText(String path) throws Exception {
        return new String(get(path).body(), StandardCharsets.UTF_8);
    }

    HttpResponse<byte[]> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // Headers are passed as alternating name and value strings, and they are added only when
        // some are given.
        if (headers.length > 0) request.headers(headers);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void responseIsGzippedAfterEnableCompressionOnlyForClientsAcceptingGzip() throws Exception {
        // The client lists gzip among the encodings it accepts, so the response comes back
        // gzip-encoded and must decompress to exactly BODY.
        HttpResponse<byte[]> gzipped = get("/compressedPage", "Accept-Encoding", "deflate, gzip");
        assertEquals("gzip", gzipped.headers().firstValue("Content-Encoding").orElse(null));
        assertTrue(gzipped.body().length < BODY.length());
        byte[] decoded = new GZIPInputStream(new ByteArrayInputStream(gzipped.body())).readAllBytes();
        assertEquals(BODY, new String(decoded, StandardCharsets.UTF_8));

        // "identity" leaves gzip out, and "gzip;q=0" marks gzip as not acceptable. Either way the
        // body must come back unencoded.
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
        Config.getGlobal().put("httpProxy.allowedHosts", "127.0.0.1:" + port);
        String target = "http://127.0.0.1:" + port + "/isomorphic/skins/Sample/skin_styles.css";
        HttpResponse<byte[]> proxied = get("/isomorphic/HttpProxy?url=" + URLEncoder.encode(target, StandardCharsets.UTF_8));
        assertEquals(200, proxied.statusCode());
        assertEquals(new String(get("/isomorphic/skins/Sample/skin_styles.css").body(), StandardCharsets.UTF_8),
                     new String(proxied.body(), StandardCharsets.UTF_8));
        // a host that the setting does not list is not reached
        String unlisted = "http://localhost:" + port + "/isomorphic/skins/Sample/skin_styles.css";
        assertEquals(403, get("/isomorphic/HttpProxy?url=" + URLEncoder.encode(unlisted, StandardCharsets.UTF_8)).statusCode());
    }

    // the sample project: supplyItem.ds.xml over the H2 table of sample/schema.sql
    static final String TRANSACTION = "{\"transactionNum\": 1, \"operations\": ["
        + "{\"operationConfig\": {\"dataSource\": \"supplyItem\", \"operationType\": \"fetch\"},"
        + " \"criteria\": {\"category\": \"Cleaning\"}},"
        + "{\"operationConfig\": {\"dataSource\": \"supplyItem\", \"operationType\": \"add\"},"
        + " \"values\": {\"itemName\": \"Bucket\", \"category\": \"Garden\"}},"
        + "{\"methodName\": \"getDefinedDataSourcesAsList\", \"args\": []}]}";

    @Test
    void rpcTransactionFetchesAddsAndRunsAnRPC() throws Exception {
        // The same transaction is posted to both endpoints. The second run adds a second "Bucket"
        // to Garden, which leaves the Cleaning fetch unchanged.
        for (String path : new String[] {"/isomorphic/IDACall", "/springRPC"}) {
            // The response is parsed into one Map per operation, in the order the operations were
            // sent.
            List<Map> responses = (List<Map>) JSTranslater.instance().fromJS(post(path, "application/json", TRANSACTION));
            assertEquals(3, responses.size());
            assertEquals(0, ((Number) responses.get(0).get("status")).intValue());
            // "Hand Soap" must be the only item in the Cleaning category.
            assertEquals(List.of("Hand Soap"), ((List<Map>) responses.get(0).get("data")).stream().map(r -> r.get("itemName")).toList());
            assertEquals(0, ((Number) responses.get(1).get("status")).intValue());
            Map added = ((List<Map>) responses.get(1).get("data")).get(0);
            assertEquals("Bucket", added.get("itemName"));
            assertTrue(((Number) added.get("itemID")).intValue() > 4);
            // The RPC returns each defined DataSource as a map of dsName and dsType, and
            // supplyItem appears as an sql DataSource.
            assertTrue(((List<Map>) responses.get(2).get("data")).contains(Map.of("dsName", "supplyItem", "dsType", "sql")));
        }
    }

    List<Integer> statuses(String transaction) throws Exception {
        List<Map> responses = (List<Map>) JSTranslater.instance().fromJS(post("/isomorphic/IDACall", "application/json", transaction));
        return responses.stream().map(r -> ((Number) r.get("status")).intValue()).toList();
    }

    @Test
    void rpcTransactionWithAFailedAddRollsBackTheGoodOne(@TempDir Path dir) throws Exception {
        // supplyItemOwn: the same table, its writes outside transactions
        Files.writeString(dir.resolve("supplyItemOwn.ds.xml"), "<DataSource ID=\"supplyItemOwn\" serverType=\"sql\" dbName=\"h2\""
            + " tableName=\"supplyItem\" autoJoinTransactions=\"false\"><fields><field name=\"itemID\" type=\"sequence\""
            + " primaryKey=\"true\"/><field name=\"itemName\" type=\"text\"/><field name=\"category\" type=\"text\"/></fields></DataSource>");
        // The temporary folder is appended to the setting so that supplyItemOwn is found.
        // sampleProject restores the setting before the next test.
        Config.getGlobal().put("project.datasources", Config.getGlobal().get("project.datasources") + ", " + dir);
        String add = "{\"operationConfig\": {\"dataSource\": \"supplyItem\", \"operationType\": \"add\"}, \"values\": ";
        String own = add.replace("supplyItem", "supplyItemOwn");
        // The first add joins the transaction and is reported -1 once it is rolled back. The
        // supplyItemOwn add writes outside the transaction and reports 0. The third add has no
        // itemName and fails with -4.
        assertEquals(List.of(-1, 0, -4), statuses("[" + add + "{\"itemName\": \"Ladder\", \"category\": \"Rollback\"}}, "
            + own + "{\"itemName\": \"Kept\", \"category\": \"Rollback\"}}, " + add + "{\"category\": \"Rollback\"}}]"));
        String rollback = getText("/isomorphic/RESTHandler?_dataSource=supplyItem&_operationType=fetch&category=Rollback");
        // Only "Kept" survives in the Rollback category. "Ladder" was rolled back together with
        // the failed add.
        assertTrue(rollback.contains("\"totalRows\":1") && rollback.contains("Kept"));

        // a request that cannot run (unknown DataSource) or a failed RPC fails the transaction too
        assertEquals(List.of(-1, -1), statuses("[" + add + "{\"itemName\": \"Rake\", \"category\": \"Unknown\"}}, "
            + "{\"operationConfig\": {\"dataSource\": \"noSuchDS\", \"operationType\": \"fetch\"}}]"));
        // An unknown RPC method also fails the whole transaction, so the "Hoe" add is reported -1
        // as well.
        assertEquals(List.of(-1, -1), statuses("[" + add + "{\"itemName\": \"Hoe\", \"category\": \"Unknown\"}}, "
            + "{\"methodName\": \"noSuchMethod\", \"args\": []}]"));
        // Neither "Rake" nor "Hoe" was kept, so the Unknown category is empty.
        assertTrue(getText("/isomorphic/RESTHandler?_dataSource=supplyItem&_operationType=fetch&category=Unknown")
                   .contains("\"totalRows\":0"));
    }

    @Test
    void rpcCallsTheAdminConsoleByClassNameAndRefusesOtherClasses(@TempDir Path dir) throws Exception {
        // This is the common prefix for each AdminConsole call. Each call element completes it
        // with a method name and its args.
        String admin = "{\"className\": \"com.belvenix.tools.AdminConsole\", \"methodName\": ";
        // The good database is an in-memory H2 URL. The bad one uses IFEXISTS=TRUE on a file in an
        // empty temporary folder, so connecting to it fails.
        String good = JSTranslater.instance().toJS(AdminConsoleTest.h2("jdbc:h2:mem:rpcGood;MODE=MSSQLServer"));
        String bad = JSTranslater.instance().toJS(AdminConsoleTest.h2("jdbc:h2:" + dir + "/missing;IFEXISTS=TRUE"));
        List<Map> responses = (List<Map>) JSTranslater.instance().fromJS(post("/isomorphic/IDACall", "application/json",
            "[" + admin + "\"getDefinedDatabases\", \"args\": [false]},"
            + admin + "\"testDB\", \"args\": [\"good\", " + good + "]},"
            + admin + "\"testDB\", \"args\": [\"bad\", " + bad + "]},"
            + "{\"className\": \"java.lang.System\", \"methodName\": \"getProperty\", \"args\": [\"user.home\"]}]"));
        // getDefinedDatabases is called with false, and the h2 entry comes back as the default
        // database with dbStatus "Not tested".
        Map h2 = ((List<Map>) responses.get(0).get("data")).stream().filter(db -> "h2".equals(db.get("dbName"))).findFirst().get();
        assertEquals(List.of(true, "Not tested"), List.of(h2.get("isDefault"), h2.get("dbStatus")));
        assertEquals(List.of(0, "Database 'good' is OK."),
                     List.of(((Number) responses.get(1).get("status")).intValue(), responses.get(1).get("data")));
        assertEquals(-1, ((Number) responses.get(2).get("status")).intValue());
        assertTrue(responses.get(2).get("data").toString().startsWith("Failure: Unable to connect."));
        // A class outside those the RPC layer allows is refused with status -1 and a message,
        // instead of being invoked.
        assertEquals(List.of(-1, "Class 'java.lang.System' offers no RPC methods"),
                     List.of(((Number) responses.get(3).get("status")).intValue(), responses.get(3).get("data")));
    }

    @Test
    void restHandlerFetchesWithCriteriaAndAddsJson() throws Exception {
        String fetched = getText("/isomorphic/RESTHandler?_dataSource=supplyItem&_operationType=fetch&itemName=Stapler");
        // Splitting on "itemID" gives one more piece than there are occurrences. Two pieces
        // therefore mean exactly one record came back, the Stapler.
        assertTrue(fetched.startsWith("{\"response\":{\"status\":0,") && fetched.contains("\"unitCost\":12.00"), fetched);
        assertEquals(1, fetched.split("itemID").length - 1);

        // RESTHandler takes a JSON body naming the dataSource and operationType, and wraps its
        // reply under "response".
        Map added = (Map) ((Map) JSTranslater.instance().fromJS(post("/isomorphic/RESTHandler", "application/json",
            "{\"dataSource\": \"supplyItem\", \"operationType\": \"add\", \"data\": {\"itemName\": \"Rake\", \"unitCost\": 9.5}}"))).get("response");
        assertEquals(0, ((Number) added.get("status")).intValue());
        assertEquals("Rake", ((List<Map>) added.get("data")).get(0).get("itemName"));
    }

    @Test
    void loadersReturnTheDataSourceAndScreenDefinitions() throws Exception {
        String ds = getText("/isomorphic/DataSourceLoader?dataSource=supplyItem");
        assertTrue(ds.startsWith("isc.DataSource.create({"), ds);
        for (String field : new String[] {"itemID", "itemName", "category", "unitCost"}) {
            assertTrue(ds.contains("\"name\":\"" + field + "\""), field);
        }
        assertTrue(ds.contains("\"title\":\"Unit Cost\""));
        // The definition sent to the client must not contain the table name from the DataSource's
        // server-side configuration.
        assertFalse(ds.contains("tableName"));
        assertEquals(404, get("/isomorphic/DataSourceLoader?dataSource=noSuchDS").statusCode());

        assertTrue(getText("/isomorphic/screenLoader?screenName=supplyScreen").contains("{\"__autoConstruct\":\"ListGrid\",\"ID\":\"itemGrid\""));
        List<Map> components = List.of(Map.of("ID", "itemGrid", "dataSource", "supplyItem"), Map.of("ID", "itemForm"));
        // persist saves the screen as savedScreen. screenLoader then returns a map keyed by screen
        // name, whose value holds the saved components.
        Screen saved = new Screen(Map.of("components", components), Map.of("fileName", "savedScreen", "fileType", "ui", "fileFormat", "xml")).persist();
        assertEquals(components, saved.getComponents());
        Map screens = (Map) JSTranslater.instance().fromJS(getText("/isomorphic/screenLoader?screenName=savedScreen"));
        assertEquals(Map.of("savedScreen", Map.of("components", components)), screens);
    }
}
