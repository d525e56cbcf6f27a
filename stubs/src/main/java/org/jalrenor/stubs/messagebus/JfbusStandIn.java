package org.jalrenor.stubs.messagebus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalrenor.stubs.http.LoopbackHttpServer;

/**
 * Stands in for the message bus (JFBus) behind the router's internal port: records every request sent under
 * {@code /jfbus/} and answers 200.
 */
public class JfbusStandIn extends LoopbackHttpServer {

    /** One request the bus received. */
    public record Received(String method, String path, String authorization, String tenant, String body) {
    }

    private final List<Received> received = new CopyOnWriteArrayList<>();

    public JfbusStandIn() throws IOException {
        super(0);
        server.createContext("/jfbus/", exchange -> {
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("X-JFrog-Tenant-Id"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public List<Received> getReceived() {
        return received;
    }
}
