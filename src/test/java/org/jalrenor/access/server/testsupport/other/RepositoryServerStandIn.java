package org.jalrenor.access.server.testsupport.other;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the repository server behind the router (at {@code <router URL>/artifactory}): its usage endpoint
 * {@code POST /api/system/usage} takes each call-home report, answers 200 and hands the report to the test.
 */
public class RepositoryServerStandIn implements AutoCloseable {

    /** One received usage report: the bearer token it came with and its JSON body. */
    public record Report(String authorization, String body) {
    }

    public final BlockingQueue<Report> usageReports = new LinkedBlockingQueue<>();
    private final HttpServer server;

    /** On the given loopback port, e.g. {@code AccessTestServer.ROUTER_PORT}. */
    public RepositoryServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/artifactory/api/system/usage", exchange -> {
            try (exchange) {
                usageReports.add(new Report(exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                exchange.sendResponseHeaders(200, -1);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
