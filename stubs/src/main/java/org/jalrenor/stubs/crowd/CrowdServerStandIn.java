/*
 * Answers a few Crowd user-management REST paths from in-memory maps on a loopback port: every
 * request must carry the application's basic auth, users added by addUser can authenticate or open
 * SSO sessions, and their groups can be listed.
 */
package org.jalrenor.stubs.crowd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jalrenor.stubs.http.LoopbackHttpServer;

/**
 * Stands in for a Crowd server's user-management REST API (/rest/usermanagement/1) on a loopback port: the
 * application logs in by basic auth, users authenticate directly or by SSO session, and their nested groups
 * and the active groups can be listed.
 */
public class CrowdServerStandIn extends LoopbackHttpServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PREFIX = "/rest/usermanagement/1";

    private final String applicationAuth;
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userGroups = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public CrowdServerStandIn(String applicationName, String applicationPassword) throws IOException {
        super(0);
        applicationAuth = "Basic " + Base64.getEncoder().encodeToString(
                (applicationName + ":" + applicationPassword).getBytes(StandardCharsets.UTF_8));
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public void addUser(String name, String password, String email, String... groups) {
        users.put(name, new String[]{password, email});
        userGroups.put(name, List.of(groups));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!applicationAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("INVALID_APPLICATION", "application authentication failed"));
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            JsonNode body = "POST".equals(method) ? JSON.readTree(exchange.getRequestBody()) : null;
            if (path.equals("/authentication")) {
                String name = query.get("username");
                send(exchange, 200, checked(name, body.path("value").asText()));
            } else if (path.equals("/user")) {
                String name = query.get("username");
                send(exchange, users.containsKey(name) ? 200 : 404, users.containsKey(name) ? user(name) : error("USER_NOT_FOUND", name));
            } else if (path.equals("/session") && "POST".equals(method)) {
                String name = body.path("username").asText();
                checked(name, body.path("password").asText());
                String token = UUID.randomUUID().toString();
                sessions.put(token, name);
                send(exchange, 201, Map.of("token", token));
            } else if (path.startsWith("/session/")) {
                String token = path.substring("/session/".length());
                String name = "DELETE".equals(method) ? sessions.remove(token) : sessions.get(token);
                if (name == null) {
                    send(exchange, 404, error("INVALID_SSO_TOKEN", "no session " + token));
                } else {
                    send(exchange, "DELETE".equals(method) ? 204 : 200, Map.of("token", token, "user", user(name)));
                }
            } else if (path.equals("/config/cookie")) {
                // The cookie settings are fixed here, while Crowd returns the ones configured on
                // its server.
                send(exchange, 200, Map.of("domain", "127.0.0.1", "secure", false, "name", "crowd.token_key"));
            } else if (path.equals("/user/group/nested")) {
                String name = query.get("username");
                send(exchange, users.containsKey(name) ? 200 : 404, users.containsKey(name)
                        ? groups(userGroups.get(name)) : error("USER_NOT_FOUND", name));
            } else if (path.equals("/search")) {
                // Unlike Crowd, no search restriction is applied: a group search gives every group
                // of any added user, and any other entity type gives an empty user list.
                send(exchange, 200, "group".equals(query.get("entity-type"))
                        ? groups(userGroups.values().stream().flatMap(List::stream).distinct().toList())
                        : Map.of("users", List.of()));
            } else {
                send(exchange, 404, error("NOT_FOUND", path));
            }
        } catch (AuthenticationFailed e) {
            send(exchange, 400, error("INVALID_USER_AUTHENTICATION", e.getMessage()));
        }
    }

    private Map<String, Object> checked(String name, String password) {
        String[] user = users.get(name);
        if (user == null || !user[0].equals(password)) {
            throw new AuthenticationFailed("Failed to authenticate principal, password was invalid");
        }
        return user(name);
    }

    private Map<String, Object> user(String name) {
        // Every user is reported active, whereas Crowd reports each account's actual active flag.
        return Map.of("name", name, "email", users.get(name)[1], "active", true);
    }

    private static Map<String, Object> groups(List<String> names) {
        return Map.of("groups", names.stream().map(n -> Map.of("name", n, "description", "", "active", true)).toList());
    }

    private static Map<String, Object> error(String reason, String message) {
        return Map.of("reason", reason, "message", message);
    }

    private static Map<String, String> query(String rawQuery) {
        if (rawQuery == null) {
            return Map.of();
        }
        return Arrays.stream(rawQuery.split("&")).map(p -> p.split("=", 2))
                .collect(Collectors.toMap(p -> p[0], p -> p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "",
                        (a, b) -> a));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = status == 204 ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    private static class AuthenticationFailed extends RuntimeException {
        AuthenticationFailed(String message) {
            super(message);
        }
    }
}
