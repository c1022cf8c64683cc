package com.tordenix.rum.android.sdk.capture;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's target in the network tests on 127.0.0.1: answers "hello" (404 "nope" under /missing) and keeps the
 * request headers per path.
 */
public class TargetServer extends org.junit.rules.ExternalResource {
    public final HttpServer server;
    /**
     * Keyed by path, so a later request to the same path replaces the earlier headers; it is a
     * concurrent map because the server's handler thread writes to it.
     */
    public final Map<String, Headers> requests = new ConcurrentHashMap<>();

    public TargetServer() {
        try {
            // Port 0 picks a free port, and backlog 0 leaves the system default in place.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            requests.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            byte[] body = (missing ? "nope" : "hello").getBytes(StandardCharsets.UTF_8);
            // The length given here must match the bytes written: 4 for nope, 5 for hello.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    public String url(String host, String path) {
        // The host is used as given, so tests can reach the same port through localhost or
        // 127.0.0.1.
        return "http://" + host + ":" + server.getAddress().getPort() + path;
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    public static int closedPort() throws IOException {
        // The socket is closed when the try block ends, so nothing listens on the returned port
        // and connects to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
