package org.jalrenor.stubs.aws;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.stubs.http.LoopbackHttpServer;

/**
 * Stands in for the AWS Security Token Service on a loopback port (the program's access.aws.sts.url points at it):
 * GetCallerIdentity answers, for the session token a caller signs with, the identity of the role that session assumed.
 */
public class AwsStsStandIn extends LoopbackHttpServer {

    private final Map<String, String> arnBySessionToken = new ConcurrentHashMap<>();

    /** On the given loopback port, the one {@code access.aws.sts.url} names. */
    public AwsStsStandIn(int port) throws IOException {
        super(port);
        server.createContext("/", exchange -> {
            try (exchange) {
                String arn = arnBySessionToken.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-security-token")));
                boolean known = arn != null && String.valueOf(exchange.getRequestURI().getQuery()).contains("Action=GetCallerIdentity");
                byte[] body = (known
                        ? "{\"GetCallerIdentityResponse\":{\"GetCallerIdentityResult\":{\"Account\":\"123456789012\",\"Arn\":\""
                          + arn + "\",\"UserId\":\"AROA:session\"},\"ResponseMetadata\":{\"RequestId\":\"r1\"}}}"
                        : "{\"Error\":{\"Code\":\"InvalidClientTokenId\"}}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(known ? 200 : 403, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
    }

    /** Requests signed with this session token come from the given assumed-role ARN. */
    public void addSession(String sessionToken, String assumedRoleArn) {
        arnBySessionToken.put(sessionToken, assumedRoleArn);
    }
}
