package com.mivorio.dev459376.app683979;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1 for the tests: each path answers a status, a content type and a body;
 * a slow path sends its first bytes, then the rest only once released.
 */
final class TestServer {

    final HttpServer server;
    final CountDownLatch release = new CountDownLatch(1);

    /** @param port The port, 0 for any free one */
    TestServer(int port) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system's default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A fixed length sends Content-Length, so exactly body.length bytes must follow.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /** Sends the first kilobyte of the body, and the rest when release is counted down */
    TestServer serveSlowly(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body must hold at least 1024 bytes, or these writes throw.
                out.write(body, 0, 1024);
                // Flushing puts the first kilobyte on the wire before the handler blocks on the
                // latch.
                out.flush();
                release.await();
                out.write(body, 1024, body.length - 1024);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return this;
    }

    void stop() {
        // Releasing first frees any blocked slow handler, so stop(0) does not wait on it.
        release.countDown();
        server.stop(0);
    }
}
