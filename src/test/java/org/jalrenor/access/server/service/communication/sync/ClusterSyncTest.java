package org.jalrenor.access.server.service.communication.sync;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jalrenor.access.server.config.mapping.federation.ConfigFederationOutboundImpl;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.rpc.NodeGrpcServer;
import org.jalrenor.access.server.security.authentication.CliLoginDistributedCache;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.access.server.service.db.TopologyStorageService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.comm.ClusterNode;
import org.jalrenor.access.server.testsupport.comm.RouterStandIn;
import org.jalrenor.common.ClockUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two nodes of the program on one database: node B reaches node A over gRPC through a router stand-in that
 * forwards by node id.
 */
class ClusterSyncTest {

    private static RouterStandIn router;
    private static ConfigurableApplicationContext nodeA;
    private static ConfigurableApplicationContext nodeB;

    @BeforeAll
    static void startNodes() throws Exception {
        nodeA = AccessTestServer.context();
        router = new RouterStandIn();
        AccessNodeIdProvider idsA = nodeA.getBean(AccessNodeIdProvider.class);
        int grpcPortA = nodeA.getBean(NodeGrpcServer.class).getPort();
        router.addNode(idsA.getId(), grpcPortA);
        nodeB = ClusterNode.start(nodeA, Files.createTempDirectory("node-b"), Map.of(
                "shared.node.id", "node-b", "shared.node.ip", "127.0.0.1",
                "router.enabled", "true", "shared.router.url", router.getUrl()));
        // what the router reports of node A: its gRPC endpoint, healthy
        long now = ClockUtils.epochMillis();
        nodeB.getBean(TopologyStorageService.class).insertServiceNode(ServiceNodeImpl.builder()
                .serviceId(idsA.getAccessServerId()).nodeId(idsA.getId()).routerId(idsA.getId()).ip("127.0.0.1")
                .state("HEALTHY").created(now).lastUpdated(now)
                .endpoints(List.of(EndpointImpl.builder().port(grpcPortA).secure(false).paths(List.of("/")).build())).build());
    }

    @AfterAll
    static void stopNodes() {
        if (nodeB != null) {
            nodeB.close();
        }
        if (router != null) {
            router.close();
        }
    }

    @Test
    void configurationChangedOnOneNodeIsReloadedOnTheOther() {
        nodeB.getBean(AccessInternalConfigurationService.class).atomicUpdateConfiguration(configuration -> {
            ((ConfigFederationOutboundImpl) configuration.getFederation().getOutbound()).setBufferWaitMillis(4321);
            return configuration;
        });
        AccessInternalConfigurationService configurationA = nodeA.getBean(AccessInternalConfigurationService.class);
        await(() -> configurationA.getConfiguration().getFederation().getOutbound().getBufferWaitMillis() == 4321);
    }

    @Test
    void distributedCacheAsksTheOtherNode() {
        CliLoginDistributedCache cacheA = nodeA.getBean(CliLoginDistributedCache.class);
        CliLoginDistributedCache cacheB = nodeB.getBean(CliLoginDistributedCache.class);
        cacheA.put("session-on-a", LoginUser.builder().username("cli-user").build());

        assertTrue(cacheB.isCached("session-on-a"));
        assertFalse(cacheB.isCached("no-such-session"));
        assertEquals("cli-user", cacheB.removeValue("session-on-a").getUsername());
        assertNull(cacheA.getIfPresent("session-on-a"));
    }

    @Test
    void heartbeatKeepsBothNodesFresh() {
        ServerStorageService servers = nodeB.getBean(ServerStorageService.class);
        long start = ClockUtils.epochMillis();
        await(() -> servers.findServerByUniqueName("node-b").orElseThrow().getLastHeartbeat() > start
                && servers.findServerByUniqueName(nodeA.getBean(AccessNodeIdProvider.class).getId()).orElseThrow().getLastHeartbeat() > start);
    }

    private static void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "not reached within 30 s");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
