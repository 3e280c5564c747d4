/*
 * Builds a web root in a temporary directory, with res holding a PNG, a copied DejaVu Sans font
 * and a style sheet, and private holding another PNG. An HttpServer records each path requested
 * and serves one of two PNGs. The global webRoot and allowed locations are set once for the class
 * and restored afterwards. render lays out XHTML with ResourceLoader as the user-agent callback
 * and reads the PDF back with iText. Images differ in size, so the size shows their source: 3x2 is
 * the local logo, 5x4 the allowed remote image and 7x6 the private one.
 */
package com.belvenix.contentexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.base.Config;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xhtmlrenderer.pdf.ITextRenderer;

class ResourceLoaderTest {

    /**
     * Static, so every test shares the one web root that the config points at.
     */
    @TempDir
    static Path webRoot;
    static Path res;
    static HttpServer server;
    static String base;
    /**
     * Static and never cleared, which works because the first test makes no HTTP request, so the
     * list holds only the second test's requests.
     */
    static final List<String> served = new ArrayList<>();
    /**
     * put returns the previous webRoot, which tearDown puts back.
     */
    static Object oldWebRoot;

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size; only its dimensions matter, since they identify the
        // file in the PDF.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // the loader reads its settings once per JVM: they are set before any rendering
    @BeforeAll
    static void setUp() throws Exception {
        res = Files.createDirectories(webRoot.resolve("res"));
        Files.write(Files.createDirectories(res.resolve("images")).resolve("logo.png"), png(3, 2));
        // The font is copied from a fixed system path, so DejaVu Sans must be installed there.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"),
                Files.createDirectories(res.resolve("fonts")).resolve("DejaVuSans.ttf"));
        // the renderer names a font-face font by the family the file holds
        Files.writeString(res.resolve("style.css"), "@font-face { src: url(fonts/DejaVuSans.ttf);"
                + " -fs-pdf-font-embed: embed; -fs-pdf-font-encoding: Identity-H; }\n"
                + ".f { font-family: 'DejaVu Sans'; }\n"
                + "@font-face { src: url(fonts/Missing.ttf); }\n"); // a missing font is skipped
        // The private image, 7x6, is also what the server returns for every path outside
        // /allowed/, so either route shows up as 7x6.
        byte[] secret = png(7, 6);
        Files.write(Files.createDirectories(webRoot.resolve("private")).resolve("secret.png"), secret);

        byte[] remote = png(5, 4);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestURI().getPath());
            // For example, /allowed/remote.png gets the 5x4 image and /denied/secret.png gets the
            // 7x6 one.
            byte[] body = exchange.getRequestURI().getPath().startsWith("/allowed/") ? remote : secret;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Config config = Config.getGlobal();
        oldWebRoot = config.put("webRoot", webRoot.toString());
        // Semicolon-separated entries: every file under {webRoot}/res/ and every URL under the
        // server's /allowed/ prefix.
        config.put("contentExport.allowedResourceLocations", "{webRoot}/res/*;" + base + "/allowed/");
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
        Config.getGlobal().put("webRoot", oldWebRoot);
        Config.getGlobal().remove("contentExport.allowedResourceLocations");
    }

    /** Renders the body with the loader as user agent; returns its page's content, images (WxH) and fonts. */
    static Set<String> render(String body) throws Exception {
        Path page = Files.writeString(res.resolve("page.xhtml"),
                "<html xmlns='http://www.w3.org/1999/xhtml'><head>"
                + "<link rel='stylesheet' type='text/css' href='style.css'/></head><body>" + body + "</body></html>");
        ITextRenderer renderer = new ITextRenderer();
        // The base URL ends in a slash so relative references such as style.css and
        // images/logo.png resolve under res.
        ResourceLoader loader = new ResourceLoader(renderer.getOutputDevice(), res + "/",
                new ArrayList<String>(), renderer.getFontResolver());
        loader.setSharedContext(renderer.getSharedContext());
        // With the loader as callback, each style sheet, image and font the page references is
        // fetched through it.
        renderer.getSharedContext().setUserAgentCallback(loader);
        renderer.setDocument(page.toFile());
        renderer.layout();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        renderer.createPDF(pdf);

        PdfReader reader = new PdfReader(pdf.toByteArray());
        Set<String> found = new TreeSet<>();
        // ISO-8859-1 maps each content-stream byte to one character, so text operators such as
        // (Hello PDF export) can be found as plain substrings.
        found.add(new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1));
        PdfDictionary resources = (PdfDictionary) PdfReader.getPdfObject(reader.getPageN(1).get(PdfName.RESOURCES));
        for (PdfName kind : new PdfName[] {PdfName.XOBJECT, PdfName.FONT}) {
            PdfDictionary dict = (PdfDictionary) PdfReader.getPdfObject(resources.get(kind));
            // A page with no images or no fonts has no such dictionary, which is treated as empty.
            for (Object key : dict == null ? Set.of() : dict.getKeys()) {
                PdfDictionary item = (PdfDictionary) PdfReader.getPdfObject(dict.get((PdfName) key));
                PdfObject name = item.get(PdfName.BASEFONT);
                // Fonts record their BaseFont with any six-capital subset tag stripped, so
                // /ABCDEF+DejaVuSans becomes /DejaVuSans. Entries without one are images, recorded
                // as width x height, for example 3x2.
                found.add(name != null ? name.toString().replaceFirst("/[A-Z]{6}\\+", "/")
                        : item.get(PdfName.WIDTH) + "x" + item.get(PdfName.HEIGHT));
            }
        }
        return found;
    }

    @Test
    void rendersPageWithLocalImageCssAndFont() throws Exception {
        Set<String> pdf = render("<p>Hello PDF export</p><p class='f'>In DejaVu Sans</p><img src='images/logo.png'/>");

        assertTrue(pdf.stream().anyMatch(s -> s.contains("(Hello PDF export)")), pdf.toString());
        // The font appears under the family name held in its file, as the @font-face rule gives no
        // family.
        assertTrue(pdf.contains("/DejaVuSans"), pdf.toString());
        assertTrue(pdf.contains("3x2"), pdf.toString());
    }

    @Test
    void loadsOnlyAllowedLocations() throws Exception {
        // Four images: a direct file URL into private, a file URL leaving res through .., an HTTP
        // path outside /allowed/, and one inside it.
        Set<String> pdf = render("<p>Skipped</p>"
                + "<img src='file:" + webRoot + "/private/secret.png'/>"
                + "<img src='file:" + res + "/../private/secret.png'/>"
                + "<img src='" + base + "/denied/secret.png'/>"
                + "<img src='" + base + "/allowed/remote.png'/>");

        assertTrue(pdf.stream().anyMatch(s -> s.contains("(Skipped)")), pdf.toString());
        // Only the remote image is embedded; neither file route nor the denied URL brings in the
        // 7x6 image.
        assertTrue(pdf.contains("5x4") && !pdf.contains("7x6"), pdf.toString());
        // The server saw a single request, so the denied URL was never fetched at all.
        assertEquals(List.of("/allowed/remote.png"), served);
    }
}
