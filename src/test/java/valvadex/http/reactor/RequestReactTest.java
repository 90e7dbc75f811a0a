/*
 * Tests RequestReact end to end, by sending requests to ExampleServer and searching the plain-text
 * report it returns, and directly, through wrappers around proxy requests. The server is started
 * once on a port the OS picks and disposed after all tests; call reads that port back. The
 * attribute tests expect wrappers made with the same request id to share attributes.
 */
package valvadex.http.reactor;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import io.netty.handler.codec.http.HttpMethod;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServerRequest;

public class RequestReactTest {

    static DisposableServer server;

    @BeforeClass
    public static void start() {
        server = ExampleServer.start(0);
    }

    @AfterClass
    public static void stop() {
        server.disposeNow();
    }

    static String call(HttpMethod method, String uri) {
        return HttpClient.create().host("127.0.0.1").port(server.port())
                .headers(h -> h.set("X-Test", "v").set("Content-Type", "text/plain"))
                .request(method).uri(uri).responseContent().aggregate().asString().block();
    }

    // a request whose path() throws and whose remote address is unknown
    static RequestReact fake(String id, String uri) {
        // The handler answers null for every method except requestId and uri, and throws from
        // path, so the tests reach the wrapper's fallback to the raw uri.
        return new RequestReact((HttpServerRequest) Proxy.newProxyInstance(HttpServerRequest.class.getClassLoader(),
                new Class<?>[] {HttpServerRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "requestId": return id;
                        case "uri": return uri;
                        case "path": throw new IllegalStateException();
                        default: return null;
                    }
                }));
    }

    @Test
    public void queryParameters() {
        String body = call(HttpMethod.GET, "/p?a=1&b=2&a=3&flag");
        assertTrue(body, body.contains("query: a=1&b=2&a=3&flag\n"));
        // Parameter a is sent twice; the later value 3 is expected to win.
        assertTrue(body, body.contains("param a: 3\n"));
        assertTrue(body, body.contains("param b: 2\n"));
    }

    @Test
    public void headers() {
        String body = call(HttpMethod.GET, "/");
        assertTrue(body, body.contains("header X-Test: v\n"));
        assertTrue(body, body.contains("content type: text/plain\n"));
    }

    @Test
    public void pathMethodAndRemoteAddress() {
        String body = call(HttpMethod.DELETE, "/a/b/?x=1");
        // The trailing slash and the query are expected to be cut, leaving URI and URL both /a/b.
        assertTrue(body, body.contains("uri: /a/b\nurl: /a/b\n"));
        assertTrue(body, body.contains("method: DELETE\n"));
        assertTrue(body, body.contains("remote: 127.0.0.1\n"));
    }

    @Test
    public void attributeReadBack() {
        assertTrue(call(HttpMethod.GET, "/x").contains("attribute uri: /x\n"));
    }

    @Test
    public void queryWithoutPairsStoresNothing() {
        assertNull(fake("q1", "/p").getQueryString());
        assertFalse(fake("q1", "/p").getParameterNames().hasMoreElements());
        // A uri that is only a query is expected to give no query string.
        assertNull(fake("q1", "?a=1").getQueryString());
        // Text after '?' with no '=' stays the query string but yields no parameter.
        RequestReact noSeparator = fake("q1", "/p?abc");
        assertEquals("abc", noSeparator.getQueryString());
        assertFalse(noSeparator.getParameterNames().hasMoreElements());
    }

    @Test
    public void pathFallsBackToRawUri() {
        // With path throwing, the path is expected to come from the raw uri: query removed,
        // leading slash added, empty becoming /.
        assertEquals("/a/b", fake("f1", "a/b?x=1").getRequestURI());
        assertEquals("/", fake("f1", "?x=1").getRequestURL().toString());
        assertEquals("0.0.0.0", fake("f1", "/").getRemoteAddr());
    }

    @Test
    public void attributesKeptPerRequestId() {
        fake("one", "/").setAttribute("k", "v");
        assertEquals("v", fake("one", "/").getAttribute("k"));
        assertNull(fake("two", "/").getAttribute("k"));
        // A null request id is expected to keep no attributes.
        fake(null, "/").setAttribute("k", "v");
        assertNull(fake(null, "/").getAttribute("k"));
    }

    @Test
    public void oldestRequestIdDroppedPastMax() {
        // old plus 500 new ids makes 501 entries; the asserts hold when at most 500 ids are kept
        // and the oldest goes first, so new0 survives and old is dropped.
        fake("old", "/").setAttribute("k", -1);
        for (int i = 0; i < 500; i++) {
            fake("new" + i, "/").setAttribute("k", i);
        }
        assertEquals(0, fake("new0", "/").getAttribute("k"));
        assertNull(fake("old", "/").getAttribute("k"));
    }
}
