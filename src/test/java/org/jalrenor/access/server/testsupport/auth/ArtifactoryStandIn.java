package org.jalrenor.access.server.testsupport.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalrenor.access.server.testsupport.AccessTestServer;

/**
 * Stands in for the repository server behind the router ({@link AccessTestServer#ROUTER_PORT}, path /artifactory):
 * it reports its custom base URL and sends the mails the program hands it, keeping their JSON for the test.
 */
public class ArtifactoryStandIn implements AutoCloseable {

    private static final String BASE_URL = "https://repo.example/artifactory";

    public final List<String> mails = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ArtifactoryStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), AccessTestServer.ROUTER_PORT), 0);
        server.createContext("/artifactory/api/system/configuration/platform/baseUrl",
                exchange -> send(exchange, "{\"base_url\":\"" + BASE_URL + "\"}"));
        server.createContext("/artifactory/api/send_mail", exchange -> {
            mails.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, "{\"code\":\"OK\"}");
        });
        server.start();
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        try (exchange) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
