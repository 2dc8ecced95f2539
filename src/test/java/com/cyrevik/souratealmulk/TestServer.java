package com.cyrevik.souratealmulk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Pages, feeds and files for the tests, served on loopback.
 */
final class TestServer implements AutoCloseable {

    private final HttpServer server;
    private final java.util.Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<>();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Requests to the data's remote hosts (example.org) reach this server, as through a proxy. */
    TestServer asProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** How many requests a path has had. */
    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    TestServer serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    TestServer serve(String path, String type, String body) {
        return serve(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** An endless audio file, sent a little at a time until the client goes away (at most 10 s). */
    TestServer serveSlowly(String path) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        return this;
    }

    /** A page that answers after a second, in place of what the path served before. */
    TestServer serveLate(String path, String type, String body) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // nothing served there yet
        }
        server.createContext(path, exchange -> {
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
