package org.jalrenor.access.server.service.cas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sql.DataSource;

import org.jalrenor.access.server.AccessServerApplication;
import org.jalrenor.access.server.service.user.EditUserRequest;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.stubs.messagebus.JfbusStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CAS user sync on a program of its own (own home and database, CAS on): a user change becomes a SCIM bulk
 * operation in the outbox table of the program's database, which the outbox scheduler sends to the bus behind the
 * router port (a JFBus stand-in there). It shares nothing with the shared program.
 */
class CasOutboxTest {

    /**
     * Written into technicalServerName, and the test expects every bus request for the user to
     * carry it as the tenant.
     */
    private static final String TENANT = "cas-tenant";
    private static final ObjectMapper JSON = new ObjectMapper();

    private static JfbusStandIn bus;
    private static Path home;
    private static ConfigurableApplicationContext cas;

    @BeforeAll
    static void start() throws IOException {
        // Logging is bound to the first start's home for the whole JVM: let the shared program be that one, so that
        // this program's home can go when it stops.
        AccessTestServer.context();
        bus = new JfbusStandIn();
        home = Files.createTempDirectory("access-cas-home");
        Files.createDirectories(home.resolve("etc"));
        // Ports set to 0 let the system pick free ports, so this program does not clash with the
        // shared one. A one-second scheduler interval keeps the wait for the SENT status short.
        Files.writeString(home.resolve("etc/system.yaml"), """
                shared:
                  node:
                    id: cas-node
                router:
                  enabled: false
                  entrypoints:
                    internalPort: %d
                access:
                  http:
                    port: 0
                  grpc:
                    port: 0
                  system:
                    technicalServerName: %s
                  cas:
                    enabled: true
                    outbox:
                      publish:
                        enabled: true
                      schedulerIntervalSeconds: 1
                """.formatted(bus.getPort(), TENANT));
        cas = AccessServerApplication.application().run("--jfrog.access.home=" + home);
    }

    @AfterAll
    static void stop() {
        // Each field is checked for null because a failure partway through start() can leave the
        // later ones unset.
        if (cas != null) {
            cas.close();
        }
        if (bus != null) {
            bus.close();
        }
        if (home != null) {
            FileSystemUtils.deleteRecursively(home.toFile());
        }
    }

    @Test
    void aNewUserIsStoredInTheOutboxAndSentToTheBus() {
        Principals.createUser(cas, "cas-alice");

        // Index 0 is the creation operation, since rows() orders by created and then id.
        JsonNode operation = operations("cas-alice").get(0);
        assertEquals("POST", operation.get("method").asText());
        assertEquals("/Users", operation.get("path").asText());
        assertEquals("cas-alice@example.com", operation.at("/data/emails/0/value").asText());

        // The row is written first, and the scheduler sends it later. The wait ends only when the
        // user has exactly one row and its status is SENT.
        AccessTestServer.await(() -> statuses("cas-alice").equals(List.of("SENT")));
        JfbusStandIn.Received sent = bus.getReceived().stream().filter(request -> request.body().contains("\"cas-alice\"")).findFirst().orElseThrow();
        assertEquals("POST", sent.method());
        assertEquals("/jfbus/api/v1/namespaces/access/topics/mb_cas_user/events", sent.path());
        assertEquals(TENANT, sent.tenant());
        assertTrue(sent.authorization().startsWith("Bearer "));
        // The bus body is a JSON array whose first element's payload has the same two-level
        // encoding as the stored outbox message.
        assertEquals("POST", entity(read(sent.body()).get(0).get("payload")).get("method").asText());
    }

    @Test
    void onlyChangesOfCasFieldsAndDeletesArePublished() {
        Principals.createUser(cas, "cas-bob");
        Principals.loginAsAdmin(cas);
        UsersService users = cas.getBean(UsersService.class);
        EditUserRequest sshKey = new EditUserRequest();
        sshKey.setSsh("ssh-ed25519 AAAA cas-bob");
        // Changing only the SSH key must add no outbox row: the expected methods below are just
        // POST, PUT and DELETE.
        users.edit("cas-bob", sshKey);
        EditUserRequest email = new EditUserRequest();
        email.setEmail("bob@cas.example");
        // Changing the email is expected to yield the PUT, which carries the new address.
        users.edit("cas-bob", email);
        users.deleteAnonymous("cas-bob");

        List<JsonNode> operations = operations("cas-bob");
        assertEquals(List.of("POST", "PUT", "DELETE"), operations.stream().map(operation -> operation.get("method").asText()).toList());
        assertEquals("bob@cas.example", operations.get(1).at("/data/emails/0/value").asText());
        // A DELETE addresses the user by name in the path, while the create used the collection
        // path /Users.
        assertEquals("/Users/cas-bob", operations.get(2).get("path").asText());
    }

    /** The SCIM operations stored in the outbox for a user, oldest first. */
    private static List<JsonNode> operations(String username) {
        // Each stored message is parsed and its payload unwrapped to the SCIM operation it
        // carries.
        return rows(username, "message").stream().map(message -> entity(read(message).get("payload"))).toList();
    }

    private static List<String> statuses(String username) {
        return rows(username, "status");
    }

    /**
     * The column name is spliced into the SQL text, so callers pass only fixed column names.
     * Matching the quoted username, for example %"cas-bob"%, hits the exact JSON string value
     * rather than longer names that merely start with it. Ordering by created and then id keeps
     * rows written in the same instant in insert order.
     */
    private static List<String> rows(String username, String column) {
        return new JdbcTemplate(cas.getBean(DataSource.class)).queryForList("SELECT " + column + " FROM access_cas_outbox "
                + "WHERE entity_type = ? AND message LIKE ? ORDER BY created, id", String.class, "mb_cas_user", "%\"" + username + "\"%");
    }

    /** A bus message payload (an entity message) to the entity it carries. */
    private static JsonNode entity(JsonNode payload) {
        try {
            // Two decoding steps are needed. binaryValue() turns the payload's base64 text into
            // JSON bytes, whose "entity" field is itself base64 text holding the entity's JSON.
            return JSON.readTree(JSON.readTree(payload.binaryValue()).get("entity").binaryValue());
        } catch (IOException e) {
            // Wraps the checked exception so the helper can be used inside stream lambdas.
            throw new UncheckedIOException(e);
        }
    }

    private static JsonNode read(String json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
