/*
 * Drives the program's user, group, project, token and request services through the shared test
 * context. LogCapture collects what their audit loggers emit, and the tests assert on each event's
 * MDC map rather than on formatted text. One user is created for the whole class, and each test
 * logs in as admin first, so the acting principal reads "admin". Most tests open a capture around
 * only the calls under test, so set-up events stay out of the asserted lists. The last test
 * instead reads the log files that the logback appenders actually write.
 */
package org.jalrenor.access.server.audit;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.audit.security.AuditLogger;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.audit.request.RequestLogEntry;
import org.jalrenor.access.server.service.audit.request.RequestLogService;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.other.LogCapture;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The audit logs the program writes on security changes, project memberships, logins, tokens and served requests.
 */
class AuditJobTest {

    private static final ConfigurableApplicationContext context = AccessTestServer.context();

    @BeforeAll
    static void user() {
        // au-dave is created once and reused by the membership and token tests.
        Principals.createUser(context, "au-dave");
    }

    @BeforeEach
    void loginAsAdmin() {
        // Logging in before every test keeps "admin" as audit.loggedinPrincipal and
        // token.audit.username, whatever an earlier test left logged in.
        Principals.loginAsAdmin(context);
    }

    @Test
    void userChangesAreAuditedWithSecretsMasked() {
        UsersService users = context.getBean(UsersService.class);
        // Try-with-resources closes the capture, limiting the events to those logged inside the
        // block.
        try (LogCapture audit = new LogCapture(AuditLogger.class)) {
            Principals.createUser(context, "au-carol");
            users.createOrUpdateCustomDataAnonymous("au-carol", "apiToken", "t0p-s3cret", false, false);
            users.createOrUpdateCustomDataAnonymous("au-carol", "team", "blue", false, false);
            users.deleteAnonymous("au-carol");

            // Events keep their logging order, so create, two custom data writes and delete yield
            // C, U, U, D in that sequence.
            List<Map<String, String>> lines = audit.events().stream().map(ILoggingEvent::getMDCPropertyMap).toList();
            assertThat(lines).extracting(l -> l.get("audit.securityEventType")).containsExactly("C", "U", "U", "D");
            assertThat(lines).allSatisfy(l -> {
                assertThat(l).containsEntry("audit.securityEvent", "USR").containsEntry("audit.entityName", "au-carol")
                        .containsEntry("audit.loggedinPrincipal", "admin");
                // Neither the custom data secret nor the text Passw0rd may appear in any record's
                // dataChanged.
                assertThat(l.get("audit.dataChanged")).doesNotContain("t0p-s3cret", "Passw0rd");
            });
            // On creation the password field is written as "*" while the username stays readable.
            assertThat(lines.get(0).get("audit.dataChanged")).contains("\"password\":\"*\"", "\"username\":\"au-carol\"");
            // A custom data key named apiToken is masked as "*", while team (next line) is written
            // with its value blue.
            assertThat(lines.get(1).get("audit.dataChanged")).contains("\"customData.apiToken\":\"*\"");
            // The team value blue is written in clear.
            assertThat(lines.get(2).get("audit.dataChanged")).contains("\"customData.team\":\"blue\"");
        }
    }

    @Test
    void groupCustomDataIsAuditedWithSecretsMasked() {
        try (LogCapture audit = new LogCapture(AuditLogger.class)) {
            // Both custom data keys are set in one create call, which is why exactly one event is
            // expected.
            context.getBean(GroupsService.class).createAnonymous(GroupSpec.builder().name("au-team").realm(Realm.INTERNAL)
                    .customData(Map.of("apiToken", "t0p-s3cret", "floor", "3")).build());

            // Within that single record apiToken is masked and floor keeps 3.
            assertThat(audit.events()).singleElement().extracting(e -> e.getMDCPropertyMap().get("audit.dataChanged"))
                    .asString().contains("\"customData.apiToken\":\"*\"", "\"customData.floor\":\"3\"")
                    .doesNotContain("t0p-s3cret");
        }
    }

    @Test
    void projectMembershipIsAuditedAsUserUpdate() {
        ProjectService projects = context.getBean(ProjectService.class);
        // The project is created before the capture opens, so its own audit lines are not counted.
        projects.createProject(ProjectEntity.builder().projectKey("auprj").name("auprj").description("audit").build());
        try (LogCapture audit = new LogCapture(AuditLogger.class)) {
            projects.upsertProjectUsers("auprj", Map.of("au-dave", ProjectMembership.builder().role("Viewer").build()));
            projects.removeProjectUsers("auprj", Set.of("au-dave"));

            // Only events about au-dave are kept, and all of them must be USR updates. The upsert
            // and the removal together give four records in this order: added with role and name,
            // upserted, removed with role and name, then removed with the project key alone.
            assertThat(audit.events()).extracting(ILoggingEvent::getMDCPropertyMap)
                    .filteredOn(l -> "au-dave".equals(l.get("audit.entityName")))
                    .allSatisfy(l -> assertThat(l).containsEntry("audit.securityEvent", "USR")
                            .containsEntry("audit.securityEventType", "U"))
                    .extracting(l -> l.get("audit.dataChanged"))
                    .containsExactly("{\"added\":{\"projectKey\":\"auprj\",\"roles\":\"[Viewer]\",\"name\":\"au-dave\"}}",
                            "{\"upserted\":{\"projectKey\":\"auprj\",\"roles\":\"[Viewer]\"}}",
                            "{\"removed\":{\"projectKey\":\"auprj\",\"roles\":\"[Viewer]\",\"name\":\"au-dave\"}}",
                            "{\"removed\":{\"projectKey\":\"auprj\"}}");
        } finally {
            // Deleting in finally lets a later run create auprj again even if an assertion failed.
            projects.deleteProject("auprj");
        }
    }

    @Test
    void tokenCreationAndRevocationAreAudited() {
        TokenService tokens = context.getBean(TokenService.class);
        // The subject is fully qualified as server id, "users" and the username, the same form the
        // token audit record carries.
        String subject = new SubjectFQN(context.getBean(AccessNodeIdProvider.class).getAccessServerId(), "users", "au-dave")
                .getFormattedName();
        // Only TokenAuditor events are captured, and exactly two must arrive: created (with admin,
        // the subject, the id and refreshable "true" as a string), then revoked with the same
        // token id.
        try (LogCapture audit = new LogCapture(TokenAuditor.class)) {
            CreatedSignedToken token = tokens.createToken(TokenSpec.create().subject(subject)
                    .scope("applied-permissions/user").expiresIn(600L).refreshable(true), true);
            tokens.revokeTokenById(token.getToken().getId(), false);

            assertThat(audit.events()).extracting(ILoggingEvent::getMDCPropertyMap).satisfiesExactly(
                    created -> assertThat(created).containsEntry("token.audit.event", "created")
                            .containsEntry("token.audit.username", "admin").containsEntry("token.audit.subject", subject)
                            .containsEntry("token.audit.tokenId", token.getToken().getId())
                            .containsEntry("token.audit.refreshable", "true"),
                    revoked -> assertThat(revoked).containsEntry("token.audit.event", "revoked")
                            .containsEntry("token.audit.tokenId", token.getToken().getId()));
        }
    }

    @Test
    void servedRequestsAreLoggedWithDefaultsForMissingValues() {
        try (LogCapture requests = new LogCapture(RequestLogger.class)) {
            context.getBean(RequestLogService.class).logHttpRequest(RequestLogEntry.builder().method("GET")
                    .path("/access/api/v1/users").remoteAddress("10.1.2.5").status(200).responseContentLength(512L)
                    .requestContentLength(7L).duration(12L).build());
            // An entry built with no values at all still logs, taking defaults: method UNKNOWN,
            // path "/", status "0" and contentLength "-1".
            context.getBean(RequestLogService.class).logHttpRequest(RequestLogEntry.builder().build());

            // For the first entry, contentLength is the response length 512 rather than the
            // request length 7, and with no username given it reads "anonymous".
            assertThat(requests.events()).extracting(ILoggingEvent::getMDCPropertyMap).satisfiesExactly(
                    get -> assertThat(get).containsEntry("req.path", "/access/api/v1/users").containsEntry("req.status", "200")
                            .containsEntry("contentLength", "512").containsEntry("req.username", "anonymous"),
                    empty -> assertThat(empty).containsEntry("req.method", "UNKNOWN").containsEntry("req.path", "/")
                            .containsEntry("req.status", "0").containsEntry("contentLength", "-1"));
        }
    }

    /**
     * The audit and request lines carry their record in MDC keys; the program's logback.xml writes it to the files.
     */
    @Test
    void securityChangesAndRequestsAreWrittenToTheirFiles() throws Exception {
        // Unlike the captures above, this goes through the real appenders: a group creation and a
        // DELETE request that names admin.
        Principals.createGroup(context, "au-filed");
        context.getBean(RequestLogService.class).logHttpRequest(RequestLogEntry.builder().method("DELETE")
                .path("/access/api/v2/groups/au-filed").username("admin").status(204).build());

        // File lines are JSON with lower-case keys. datachanged holds JSON inside a JSON string,
        // hence the escaped quotes in the expected text.
        assertThat(Files.readAllLines(logFile(AuditLogger.class, "SECURITY_AUDIT"))).anySatisfy(line -> assertThat(line)
                .contains("\"loggedinprincipal\":\"admin\"", "\"entityname\":\"au-filed\"", "\"securityevent\":\"GRP\"",
                        "\"securityeventtype\":\"C\"", "\"datachanged\":\"{\\\"added\\\":{\\\"name\\\":\\\"au-filed\\\""));
        assertThat(Files.readAllLines(logFile(RequestLogger.class, "REQUEST"))).anySatisfy(line -> assertThat(line)
                .contains("\"user\":\"admin\"", "\"method\":\"DELETE\"", "\"path\":\"/access/api/v2/groups/au-filed\"",
                        "\"status\":\"204\""));
    }

    private static Path logFile(Class<?> logger, String appender) {
        // Resolves the file by casting the SLF4J logger to a logback Logger and the named appender
        // to a FileAppender, so these tests always read the path the configuration chose.
        return Path.of(((FileAppender<?>) ((Logger) LoggerFactory.getLogger(logger)).getAppender(appender)).getFile());
    }
}
