package org.jalrenor.stubs.repository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.jalrenor.stubs.http.LoopbackHttpServer;

/**
 * Stands in for the repository server behind the router (at {@code <router URL>/artifactory}): its usage endpoint
 * {@code POST /api/system/usage} takes each call-home report, answers 200 and hands the report to the caller; it
 * reports its custom base URL and sends the mails the program hands it, keeping their JSON for the caller.
 */
public class RepositoryServerStandIn extends LoopbackHttpServer {

    private static final String BASE_URL = "https://repo.example/artifactory";

    /** One received usage report: the bearer token it came with and its JSON body. */
    public record Report(String authorization, String body) {
    }

    public final BlockingQueue<Report> usageReports = new LinkedBlockingQueue<>();

    public final List<String> mails = new CopyOnWriteArrayList<>();

    /** On the given loopback port: the router's internal port ({@code router.entrypoints.internalPort}). */
    public RepositoryServerStandIn(int port) throws IOException {
        super(port);
        server.createContext("/artifactory/api/system/usage", exchange -> {
            try (exchange) {
                usageReports.add(new Report(exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                exchange.sendResponseHeaders(200, -1);
            }
        });
        server.createContext("/artifactory/api/system/configuration/platform/baseUrl",
                exchange -> sendJson(exchange, "{\"base_url\":\"" + BASE_URL + "\"}"));
        server.createContext("/artifactory/api/send_mail", exchange -> {
            mails.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            sendJson(exchange, "{\"code\":\"OK\"}");
        });
        server.start();
    }
}
