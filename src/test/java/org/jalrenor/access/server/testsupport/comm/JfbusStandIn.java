package org.jalrenor.access.server.testsupport.comm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the message bus (JFBus) behind the router's internal port: records every request sent under
 * {@code /jfbus/} and answers 200.
 */
public class JfbusStandIn implements AutoCloseable {

    /** One request the bus received. */
    public record Received(String method, String path, String authorization, String tenant, String body) {
    }

    private final HttpServer http;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    public JfbusStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/jfbus/", exchange -> {
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("X-JFrog-Tenant-Id"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public List<Received> getReceived() {
        return received;
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
