// Stand-in for the licence service, which can't be had here. It refuses every request, so the
// program's handling of a refusing licence service can be tried.
package com.teldatix.pm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;

/** Answers every request, whatever its method and path, with HTTP 403 and a JSON error. */
public final class LicenseServer {

    private final HttpServer server;

    private LicenseServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on the loopback address; port 0 picks any free port. */
    public static LicenseServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", LicenseServer::refuse);
        http.start();
        return new LicenseServer(http);
    }

    /** The base address, without a trailing "/", e.g. {@code http://localhost:8091}. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        LicenseServer license = start(port);
        System.out.println("Licence service stand-in listening on " + license.url());
    }

    @SuppressWarnings("unchecked")
    private static void refuse(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            JSONObject answer = new JSONObject();
            answer.put("code", "service_refused");
            answer.put("message", "The license service refused this request.");
            byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            exchange.sendResponseHeaders(403, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
