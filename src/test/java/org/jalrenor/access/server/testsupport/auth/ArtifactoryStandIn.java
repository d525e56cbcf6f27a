package org.jalrenor.access.server.testsupport.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.LoopbackHttpServer;

/**
 * Stands in for the repository server behind the router ({@link AccessTestServer#ROUTER_PORT}, path /artifactory):
 * it reports its custom base URL and sends the mails the program hands it, keeping their JSON for the test.
 */
public class ArtifactoryStandIn extends LoopbackHttpServer {

    private static final String BASE_URL = "https://repo.example/artifactory";

    public final List<String> mails = new CopyOnWriteArrayList<>();

    public ArtifactoryStandIn() throws IOException {
        super(AccessTestServer.ROUTER_PORT);
        server.createContext("/artifactory/api/system/configuration/platform/baseUrl",
                exchange -> sendJson(exchange, "{\"base_url\":\"" + BASE_URL + "\"}"));
        server.createContext("/artifactory/api/send_mail", exchange -> {
            mails.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            sendJson(exchange, "{\"code\":\"OK\"}");
        });
        server.start();
    }
}
