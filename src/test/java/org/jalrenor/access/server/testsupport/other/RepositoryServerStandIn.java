package org.jalrenor.access.server.testsupport.other;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jalrenor.access.server.testsupport.LoopbackHttpServer;

/**
 * Stands in for the repository server behind the router (at {@code <router URL>/artifactory}): its usage endpoint
 * {@code POST /api/system/usage} takes each call-home report, answers 200 and hands the report to the test.
 */
public class RepositoryServerStandIn extends LoopbackHttpServer {

    /** One received usage report: the bearer token it came with and its JSON body. */
    public record Report(String authorization, String body) {
    }

    public final BlockingQueue<Report> usageReports = new LinkedBlockingQueue<>();

    /** On the given loopback port, e.g. {@code AccessTestServer.ROUTER_PORT}. */
    public RepositoryServerStandIn(int port) throws IOException {
        super(port);
        server.createContext("/artifactory/api/system/usage", exchange -> {
            try (exchange) {
                usageReports.add(new Report(exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                exchange.sendResponseHeaders(200, -1);
            }
        });
        server.start();
    }
}
