package com.mivorio.dev413647.app930293;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A download that the server holds halfway, for a test to act while it runs: it sends half of a
 * 20000-byte body, counts down started, waits for release, then sends the rest.
 */
final class HeldDownload implements HttpHandler {
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private final String contentType;

    /** contentType null: the answer has no Content-Type header. */
    HeldDownload(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(200, 20000);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[10000]);
            out.flush();
            started.countDown();
            release.await(10, TimeUnit.SECONDS);
            out.write(new byte[10000]);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
