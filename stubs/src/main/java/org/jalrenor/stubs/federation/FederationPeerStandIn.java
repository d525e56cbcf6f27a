package org.jalrenor.stubs.federation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalrenor.stubs.http.LoopbackHttpServer;

/**
 * Stands in for a federation peer (another server of the circle of trust): its ping endpoint and the
 * endpoint that receives change batches, which it keeps for the test to read.
 */
public class FederationPeerStandIn extends LoopbackHttpServer {

    /** One batch as received: the query string, the Authorization header and the JSON body. */
    public record Received(String query, String authorization, String body) {
    }

    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private volatile int pings;

    public FederationPeerStandIn() throws IOException {
        super(0);
        server.createContext("/api/v1/system/ping", exchange -> {
            pings++;
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/api/v1/system/federation/sync", exchange -> {
            received.add(new Received(exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPings() {
        return pings;
    }

    /** The next batch received within the time given, or null. */
    public Received next(long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }
}
