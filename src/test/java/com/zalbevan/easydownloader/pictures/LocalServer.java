package com.zalbevan.easydownloader.pictures;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pages and files a job fetches, served on 127.0.0.1 for a test.
 */
public final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> served = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the text at the path; "{base}" in it stands for this server's address. */
    public LocalServer page(String path, String text) {
        return file(path, text.replace("{base}", url("")).getBytes(StandardCharsets.UTF_8));
    }

    public LocalServer file(String path, byte[] bytes) {
        files.put(path, bytes);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (exchange.getRequestURI().getRawQuery() != null) {
            path += "?" + exchange.getRequestURI().getRawQuery();
        }
        byte[] body = files.get(path);
        served.merge(path, 1, Integer::sum);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** How many times the path was asked for. */
    public int served(String path) {
        return served.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
