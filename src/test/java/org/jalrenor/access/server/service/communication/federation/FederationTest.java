package org.jalrenor.access.server.service.communication.federation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.config.mapping.federation.ConfigFederationOutboundImpl;
import org.jalrenor.access.server.exception.GroupNotFoundException;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserGroupImpl;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.communication.federation.applier.ChangesIterator;
import org.jalrenor.access.server.service.communication.federation.applier.EnvironmentFederationProvider;
import org.jalrenor.access.server.service.communication.federation.applier.ProjectGroupFederationProvider;
import org.jalrenor.access.server.service.communication.federation.applier.ProjectUserFederationProvider;
import org.jalrenor.access.server.service.communication.federation.applier.RoleFederationProvider;
import org.jalrenor.access.server.service.communication.federation.filter.ExcludeEntitiesFilter;
import org.jalrenor.access.server.service.communication.federation.filter.ExcludeGroupsByPatternServerFilter;
import org.jalrenor.access.server.service.communication.federation.filter.ExcludeUsersNotInGroupServerFilter;
import org.jalrenor.access.server.service.communication.federation.filter.FederationFilter;
import org.jalrenor.access.server.service.communication.federation.filter.ServerFederationFilter;
import org.jalrenor.access.server.service.communication.sync.KeepAliveFedServerService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.EnvironmentsStorage;
import org.jalrenor.access.server.service.db.FederationEventStorageService;
import org.jalrenor.access.server.service.db.ProjectGroupsStorageService;
import org.jalrenor.access.server.service.db.ProjectUsersStorageService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.license.LegacyLicenseServiceImpl;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.access.server.service.security.OutdatedSecurityChangeRemoval;
import org.jalrenor.access.server.service.server.FederationGroupFilters;
import org.jalrenor.access.server.service.server.FederationServer;
import org.jalrenor.access.server.service.server.FederationServersService;
import org.jalrenor.access.server.service.server.FederationServersServiceImpl;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.stubs.federation.FederationPeerStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Federation on the running program, with a stand-in peer receiving what it sends.
 */
class FederationTest {

    private static final String PEER = "fed-peer";
    private static FederationPeerStandIn peer;
    /**
     * The original value of the licence field, put back after every test.
     */
    private static Object licenceMemo;
    /**
     * Changes read by change() build up here across calls, so a later lookup can match a change
     * that arrived while an earlier one was waiting.
     */
    private static final List<JsonNode> seen = new ArrayList<>();

    @BeforeAll
    static void configurePeer() throws Exception {
        peer = new FederationPeerStandIn();
        bean(AccessInternalConfigurationService.class).atomicUpdateConfiguration(configuration -> {
            ConfigFederationOutboundImpl outbound = (ConfigFederationOutboundImpl) configuration.getFederation().getOutbound();
            // A 300 ms buffer wait, a 100 ms grace period and a 300 ms delay after errors keep the
            // waits in the tests to a few seconds.
            outbound.setBufferWaitMillis(300);
            outbound.setInitialServerGracePeriodMillis(100);
            outbound.setDelayOnErrorMillis(300);
            return configuration;
        });
        bean(FederationServersService.class).createServer(FederationServer.builder().name(PEER).url(peer.getUrl()).active(true)
                .entityTypesToSync(ImmutableSet.of(FederationEntityType.groups, FederationEntityType.users)).build());
        // Read through the unwrapped target object, so the real field is saved rather than a
        // proxy's.
        licenceMemo = ReflectionTestUtils.getField(licenceService(), "isEnterprisePlus");
    }

    @AfterAll
    static void removePeer() {
        bean(FederationServiceImpl.class).deleteServer(PEER);
        peer.close();
    }

    @AfterEach
    void unlicense() {
        ReflectionTestUtils.setField(licenceService(), "isEnterprisePlus", licenceMemo);
        bean(AuthenticationService.class).logout();
    }

    @Test
    void changesGoToTheActivePeerOnlyWhenLicensed() throws Exception {
        createGroup("fed-unlicensed");
        // Waits 3 seconds and expects no batch naming the group made without a licence.
        assertNull(receivedWith("fed-unlicensed", 3));

        license();
        createGroup("fed-out");
        FederationPeerStandIn.Received batch = receivedWith("fed-out", 20);
        assertNotNull(batch);
        assertTrue(batch.authorization().startsWith("Bearer "));
        // The change made before licensing was not held back and sent along with the later one.
        assertFalse(batch.body().contains("fed-unlicensed"));
    }

    @Test
    void aServerAddedAfterAChangeThatAPeerDroppedGetsTheNextChanges() throws Exception {
        license();
        FederationServersServiceImpl servers = bean(FederationServersServiceImpl.class);
        FederationServer server = servers.findServer(PEER).orElseThrow();
        // the peer's group patterns drop the change
        servers.updateServer(FederationServer.builder().name(PEER).url(peer.getUrl()).active(true)
                .entityTypesToSync(ImmutableSet.of(FederationEntityType.groups)).groupFilter(FederationGroupFilters.builder()
                .includePatterns(List.of(".*")).excludePatterns(List.of("tmp-.*")).build()).build());
        // The peer now takes groups only and excludes names starting with tmp-.
        try {
            createGroup("tmp-fed-dropped");
            // A fixed pause lets the buffer flush while the dropping filter is still in place.
            TimeUnit.SECONDS.sleep(3);
        } finally {
            // Puts back the original definition whatever happened.
            servers.updateServer(server);
        }
        try (FederationPeerStandIn latePeer = new FederationPeerStandIn()) {
            // A second server added after the dropped change must still receive the changes that
            // follow.
            bean(FederationServiceImpl.class).createServer(FederationServer.builder().name("fed-late-peer").url(latePeer.getUrl())
                    .active(true).entityTypesToSync(ImmutableSet.of(FederationEntityType.groups)).build());
            try {
                // Waits until the new server's full sync has finished before making the next
                // change.
                await(() -> !bean(FederationServiceImpl.class).isFullSyncRunning("fed-late-peer"));
                createGroup("fed-after-drop");
                assertNotNull(receivedWith(latePeer, "fed-after-drop", 20));
            } finally {
                bean(FederationServiceImpl.class).deleteServer("fed-late-peer");
            }
        }
    }

    @Test
    void inboundBatchIsAppliedDependenciesFirst() throws Exception {
        license();
        createGroup("fed-in-group");
        bean(UsersService.class).createAnonymous(UserSpec.builder().username("fed-in-user").email("fed-in-user@example.com")
                .password("Password-1234").groups(Set.of("fed-in-group")).build());
        // Captures the outbound changes for the group and the user exactly as sent to the peer, so
        // they can be replayed as an inbound batch.
        JsonNode groupChange = change("groups", "fed-in-group");
        JsonNode userChange = change("users", "fed-in-user");
        // Deletes both locally, so only the inbound batch can bring them back.
        bean(UsersService.class).deleteAnonymous("fed-in-user");
        bean(GroupsService.class).deleteAnonymous("fed-in-group");

        ObjectNode batch = new ObjectMapper().createObjectNode().put("accessVersion", "7.0.0");
        // The user is placed before the group it belongs to, so the applier has to put the group
        // first for the membership to hold.
        batch.putArray("changes").add(userChange).add(groupChange);
        // Inbound changes are applied under a token principal with the internal-federation scope.
        loginAsPeer();
        bean(FederationServiceImpl.class).applyChangeOnServer(batch.toString(), false);

        // Polls until the recreated user appears in the recreated group. The wrapper treats a
        // missing group as not yet done.
        await(() -> bean(UsersService.class).findUsersByGroupNameAnonymous("fed-in-group").stream()
                .map(User::getUsername).anyMatch("fed-in-user"::equals));
    }

    @Test
    void unlicensedServerRefusesInboundChanges() throws Exception {
        loginAsPeer();
        String batch = "{\"accessVersion\":\"7.0.0\",\"changes\":[{\"entityType\":\"groups\",\"changeType\":\"add\","
                + "\"changeTimestamp\":" + ClockUtils.epochMillis() + ",\"data\":{\"name\":\"fed-refused\"}}]}";
        bean(FederationServiceImpl.class).applyChangeOnServer(batch, false);
        // A fixed wait, after which the group must still be missing because no licence is set.
        TimeUnit.SECONDS.sleep(2);
        assertThrows(GroupNotFoundException.class, () -> bean(GroupsService.class).findByNameAnonymous("fed-refused"));
    }

    @Test
    void fullSyncSendsTheExistingEntities() throws Exception {
        createGroup("fed-full-sync");
        // Empties the peer's queue so a batch matched after fullSync comes from the full sync.
        drain();
        license();
        assertTrue(bean(FederationServiceImpl.class).fullSync(PEER));
        assertNotNull(receivedWith("fed-full-sync", 20));
        // An unknown server name fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> bean(FederationServiceImpl.class).fullSync("no-such-server"));
    }

    @Test
    void fullSyncPagesThroughTheEntitiesOfEveryProject() {
        createGroup("fed-pg-group");
        // Stored directly through storage, bypassing the users service.
        bean(UserStorageService.class).createUser(UserImpl.builder().username("fed-pg-user").realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED).build());
        List<String> projects = List.of("fedpg1", "fedpg2");
        for (String project : projects) {
            // Each project gets a role, an environment and one group and one user membership, so
            // every provider below has entities in both projects.
            bean(ProjectsStorageService.class).create(ProjectEntity.builder().projectKey(project).name(project).build());
            bean(RolesStorageService.class).create(RoleModel.builder().name("FedPgRole").type(RoleType.CUSTOM).build(), project);
            bean(EnvironmentsStorage.class).create(project, EnvironmentModel.builder().environmentKey(project + "-env").name(project.toUpperCase() + "_ENV")
                    .category(StageCategory.PROMOTE).build());
            bean(ProjectGroupsStorageService.class).set(project, List.of(ProjectMembershipModel.builder().projectKey(project)
                    .name("fed-pg-group").role("FedPgRole").build()));
            bean(ProjectUsersStorageService.class).set(project, List.of(ProjectMembershipModel.builder().projectKey(project)
                    .name("fed-pg-user").role("FedPgRole").build()));
        }
        // one entity a batch, so every project after the first is reached from a cursor
        ChangesIterator iterator = new ChangesIterator(List.of(bean(RoleFederationProvider.class),
                bean(EnvironmentFederationProvider.class), bean(ProjectGroupFederationProvider.class),
                bean(ProjectUserFederationProvider.class)), 1);
        Set<String> sent = new HashSet<>();
        // The counter stops the loop after 10,000 batches if the cursor never runs out.
        for (int batches = 0; iterator.hasNext(); batches++) {
            assertTrue(batches < 10_000, "the paging does not end");
            // Keys are entity type plus project key, for example "roles:fedpg1". The pattern
            // switch reads the project key from each data type, and any other type maps to "".
            iterator.next().forEach(change -> sent.add(change.getEntityType() + ":" + switch (change.getData()) {
                case RoleModel role -> role.getProjectKey();
                case EnvironmentModel environment -> environment.getProjectKey();
                case ProjectMembershipModel membership -> membership.getProjectKey();
                default -> "";
            }));
        }
        for (String project : projects) {
            assertTrue(sent.containsAll(List.of("roles:" + project, "environments:" + project, "projectGroups:" + project,
                    "projectUsers:" + project)), project + " missing from " + sent);
            // Memberships are removed before the project itself.
            bean(ProjectUsersStorageService.class).deleteAll(project);
            bean(ProjectGroupsStorageService.class).deleteAll(project);
            bean(ProjectsStorageService.class).deleteByKey(project);
        }
    }

    @Test
    void filtersKeepOutWhatAServerDoesNotTake() {
        FederationServersServiceImpl servers = bean(FederationServersServiceImpl.class);
        FederationServer server = servers.findServer(PEER).orElseThrow();
        // Same entity types as before, with a group filter that takes every name except those
        // starting with tmp-.
        servers.updateServer(FederationServer.builder().name(PEER).url(peer.getUrl()).active(true)
                .entityTypesToSync(server.getEntityTypesToSync()).groupFilter(FederationGroupFilters.builder()
                .includePatterns(List.of(".*")).excludePatterns(List.of("tmp-.*")).build()).build());
        try {
            ServerFederationFilter groupFilter = bean(ExcludeGroupsByPatternServerFilter.class);
            assertFalse(groupFilter.shouldFederate(groupChange("tmp-build"), PEER));
            assertTrue(groupFilter.shouldFederate(groupChange("developers"), PEER));
            // A server name that does not exist gets nothing.
            assertFalse(groupFilter.shouldFederate(groupChange("developers"), "no-such-server"));
            // a user's delete goes where one of its groups is taken, and not where none is
            ServerFederationFilter userFilter = bean(ExcludeUsersNotInGroupServerFilter.class);
            assertTrue(userFilter.shouldFederate(userDelete("developers"), PEER));
            // The deleted user's only group is excluded, so the delete is not sent.
            assertFalse(userFilter.shouldFederate(userDelete("tmp-build"), PEER));
        } finally {
            servers.updateServer(server);
        }
        // the server takes groups and users only
        FederationFilter entityFilter = bean(ExcludeEntitiesFilter.class);
        assertTrue(entityFilter.shouldFederate(groupChange("developers")));
        // A project change is kept out.
        assertFalse(entityFilter.shouldFederate(new FederationChange(FederationEntityType.projects, FederationChangeType.add,
                ProjectModel.builder().projectKey("fedproj").name("fedproj").build())));
    }

    @Test
    void anUpdateNamingTheServerInOtherLettersKeepsOneServer() {
        FederationServersServiceImpl servers = bean(FederationServersServiceImpl.class);
        FederationServer server = servers.findServer(PEER).orElseThrow();
        // Updating under the upper-case name and then restoring must leave one matching server, so
        // names are matched without regard to case.
        servers.updateServer(FederationServer.builder().name(PEER.toUpperCase()).url(server.getUrl()).active(true)
                .entityTypesToSync(server.getEntityTypesToSync()).build());
        servers.updateServer(server);
        assertEquals(1, servers.findAllServers().stream().filter(s -> PEER.equalsIgnoreCase(s.getName())).count());
    }

    @Test
    void serviceIdMappingsAreAddedAndDeleted() {
        FederationServiceImpl federation = bean(FederationServiceImpl.class);
        federation.addNewServiceIdMapping(List.of("jfrt@01fedmapping"), false);
        // The configuration's inbound mappings gain an entry whose from side is jfrt@*.
        assertTrue(mappedFrom().contains("jfrt@*"));
        assertTrue(federation.deleteServiceIdMapping("jfrt@01fedmapping"));
        assertFalse(mappedFrom().contains("jfrt@*"));
        // A second delete of the same id finds nothing and returns false.
        assertFalse(federation.deleteServiceIdMapping("jfrt@01fedmapping"));
    }

    @Test
    void keepAlivePingsThePeers() {
        int before = peer.getPings();
        bean(KeepAliveFedServerService.class).pingFederationServers();
        assertTrue(peer.getPings() > before);
        // The ping also records when the peer was last seen.
        assertTrue(bean(FederationServersService.class).findServerLastSeen(PEER).isPresent());
    }

    @Test
    void eventsOverTheStoredLimitArePurgedAndStaleServersTold() throws Exception {
        long now = ClockUtils.epochMillis();
        FederationEventStorageService events = bean(FederationEventStorageService.class);
        // Two stored events 5 ms apart, so their timestamps differ.
        for (String name : List.of("fed-purged-1", "fed-purged-2")) {
            events.insert(new FederationChange(FederationEntityType.groups, FederationChangeType.add, GroupImpl.builder().name(name).build()));
            TimeUnit.MILLISECONDS.sleep(5);
        }
        // With a limit of one stored event, at least one of the two must be purged.
        setMaxStoredEvents(1);
        try {
            assertTrue(bean(FederationServiceImpl.class).removeOutdatedEvents(new OutdatedSecurityChangeRemoval()) >= 1);
        } finally {
            // Set back to -1 in finally, whatever the purge did.
            setMaxStoredEvents(-1);
        }
        // a server last seen before the purge missed events
        assertTrue(bean(FederationServiceImpl.class).isServerMissedRemovedEvent(now - 1));
        // a server counts as stale once the stale hours (7 days by default) pass after it was last seen
        assertTrue(bean(FederationServiceImpl.class).isServerAlive(now - TimeUnit.DAYS.toMillis(6)));
        assertFalse(bean(FederationServiceImpl.class).isServerAlive(now - TimeUnit.DAYS.toMillis(8)));
    }

    private static void setMaxStoredEvents(int max) {
        // Changes the outbound limit inside an atomic configuration update, which returns the
        // edited configuration.
        bean(AccessInternalConfigurationService.class).atomicUpdateConfiguration(configuration -> {
            ((ConfigFederationOutboundImpl) configuration.getFederation().getOutbound()).setMaxStoredEvents(max);
            return configuration;
        });
    }

    private static LegacyLicenseServiceImpl licenceService() {
        // Unwraps the Spring proxy so reflection reads and writes the real object's field.
        return AopTestUtils.getTargetObject(bean(LegacyLicenseServiceImpl.class));
    }

    /** Test-only: sets the program's licence service's isEnterprisePlus field to answer true. */
    private static void license() {
        // The cast gives the lambda the Supplier<Boolean> type that the field holds.
        ReflectionTestUtils.setField(licenceService(), "isEnterprisePlus", (Supplier<Boolean>) () -> true);
    }

    private static void loginAsPeer() {
        // Issues an internal token whose subject and owner are the peer's service id, with
        // federation scope and any audience, and wraps it in a principal with no extra
        // authorities.
        TokenPrincipal principal = new TokenPrincipal(bean(InternalTokenService.class).createInternalTokenWithoutAuthAndNotify(
                TokenSpec.create().subject("jfac@01fedpeer").owner("jfac@01fedpeer").scope("internal-federation").audience("*")).getAccessToken(),
                null, null, Set.of());
        bean(AuthenticationService.class).login(principal, true);
    }

    private static FederationChange groupChange(String name) {
        return new FederationChange(FederationEntityType.groups, FederationChangeType.add, GroupImpl.builder().name(name).build());
    }

    private static FederationChange userDelete(String group) {
        // A user delete whose only membership is the named group in the internal realm.
        return new FederationChange(FederationEntityType.users, FederationChangeType.delete, UserImpl.builder().username("fed-gone")
                .groups(Set.of(new UserGroupImpl(group, Realm.INTERNAL))).build());
    }

    private static void createGroup(String name) {
        bean(GroupsService.class).createAnonymous(GroupSpec.builder().name(name).build());
    }

    private static List<String> mappedFrom() {
        // Lists the from side of each inbound service id mapping in the current configuration.
        return bean(AccessInternalConfigurationService.class).getConfiguration().getFederation().getInbound().getServiceIdMapping()
                .stream().map(mapping -> mapping.getFrom()).toList();
    }

    /** The first batch received within the time given that holds the text. */
    private static FederationPeerStandIn.Received receivedWith(String text, int seconds) throws InterruptedException {
        return receivedWith(peer, text, seconds);
    }

    private static FederationPeerStandIn.Received receivedWith(FederationPeerStandIn from, String text, int seconds)
            throws InterruptedException {
        // Each poll consumes one batch, so batches without the text are dropped for later callers.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < deadline) {
            FederationPeerStandIn.Received received = from.next(1);
            if (received != null && received.body().contains(text)) {
                return received;
            }
        }
        // Null once the deadline passes without a match.
        return null;
    }

    private static void drain() throws InterruptedException {
        // Loops until a poll finds the queue empty.
        while (peer.next(1) != null) {
            // drop what earlier tests sent
        }
    }

    /** The change of the entity as this server sent it to the peer. */
    private static JsonNode change(String entityType, String name) throws Exception {
        // Waits up to 20 seconds for the entity's change to be sent.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < deadline) {
            FederationPeerStandIn.Received received = peer.next(1);
            if (received != null) {
                // Every change in the batch is added to seen, and then all of seen is scanned
                // again.
                new ObjectMapper().readTree(received.body()).get("changes").forEach(seen::add);
            }
            for (JsonNode change : seen) {
                JsonNode data = change.get("data");
                // Groups match on name and users on username. path() yields a missing node whose
                // text is "", so a change without that field is skipped without a null check.
                if (entityType.equals(change.get("entityType").asText()) && data != null
                        && (name.equals(data.path("name").asText()) || name.equals(data.path("username").asText()))) {
                    return change;
                }
            }
        }
        // Fails the test with the entity type and name when no matching change arrives in time.
        throw new AssertionError("No " + entityType + " change of " + name + " was sent");
    }

    private static void await(BooleanSupplier condition) {
        // Polls the condition through holds(), which maps a missing group to false.
        AccessTestServer.await(() -> holds(condition));
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (GroupNotFoundException e) {
            return false;
        }
    }
}
