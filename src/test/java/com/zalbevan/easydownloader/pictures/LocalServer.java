/*
 * Serves fixed responses from in-memory bytes keyed by path plus query, counts each request and
 * can stall one response midway so a test can act in between. Pages are added through page, file
 * and hold, and each listener (plain HTTP, the HTTPS server and the CONNECT tunnel in front of it)
 * ends in the same handle method and maps. routeSite also points the JVM-wide proxy and
 * trust-store properties at these listeners; a second routed server would overwrite them, and
 * close clears them.
 */
package com.zalbevan.easydownloader.pictures;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The pages and files a job fetches, served on 127.0.0.1 for a test. URLs that name the site's own
 * host reach it through the JVM's proxy settings (see {@link #routeSite()}).
 */
public final class LocalServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Keys are the raw path with "?query" appended, e.g. "/anna?__a=1"; the maps are concurrent
     * because handler threads read them while tests add pages.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> served = new ConcurrentHashMap<>();
    /**
     * Per path, index 0 is counted down once the first byte is out and index 1 is awaited before
     * the rest.
     */
    private final Map<String, CountDownLatch[]> held = new ConcurrentHashMap<>();

    private static final char[] PASSWORD = "password".toCharArray();
    private ServerSocket tunnel;
    private HttpServer secure;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reports the one chosen.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    private LocalServer(HttpServer server) {
        this.server = server;
        // A cached pool gives each request its own thread, so a response stalled by hold does not
        // block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Serves both http, as the JVM's http proxy, and https, with the test certificate for the
     * site's host behind a CONNECT proxy; the JVM trusts that certificate.
     */
    public static LocalServer routeSite() throws Exception {
        LocalServer plain = new LocalServer();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The same /site.p12 resource holds the server key and also serves as the client trust
        // store set below.
        try (InputStream in = LocalServer.class.getResourceAsStream("/site.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The HTTPS server uses plain's handler, so pages added to plain answer on both.
        https.createContext("/", plain::handle);
        https.start();
        plain.secure = https;
        plain.tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop runs on its own thread and ends when close() closes the tunnel socket.
        new Thread(() -> plain.acceptTunnels(https.getAddress().getPort())).start();

        // With http.proxyHost set, HttpURLConnection sends plain HTTP requests for other hosts to
        // this server, and handle still sees only the path and query of the absolute URI.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(plain.server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(plain.tunnel.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", LocalServer.class.getResource("/site.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return plain;
    }

    private void acceptTunnels(int httpsPort) {
        while (true) {
            try {
                Socket client = tunnel.accept();
                // One thread per tunnel, so a long-lived connection does not hold up new ones.
                new Thread(() -> connect(client, httpsPort)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers one CONNECT request and pipes the bytes both ways to the https server. */
    private static void connect(Socket client, int httpsPort) {
        try (Socket c = client; Socket target = new Socket("127.0.0.1", httpsPort)) {
            InputStream in = c.getInputStream();
            int last = 0;
            // Keeps the last four bytes read packed in one int and stops at the blank line that
            // ends the CONNECT request's headers; if the stream closes first, the method gives up.
            while (last != 0x0d0a0d0a) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last = (last << 8) | b;
            }
            // After this reply the client starts TLS through the socket, and the pipes carry those
            // bytes to the HTTPS server unchanged.
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> pipe(target, c));
            back.start();
            // Client-to-server runs on this thread and server-to-client on back; join keeps both
            // sockets open until both directions have ended.
            pipe(c, target);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            // Half-closing passes end of stream on to the other side without cutting the opposite
            // direction.
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the text at the path; "{base}" in it stands for this server's address. */
    public LocalServer page(String path, String text) {
        return file(path, text.replace("{base}", url("")).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the page's first byte, counts down asked, and sends the rest once release is at zero. */
    public LocalServer hold(String path, CountDownLatch asked, CountDownLatch release) {
        held.put(path, new CountDownLatch[] {asked, release});
        return this;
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
        // Each request is counted, including those answered with 404.
        served.merge(path, 1, Integer::sum);
        CountDownLatch[] hold = held.get(path);
        // A length of -1 means no body for a missing path; otherwise the full length is declared
        // up front, so the split write used for hold still matches it.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                if (hold != null) {
                    out.write(body, 0, 1);
                    out.flush();
                    hold[0].countDown();
                    // The handler thread waits here until the test counts release down, with the
                    // client holding one byte already.
                    hold[1].await();
                    out.write(body, 1, body.length - 1);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait comes out as an IOException, the only checked type
                // handle may throw.
                throw new IOException(e);
            }
        }
        exchange.close();
    }

    /** How many times the path was asked for. */
    public int served(String path) {
        return served.getOrDefault(path, 0);
    }

    @Override
    public void close() throws IOException {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
        // Only routeSite sets tunnel, so only then are the HTTPS server and the JVM-wide
        // properties torn down.
        if (tunnel != null) {
            tunnel.close();
            secure.stop(0);
            for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                    "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
                System.clearProperty(key);
            }
        }
    }
}
