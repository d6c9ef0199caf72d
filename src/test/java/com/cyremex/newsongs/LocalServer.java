/*
 * Runs a JDK HttpServer on localhost:8765 that tests fill with fixed responses. The constructor
 * retries the bind every 500 ms while the port is taken, serve() chains to add paths, and stop()
 * frees the port.
 */
package com.cyremex.newsongs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * The HTTP server the sample tracks name (localhost:8765): the tests put on it what a remote host
 * would serve. A port held by another run on this machine is waited for.
 */
final class LocalServer {
    static final int PORT = 8765;
    final HttpServer server;

    LocalServer() throws IOException, InterruptedException {
        HttpServer bound = null;
        for (int attempt = 0; bound == null; attempt++) {
            try {
                bound = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException e) {
                // Attempts 0 to 600 sleep after each failure but the last: 600 sleeps of 500 ms,
                // five minutes, before the BindException is rethrown.
                if (attempt >= 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server = bound;
        server.start();
    }

    /** Answers GET path with this status, content type and body. */
    LocalServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            // A length of -1 tells HttpServer there is no body, so an empty array sends headers
            // only, as for the 404 in RingtoneTest.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    void stop() {
        server.stop(0);
    }
}
