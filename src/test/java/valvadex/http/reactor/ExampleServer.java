/*
 * Starts a Reactor Netty HTTP server whose handler wraps each request in a RequestReact, stores
 * its URI as attribute "uri", and writes back one plain-text line per value the wrapper reports,
 * parameters and headers included. main blocks until the server is disposed; start binds
 * synchronously and is reused by the tests with port 0.
 */
package valvadex.http.reactor;

import java.util.Enumeration;

import org.reactivestreams.Publisher;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

// Serves 127.0.0.1 (port from the first argument, default 8080) and answers each request with what
// RequestReact reads from it.
public class ExampleServer {

    public static void main(String[] args) {
        // A non-numeric argument makes parseInt throw NumberFormatException before anything is
        // bound.
        DisposableServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // Printing server.port() rather than the argument shows the real port when 0 lets the OS
        // choose one.
        System.out.println("listening on http://127.0.0.1:" + server.port() + "/");
        server.onDispose().block();
    }

    static DisposableServer start(int port) {
        return HttpServer.create().host("127.0.0.1").port(port).handle(ExampleServer::handle).bindNow();
    }

    static Publisher<Void> handle(HttpServerRequest req, HttpServerResponse res) {
        RequestReact r = new RequestReact(req);
        // Set before the report is built so the attribute line at the end reads it back.
        r.setAttribute("uri", r.getRequestURI());
        StringBuilder sb = new StringBuilder();
        sb.append("method: ").append(r.getMethod()).append('\n');
        sb.append("uri: ").append(r.getRequestURI()).append('\n');
        sb.append("url: ").append(r.getRequestURL()).append('\n');
        sb.append("query: ").append(r.getQueryString()).append('\n');
        for (Enumeration e = r.getParameterNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            sb.append("param ").append(name).append(": ").append(r.getParameter(name)).append('\n');
        }
        for (Enumeration e = r.getHeaderNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            sb.append("header ").append(name).append(": ").append(r.getHeader(name)).append('\n');
        }
        sb.append("content type: ").append(r.getContentType()).append('\n');
        sb.append("remote: ").append(r.getRemoteAddr()).append('\n');
        sb.append("attribute uri: ").append(r.getAttribute("uri")).append('\n');
        return res.sendString(Mono.just(sb.toString()));
    }
}
