package com.tordenix.rum.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the collector the SDK talks to (not part of the SDK): on 127.0.0.1 it answers the
 * config request (POST /RUM/config) with the config JSON it is given, and un-gzips, prints and keeps
 * every upload (POST /rum/web/v2). Run alone: StandInCollector PORT CONFIG_FILE.
 */
public class StandInCollector {
    public final HttpServer server;
    public volatile String config;
    /** Each kept request as "query" and "body" (JSON text). */
    public final List<String[]> configRequests = new CopyOnWriteArrayList<>();
    public final List<String[]> uploads = new CopyOnWriteArrayList<>();

    public StandInCollector(int port, String config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] request = {exchange.getRequestURI().getQuery(), readBody(exchange)};
        byte[] answer = new byte[0];
        int status = 200;
        if (path.startsWith("/RUM/config")) {
            configRequests.add(request);
            answer = config.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.startsWith("/rum/web/v2")) {
            uploads.add(request);
        } else {
            status = 404;
        }
        System.out.println("collector " + path + "?" + request[0] + " " + request[1]);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                || "gzip".equals(exchange.getRequestHeaders().getFirst("Br-Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        String config = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        System.out.println("collector on port " + new StandInCollector(Integer.parseInt(args[0]), config).getPort());
    }
}
