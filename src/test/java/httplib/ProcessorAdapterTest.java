package httplib;

import com.sun.net.httpserver.HttpServer;
import com.unity.httplib.jni.IHttpRequestProcessor;
import com.unity.httplib.jni.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The engine's native HTTP client, played here, drives the Java adapters it was handed by HttplibInitializer. */
@RunWith(RobolectricTestRunner.class)
public class ProcessorAdapterTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // a server on this machine: answers with what it received; /missing is 404, /created is 201
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " token=" + exchange.getRequestHeaders().getFirst("X-Token")
                    + " type=" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " agent=" + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " body=" + new String(body, StandardCharsets.UTF_8);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            int status = path.equals("/missing") ? 404 : path.equals("/created") ? 201 : 200;
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttplibInitializer.initialize();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static final class Answer {
        int result;
        final int[] http = new int[1];
        final byte[][] type = new byte[1][];
        final byte[][] body = new byte[1][];

        String body() {
            return body[0] == null ? null : new String(body[0], StandardCharsets.UTF_8);
        }
    }

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Answer process(int id, String url, int method, String form, String body, int headers) {
        Answer a = new Answer();
        a.result = Services.processor.process(id, b(url), b(form), method, b(body), b(""), 0, b("TacticoolTest/1.0"),
                headers, a.http, a.type, a.body);
        return a;
    }

    @Test
    public void makesRequestsWithHeadersAndBodyToAServer() {
        IHttpRequestProcessor processor = Services.processor;
        int headers = processor.makeHeaderContainer();
        assertTrue(processor.setHeader(headers, b("X-Token"), b("t-1")));
        assertTrue(processor.setHeader(headers, b("Content-Type"), b("application/json")));
        Answer post = process(1, base + "/scores?season=3", 1, "", "{\"score\":12}", headers);
        assertEquals(0, post.result);
        assertEquals(200, post.http[0]);
        assertEquals("text/plain; charset=utf-8", new String(post.type[0], StandardCharsets.UTF_8));
        assertEquals("POST /scores?season=3 token=t-1 type=application/json agent=TacticoolTest/1.0 body={\"score\":12}", post.body());
        // the container was taken by that request
        assertFalse(processor.setHeader(headers, b("X-Token"), b("t-2")));

        // without a body or Content-Type the form body goes, form-encoded
        Answer put = process(2, base + "/profile", 2, "name=Scout", "", processor.makeHeaderContainer());
        assertEquals("PUT /profile token=null type=application/x-www-form-urlencoded agent=TacticoolTest/1.0 body=name=Scout", put.body());
        // with a body and no Content-Type it goes as text/xml
        assertEquals("POST /profile token=null type=text/xml agent=TacticoolTest/1.0 body=<a/>",
                process(3, base + "/profile", 1, "", "<a/>", 0).body());
        assertEquals("GET /profile token=null type=null agent=TacticoolTest/1.0 body=", process(4, base + "/profile", 0, "", "", 0).body());
        assertEquals("DELETE /profile token=null type=null agent=TacticoolTest/1.0 body=", process(5, base + "/profile", 3, "", "", 0).body());

        // other statuses: the content type is kept only for 200, and error statuses have an empty body
        Answer created = process(6, base + "/created", 0, "", "", 0);
        assertEquals(201, created.http[0]);
        assertEquals(0, created.type[0].length);
        Answer missing = process(7, base + "/missing", 0, "", "", 0);
        assertEquals(0, missing.result);
        assertEquals(404, missing.http[0]);
        assertEquals("", missing.body());
    }

    @Test
    public void reportsItsErrorCodes() throws IOException {
        Answer badMethod = process(10, base + "/profile", 9, "", "", 0);
        assertEquals(10001, badMethod.result);
        assertEquals(0, badMethod.http[0]);
        assertEquals(null, badMethod.body());
        assertEquals(10011, process(11, "not a url", 0, "", "", 0).result);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(10100, process(12, "http://127.0.0.1:" + closedPort + "/", 0, "", "", 0).result);

        // a cancelled id answers 5001 until the engine reuses it
        Services.processor.cancel(13);
        assertEquals(5001, process(13, base + "/profile", 0, "", "", 0).result);
        Services.processor.reuse(13);
        assertEquals(200, process(13, base + "/profile", 0, "", "", 0).http[0]);
    }

    @Test
    public void encodesAndDecodesUrlParts() {
        assertArrayEquals(b("clan+name%3DRed+%26+Blue%2Fv2%3F"), Services.url.urlEncode(b("clan name=Red & Blue/v2?")));
        assertArrayEquals(b("clan name=Red & Blue/v2?"), Services.url.urlDecode(b("clan+name%3DRed+%26+Blue%2Fv2%3F")));
    }
}
