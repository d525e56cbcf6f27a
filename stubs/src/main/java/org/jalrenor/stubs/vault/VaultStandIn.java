package org.jalrenor.stubs.vault;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.stubs.http.LoopbackHttpServer;

/**
 * Stands in for the HashiCorp Vault HTTP API on a loopback port: AppRole login, reads of KV version 1
 * ({@code GET /v1/<mount>/<path>}) and version 2 ({@code GET /v1/<mount>/data/<path>}) secrets, the
 * capabilities-self probe and token revocation. Calls without a token it issued answer 403.
 */
public class VaultStandIn extends LoopbackHttpServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String roleId;
    private final String secretId;
    private final Map<String, Map<String, String>> kv1 = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> kv2 = new ConcurrentHashMap<>();
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();

    public VaultStandIn(String roleId, String secretId) throws IOException {
        super(0);
        this.roleId = roleId;
        this.secretId = secretId;
        server.createContext("/v1/", exchange -> {
            try (exchange) {
                handle(exchange, exchange.getRequestURI().getPath().substring("/v1/".length()));
            }
        });
        server.start();
    }

    /** A KV version 1 secret at {@code <mount>/<path>}. */
    public void putKv1(String mountAndPath, Map<String, String> data) {
        kv1.put(mountAndPath, data);
    }

    /** A KV version 2 secret, read at {@code <mount>/data/<path>}. */
    public void putKv2(String mount, String path, Map<String, String> data) {
        kv2.put(mount + "/data/" + path, data);
    }

    /**
     * Any HTTP method is handled alike here, unlike Vault, where a POST or DELETE on a secret path
     * writes or deletes it.
     */
    private void handle(HttpExchange exchange, String path) throws IOException {
        if (path.equals("auth/approle/login")) {
            Map<?, ?> body = JSON.readValue(exchange.getRequestBody(), Map.class);
            if (!roleId.equals(body.get("role_id")) || !secretId.equals(body.get("secret_id"))) {
                send(exchange, 400, Map.of("errors", new String[]{"invalid role or secret ID"}));
                return;
            }
            // Tokens here never expire before revoke-self, unlike Vault, which ends a token when
            // its TTL runs out.
            String token = "s." + UUID.randomUUID();
            tokens.put(token, true);
            send(exchange, 200, Map.of("auth", Map.of("client_token", token, "accessor", "a", "lease_duration", 3600,
                    "renewable", false, "policies", new String[]{"default"})));
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("X-Vault-Token");
        if (token == null || !tokens.containsKey(token)) {
            send(exchange, 403, Map.of("errors", new String[]{"permission denied"}));
            return;
        }
        if (path.equals("auth/token/revoke-self")) {
            tokens.remove(token);
            send(exchange, 204, null);
        } else if (path.equals("sys/capabilities-self")) {
            // Always deny, whatever paths the request names, unlike Vault, which reports the
            // token's capabilities for each path.
            send(exchange, 200, Map.of("capabilities", new String[]{"deny"}));
        } else if (kv1.containsKey(path)) {
            send(exchange, 200, Map.of("data", kv1.get(path)));
        } else if (kv2.containsKey(path)) {
            // Version is always 1 here; Vault raises it on each write.
            send(exchange, 200, Map.of("data", Map.of("data", kv2.get(path), "metadata", Map.of("version", 1))));
        } else {
            send(exchange, 404, Map.of("errors", new String[0]));
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
