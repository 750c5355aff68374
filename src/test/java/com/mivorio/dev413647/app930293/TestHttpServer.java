/*
 * Wraps the JDK's HttpServer on the loopback address; serve and handle register answers by path
 * and return the server for chaining, and reply writes one response. The server runs from
 * construction until close.
 */
package com.mivorio.dev413647.app930293;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 for the tests: fixed answers by path, or a handler of the test's own. */
public final class TestHttpServer implements Closeable {
    private final HttpServer server;

    /** Port 0 takes any free port. */
    public TestHttpServer(int port) throws IOException {
        // A backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    public TestHttpServer serve(String path, int status, String contentType, byte[] body) {
        // The same body array is sent for every request on this path.
        return handle(path, exchange -> reply(exchange, status, contentType, body));
    }

    public TestHttpServer serve(String path, int status, String contentType, String body) {
        return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestHttpServer handle(String path, HttpHandler handler) {
        // The JDK routes each request to the longest matching path prefix, so "/" answers only
        // what no more specific path takes; registering a path twice throws.
        server.createContext(path, handler);
        return this;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // Length -1 tells the JDK there is no body; 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url(String path) {
        // Reads the bound port, so a server made with port 0 reports the port it really took.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
