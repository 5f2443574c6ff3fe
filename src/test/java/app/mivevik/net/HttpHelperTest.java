/*
 * Runs HttpHelper against a com.sun HttpServer bound to a free loopback port. serve builds one
 * XMLTV guide as plain, gzip, xz and zip bodies and serves each by path. The handler also records
 * the encoding and body of any POST. In "xml" mode, openStream must unpack every form, return
 * channel names and icons as JSON, and write the programmes to the epgData file. Other modes
 * return the body unchanged. uploadStream must gzip what it sends and report failure on an error
 * status.
 */
package app.mivevik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.mivevik.common.App;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** XMLTV download (openStream "xml") and the gzip upload, against a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    /**
     * One channel with one programme from 10:00 to 11:00 UTC, so the expected stop is 3600 seconds
     * after the start.
     */
    static final String GUIDE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>"
            + "<channel id=\"news.id\"><display-name>News</display-name><icon src=\"http://logo/news.png\"/></channel>"
            + "<programme channel=\"news.id\" start=\"20300101100000 +0000\" stop=\"20300101110000 +0000\">"
            + "<title>Morning</title><desc>Headlines</desc></programme></tv>";

    private HttpServer server;
    /**
     * Maps a request path to its response body; a path with no entry gets a 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Set on the server's thread by the POST branch and read by the test once uploadStream has
     * returned.
     */
    private String uploadEncoding;
    private byte[] uploadBody;

    @Before
    public void serve() throws Exception {
        byte[] xml = GUIDE.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream o = new GZIPOutputStream(gz)) { o.write(xml); }
        ByteArrayOutputStream xz = new ByteArrayOutputStream();
        try (OutputStream o = new XZOutputStream(xz, new LZMA2Options())) { o.write(xml); }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream o = new ZipOutputStream(zip)) { o.putNextEntry(new ZipEntry("guide.xml")); o.write(xml); }
        files.put("/guide.xml", xml);
        files.put("/guide.xml.gz", gz.toByteArray());
        // Plain XML under a .gz name is expected to parse like the others, so openStream must not
        // rely on the extension alone.
        files.put("/plain.xml.gz", xml);
        files.put("/guide.xml.xz", xz.toByteArray());
        files.put("/guide.zip", zip.toByteArray());
        // Plain XML under an .xz name is expected to make openStream return null.
        files.put("/broken.xml.xz", xml);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            // A POST always gets the body "ok", even for a path that has no file.
            if (ex.getRequestMethod().equals("POST")) {
                uploadEncoding = ex.getRequestHeaders().getFirst("Content-Encoding");
                uploadBody = ex.getRequestBody().readAllBytes();
                body = "ok".getBytes(StandardCharsets.UTF_8);
            }
            // The status is 404 when there is no body and 500 for /fail, which can only happen
            // through a POST since no file is mapped there. Everything else gets 200.
            int status = body == null ? 404 : ex.getRequestURI().getPath().equals("/fail") ? 500 : 200;
            // -1 tells HttpServer that no body follows; a length of 0 would mean a chunked body.
            ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void importsGuideInEveryPacking() throws Exception {
        for (String path : new String[] {"/guide.xml", "/guide.xml.gz", "/plain.xml.gz", "/guide.xml.xz", "/guide.zip"}) {
            // epgData is deleted before each packing, so the read below sees only this download's
            // output.
            new File(App.applicationContext.getFilesDir(), "epgData").delete();
            InputStream in = HttpHelper.openStream(url(path), "xml");
            JSONObject result = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(path, "news.id", result.getJSONObject("channels").getString("News"));
            assertEquals(path, "http://logo/news.png", result.getJSONObject("icons").getString("News"));
            String epgData = Files.readString(new File(App.applicationContext.getFilesDir(), "epgData").toPath());
            assertEquals(path, "[{\"channel\":\"news.id\",\"start\":1893492000,\"stop\":1893495600,"
                    + "\"title\":\"Morning\",\"description\":\"Headlines\"}]", epgData);
        }
    }

    @Test
    public void openStreamFailuresAndRawMode() throws Exception {
        assertNull("404", HttpHelper.openStream(url("/missing.xml"), "xml"));
        // The body is not valid xz, so openStream reports the failure as null instead of throwing.
        assertNull("not xz", HttpHelper.openStream(url("/broken.xml.xz"), "xml"));
        // Any other mode hands back the body as it came.
        assertEquals(GUIDE, new String(HttpHelper.openStream(url("/guide.xml"), "raw").readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadStreamSendsGzipBody() throws Exception {
        byte[] payload = "epg payload".getBytes(StandardCharsets.UTF_8);
        assertTrue(HttpHelper.uploadStream(url("/upload"), new ByteArrayInputStream(payload)));
        assertEquals("gzip", uploadEncoding);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(uploadBody))) {
            assertEquals("epg payload", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertFalse("server error", HttpHelper.uploadStream(url("/fail"), new ByteArrayInputStream(payload)));
        // Both answers were closed: their connection is back in the pool, idle.
        assertEquals(1, App.plainHttpClient.connectionPool().idleConnectionCount());
    }
}
