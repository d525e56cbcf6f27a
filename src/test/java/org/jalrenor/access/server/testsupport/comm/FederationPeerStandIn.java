package org.jalrenor.access.server.testsupport.comm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for a federation peer (another server of the circle of trust): its ping endpoint and the
 * endpoint that receives change batches, which it keeps for the test to read.
 */
public class FederationPeerStandIn implements AutoCloseable {

    /** One batch as received: the query string, the Authorization header and the JSON body. */
    public record Received(String query, String authorization, String body) {
    }

    private final HttpServer http;
    private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private volatile int pings;

    public FederationPeerStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/v1/system/ping", exchange -> {
            pings++;
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.createContext("/api/v1/system/federation/sync", exchange -> {
            received.add(new Received(exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int getPings() {
        return pings;
    }

    /** The next batch received within the time given, or null. */
    public Received next(long seconds) throws InterruptedException {
        return received.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
