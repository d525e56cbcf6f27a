package org.jalrenor.access.server.service.communication.sync;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.server.config.mapping.federation.ConfigFederationOutboundImpl;
import org.jalrenor.access.server.db.dao.AccessConfigsDao;
import org.jalrenor.access.server.db.entity.DbConfig;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.ClusterNodeServer;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.rpc.HaSyncResourceService;
import org.jalrenor.access.server.rpc.InternalSyncAuthInterceptor;
import org.jalrenor.access.server.rpc.NodeGrpcServer;
import org.jalrenor.access.server.security.authentication.CliLoginDistributedCache;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.communication.sync.adapter.GrpcSyncCommunicationHandler;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.AccessNodesStorage;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.access.server.service.db.TopologyStorageService;
import org.jalrenor.access.server.service.projects.ProjectUserService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.service.worker.WorkerStopException;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.comm.ClusterNode;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.app.server.service.communication.sync.SyncChange;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.jalrenor.security.ssl.SignedCertificateBuilder;
import org.jalrenor.stubs.router.RouterStandIn;
import org.jalrenor.stubs.worker.WorkerServiceStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two nodes of the program on one database: node B reaches node A over gRPC through a router stand-in that
 * forwards by node id, and registers with that router at start. Node B also runs workers (a worker service
 * stand-in behind its router port).
 */
class ClusterSyncTest {

    /**
     * Forwards node B's calls to a node by its id; the registry calls it records are read in
     * stopNodes and in the registration test.
     */
    private static RouterStandIn router;
    /**
     * Answers node B's worker calls; the worker test sets the JSON it returns before each token
     * request.
     */
    private static WorkerServiceStandIn worker;
    private static ConfigurableApplicationContext nodeA;
    private static ConfigurableApplicationContext nodeB;
    private static Path homeB;
    /**
     * Set once in startNodes and only read in stopNodes.
     */
    private static DbConfig joinKeyRow;
    /**
     * serveOverTls binds this same port, so a server started there plays a single-tenant node's
     * router.
     */
    private static int routerExternalPort;

    @BeforeAll
    static void startNodes() throws Exception {
        // Node A is the shared test server context; stopNodes does not close it.
        nodeA = AccessTestServer.context();
        router = new RouterStandIn();
        worker = new WorkerServiceStandIn("BEFORE_CREATE_TOKEN");
        AccessNodeIdProvider idsA = nodeA.getBean(AccessNodeIdProvider.class);
        int grpcPortA = nodeA.getBean(NodeGrpcServer.class).getPort();
        router.addNode(idsA.getId(), grpcPortA);
        // Home directory of node B, removed recursively in stopNodes after node B has closed.
        homeB = Files.createTempDirectory("node-b");
        // node B's start stores the join key again, encrypted anew; node A's row is put back when B has stopped
        joinKeyRow = nodeA.getBean(AccessConfigsDao.class).findConfigByConfigName("shared.security.joinKey").orElseThrow();
        // where node B reaches the routers of single-tenant cluster nodes
        routerExternalPort = AccessTestServer.freePort();
        nodeB = ClusterNode.start(nodeA, homeB, Map.of(
                "shared.node.id", "node-b", "shared.node.ip", "127.0.0.1",
                "router.enabled", "true", "shared.router.url", router.getUrl(),
                "router.entrypoints.externalPort", String.valueOf(routerExternalPort),
                // node B runs workers; the worker service is reached on the router's internal port
                "access.worker.enabled", "true", "router.entrypoints.internalPort", String.valueOf(worker.getPort())));
        // what the router reports of node A: its gRPC endpoint, healthy
        long now = ClockUtils.epochMillis();
        nodeB.getBean(TopologyStorageService.class).insertServiceNode(ServiceNodeImpl.builder()
                .serviceId(idsA.getAccessServerId()).nodeId(idsA.getId()).routerId(idsA.getId()).ip("127.0.0.1")
                .state("HEALTHY").created(now).lastUpdated(now)
                .endpoints(List.of(EndpointImpl.builder().port(grpcPortA).secure(false).paths(List.of("/")).build())).build());
    }

    @AfterAll
    static void stopNodes() throws Exception {
        AccessNodeIdProvider idsA = nodeA.getBean(AccessNodeIdProvider.class);
        // Removes the topology row that node B inserted, through node A's storage, which reaches
        // the same database.
        nodeA.getBean(TopologyStorageService.class).deleteServiceNode(ServiceNodeImpl.builder()
                .serviceId(idsA.getAccessServerId()).nodeId(idsA.getId()).build());
        // Each null guard skips clean-up for what startNodes never created if it failed part way.
        if (nodeB != null) {
            nodeB.close();
            nodeA.getBean(AccessConfigsDao.class).updateConfig(joinKeyRow);
        }
        if (router != null) {
            router.close();
        }
        if (worker != null) {
            worker.close();
        }
        if (homeB != null) {
            FileSystemUtils.deleteRecursively(homeB.toFile());
        }
        // Runs after every clean-up step, so a failing assertion here leaves nothing behind; by
        // now node B's close has recorded its unregister call.
        if (nodeB != null) {
            // node B unregistered from the router when it stopped
            Serviceregistry.RegisterServiceRequest registration = (Serviceregistry.RegisterServiceRequest) router.getRegistryCalls().getFirst();
            // The unregister must carry the service id node B registered with and its node id, and
            // it must be the last registry call recorded.
            assertEquals(Serviceregistry.UnregisterServiceRequest.newBuilder().setServiceId(registration.getServiceId())
                    .setNodeId("node-b").build(), router.getRegistryCalls().getLast());
        }
    }

    @Test
    void nodeRegistersItsEndpointsWithTheRouterAtStart() {
        // The service id in the form node B registers it, its formatted name.
        String serviceId = nodeB.getBean(AccessNodeIdProvider.class).getAccessServerId().getFormattedName();
        // the node record is stored once the router has taken the registration and answered ready
        AccessTestServer.await(() -> nodeB.getBean(AccessNodesStorage.class).find("node-b", serviceId).isPresent());
        // The first recorded registry call is the registration; later calls, such as the
        // unregister, come after it.
        Serviceregistry.RegisterServiceRequest registration = (Serviceregistry.RegisterServiceRequest) router.getRegistryCalls().getFirst();
        assertEquals(serviceId, registration.getServiceId());
        assertEquals("node-b", registration.getNodeId());
        // Node B's context is a web server context, which gives its HTTP port.
        int httpPort = ((WebServerApplicationContext) nodeB).getWebServer().getPort();
        // Endpoints come in order, gRPC then HTTP: with gRPC on 9090 and HTTP on 8080 the list is
        // ["9090 HTTP2", "8080 HTTP1"].
        assertEquals(List.of(nodeB.getBean(NodeGrpcServer.class).getPort() + " HTTP2", httpPort + " HTTP1"),
                registration.getEndpointsList().stream().map(endpoint -> endpoint.getPort() + " " + endpoint.getProtocol()).toList());
        // Endpoint 1 is the HTTP one; its first route takes every path under access/.
        assertEquals("access/.*", registration.getEndpoints(1).getRoutes(0).getPathPattern());
        // The router's health check probes node B's readiness path on the HTTP port.
        assertEquals(httpPort + " /access/api/v1/system/readiness", registration.getHealthCheck().getPort() + " " + registration.getHealthCheck().getPath());
    }

    @Test
    void configurationChangedOnOneNodeIsReloadedOnTheOther() {
        // The update runs on node B only; the lambda casts to the implementation to set the value
        // and returns the same object as the new configuration.
        nodeB.getBean(AccessInternalConfigurationService.class).atomicUpdateConfiguration(configuration -> {
            ((ConfigFederationOutboundImpl) configuration.getFederation().getOutbound()).setBufferWaitMillis(4321);
            return configuration;
        });
        AccessInternalConfigurationService configurationA = nodeA.getBean(AccessInternalConfigurationService.class);
        // await retries the check until node A has reloaded the value set on node B.
        AccessTestServer.await(() -> configurationA.getConfiguration().getFederation().getOutbound().getBufferWaitMillis() == 4321);
    }

    /**
     * The change goes out as a project-configurations change, which a node sends only to nodes of version 4.5.0 or
     * later: both nodes run this program's version.
     */
    @Test
    void userMadeAdminOnOneNodeReachesTheOtherNodesAdminCache() {
        // The user is created on node B; node A must not list it as a platform admin before the
        // custom data is set.
        Principals.createUser(nodeB, "cs-admin");
        UsersService usersB = nodeB.getBean(UsersService.class);
        ProjectUserService projectUsersA = nodeA.getBean(ProjectUserService.class);
        try {
            assertFalse(projectUsersA.getPlatformAdmins().contains("cs-admin"));
            // This custom data entry set to true is what the test expects to make the user a
            // platform admin; it is written on node B only.
            usersB.createOrUpdateCustomDataAnonymous("cs-admin", "artifactory_admin", "true", false, false);
            AccessTestServer.await(() -> projectUsersA.getPlatformAdmins().contains("cs-admin"));
        } finally {
            // Deleting in finally removes the user from the shared database even when the await
            // times out.
            usersB.deleteAnonymous("cs-admin");
        }
    }

    @Test
    void distributedCacheAsksTheOtherNode() {
        CliLoginDistributedCache cacheA = nodeA.getBean(CliLoginDistributedCache.class);
        CliLoginDistributedCache cacheB = nodeB.getBean(CliLoginDistributedCache.class);
        // The entry is put only in node A's cache.
        cacheA.put("session-on-a", LoginUser.builder().username("cli-user").build());

        // Node B has no local entry here; the unknown key checks that a miss comes back false.
        assertTrue(cacheB.isCached("session-on-a"));
        assertFalse(cacheB.isCached("no-such-session"));
        // Removal through node B returns the value and also removes it on node A, which the next
        // line checks without waiting.
        assertEquals("cli-user", cacheB.removeValue("session-on-a").getUsername());
        assertNull(cacheA.getIfPresent("session-on-a"));
    }

    @Test
    void heartbeatKeepsBothNodesFresh() {
        ServerStorageService servers = nodeB.getBean(ServerStorageService.class);
        // Taken before waiting, so a heartbeat counts only if it was written after the test began.
        long start = ClockUtils.epochMillis();
        // Node B's server row is found by its configured id, node A's by the id its provider
        // gives.
        AccessTestServer.await(() -> servers.findServerByUniqueName("node-b").orElseThrow().getLastHeartbeat() > start
                && servers.findServerByUniqueName(nodeA.getBean(AccessNodeIdProvider.class).getId()).orElseThrow().getLastHeartbeat() > start);
    }

    @Test
    void workerStopsTokenCreationOnTheNodeThatRunsWorkers() {
        InternalTokenService tokensB = nodeB.getBean(InternalTokenService.class);
        worker.answer("{\"status\":\"CREATE_TOKEN_STOP\",\"message\":\"not today\"}");
        assertThrows(WorkerStopException.class, () -> tokensB.createInternalTokenWithoutAuthAndNotify(userToken()));
        // With CREATE_TOKEN_PROCEED, the same request yields a token.
        worker.answer("{\"status\":\"CREATE_TOKEN_PROCEED\",\"message\":\"fine\"}");
        assertNotNull(tokensB.createInternalTokenWithoutAuthAndNotify(userToken()).getAccessToken());
        // node A runs no workers (off by default)
        worker.answer("{\"status\":\"CREATE_TOKEN_STOP\",\"message\":\"not today\"}");
        assertNotNull(nodeA.getBean(InternalTokenService.class).createInternalTokenWithoutAuthAndNotify(userToken()).getAccessToken());
    }

    /**
     * A single-tenant cluster node is reached over TLS on the router's external port, where its router presents the
     * certificate the cluster's CA issued it at join (for its node IP); a certificate the CA did not issue is refused.
     */
    @Test
    void syncReachesASingleTenantNodeByTheCertificateTheClusterIssued() throws Exception {
        // The target node carries only an id, a unique name and an IP.
        ClusterNodeServer stNode = ClusterNodeServer.builder().id("st-node").uniqueName("st-node").ip("127.0.0.1").build();
        // Builds one attempt to send a user-cache invalidation for st-user to that node;
        // tryExecute returns true on delivery, and the second half of the test shows that it
        // throws RetryException on a refused handshake.
        Retryable<Boolean> sync = nodeB.getBean(GrpcSyncCommunicationHandler.class).getRetryableFunc(
                new SyncChange(AccessSyncChangeType.userCacheInvalidate, ClockUtils.epochMillis(), "st-user"), stNode);
        // One key pair serves both certificates, so they differ only in who signed them.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate issued = (X509Certificate) nodeA.getBean(CertificateService.class).createAndSignTLSCertificate(
                "127.0.0.1", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), List.of());
        // Started after the attempt is built and before tryExecute connects.
        Server stRouter = serveOverTls(keys, issued);
        try {
            assertTrue(sync.tryExecute());
        } finally {
            // Stopping it in finally frees the port for the second server, which binds the same
            // one.
            stRouter.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
        // Self-signed with the same key, subject, IP SAN and TLS use, so only the signer differs
        // from the issued certificate.
        X509Certificate notIssued = SignedCertificateBuilder.builder().iss("127.0.0.1").issPrivateKey(keys.getPrivate())
                .sub("127.0.0.1").subPublicKey(keys.getPublic()).serialNumber(BigInteger.ONE)
                .expireIn(TimeUnit.DAYS.toMillis(1)).isTLS(true).sanIpOrDnsValue("127.0.0.1").buildX509Certificate();
        stRouter = serveOverTls(keys, notIssued);
        try {
            // Node B refuses this certificate, and the attempt fails with RetryException rather
            // than returning false.
            assertThrows(RetryException.class, sync::tryExecute);
        } finally {
            stRouter.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    /** Node A's sync service behind TLS on the router's external port, as a single-tenant node's router serves it. */
    private static Server serveOverTls(KeyPair keys, X509Certificate certificate) throws Exception {
        // Binds the loopback address on the routers' external port with a server TLS context from
        // the given key and certificate. It serves node A's sync service behind
        // InternalSyncAuthInterceptor, so a call must also pass node A's authentication service.
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), routerExternalPort))
                .sslContext(GrpcSslContexts.configure(SslContextBuilder.forServer(keys.getPrivate(), certificate)).build())
                .addService(ServerInterceptors.intercept(nodeA.getBean(HaSyncResourceService.class), new InternalSyncAuthInterceptor(
                        nodeA.getBean(AuthenticationService.class), nodeA.getBean(AccessNodeIdProvider.class))))
                .build().start();
    }

    private static TokenSpec userToken() {
        // Owner and audience are both node A's service id.
        String serviceId = nodeA.getBean(AccessNodeIdProvider.class).getAccessServerId().getFormattedName();
        // A user-scoped token for worker-user, built fresh for each request.
        return TokenSpec.create().subject("worker-user").owner(serviceId).audience(serviceId).scope("applied-permissions/user").expiresIn(60L);
    }
}
