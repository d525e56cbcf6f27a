/*
 * On context refresh, waits for router registration, then runs a chain of startup steps: the
 * router readiness check, the database step, JFConfig initialization and an optional federation
 * readiness probe. The chain ends by publishing ReadyForPropagationEvent. Outside multi-tenant
 * mode, the database step writes this node's server row and node row and starts the heartbeat job.
 * In multi-tenant mode, the tenant migration callback writes the node row and publishes the ready
 * event again. At bean destruction, the server row, the license and the node row are removed.
 */
package org.jalrenor.access.server.bootstrap;

import com.jalrenor.platformfederation.client.PlatformFederationClient;
import com.jalrenor.platformfederation.client.options.ReadinessOptions;

import jakarta.annotation.PreDestroy;

import java.security.PrivateKey;
import java.time.Duration;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.immutable.ConfigSync;
import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.NodeServerImpl;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.communication.sync.ReadyForPropagationEvent;
import org.jalrenor.access.server.service.communication.sync.StartHeartbeatJobEvent;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.AccessNodesStorage;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.multitenant.MigrationListener;
import org.jalrenor.access.server.service.multitenant.TenantDbMigrationListenerOrder;
import org.jalrenor.access.server.service.router.RouterHttpClient;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@DependsOn(value = "accessServerBootstrapImpl")
public class AccessServerRegistrar implements MigrationListener {
    private final AccessInternalConfigurationService configurationService;
    private final ServerStorageService serverStorageService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final AccessWithRouterRegistrar accessWithRouterRegistrar;
    private final ApplicationEventPublisher publisher;
    private final AccessNodesStorage accessNodesStorage;
    private final CertificateService certificateService;
    private final LegacyLicenseService licenseService;
    private final JFConfigService jfConfigService;
    private final RouterHttpClient routerClient;
    private final MultiTenantService multiTenantService;
    /**
     * Empty when no federation client bean is available; initFederationService then does nothing.
     */
    private final Optional<PlatformFederationClient> platformFederationClient;

    public AccessServerRegistrar(AccessInternalConfigurationService configurationService,
                                 ServerStorageService serverStorageService, CertificateService certificateService,
                                 AccessNodeIdProvider accessNodeIdProvider, AccessWithRouterRegistrar accessWithRouterRegistrar,
                                 ApplicationEventPublisher publisher, AccessNodesStorage accessNodesStorage,
                                 LegacyLicenseService licenseService, RouterHttpClient routerClient,
                                 JFConfigService jfConfigService, MultiTenantService multiTenantService, Optional<PlatformFederationClient> platformFederationClient) {
        this.configurationService = configurationService;
        this.serverStorageService = serverStorageService;
        this.certificateService = certificateService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.accessWithRouterRegistrar = accessWithRouterRegistrar;
        this.publisher = publisher;
        this.accessNodesStorage = accessNodesStorage;
        this.licenseService = licenseService;
        this.routerClient = routerClient;
        this.multiTenantService = multiTenantService;
        this.jfConfigService = jfConfigService;
        this.platformFederationClient = platformFederationClient;
    }

    /**
     * Runs the startup steps in order, each one only after the previous step completed normally. It runs once the
     * context is refreshed, when the event listeners that wait for the ready-for-propagation event are registered.
     * If registration is skipped, the future is already complete, so the steps run on this thread
     * before run returns. Otherwise they run when registration finishes, and run does not wait for
     * them.
     */
    @EventListener(ContextRefreshedEvent.class)
    private void run() {
        log.info("[ACCESS BOOTSTRAP] Starting JFrog Access registrar...");
        // Once a step throws, each later thenRun is skipped. exceptionally logs the failure and
        // rethrows, so the chain stays failed and the finished message is logged only when
        // registration and every step succeeded.
        accessWithRouterRegistrar.registerIfNeeded()
                .thenRun(this::checkRouterReadiness)
                .thenRun(this::updateDatabase)
                .thenRun(this::initJFConfigService)
                .thenRun(this::initFederationService)
                .thenRun(this::publishReadyForPropagation)
                .exceptionally(e -> {
                    log.error("Could not register access", e);
                    throw new IllegalStateException("Could not register access", e);
                })
                .thenRun(() -> log.info("[ACCESS BOOTSTRAP] JFrog Access registrar finished."));
    }

    /**
     * Probes federation readiness using limits from the cluster sync configuration. A not-ready
     * answer or any exception only logs a warning, so this step never fails the chain and the
     * ready event is still published.
     */
    private void initFederationService() {
        platformFederationClient.ifPresent(
                client -> {
                    log.info("[ACCESS BOOTSTRAP] Initializing Platform Federation Client");
                    try {
                        ConfigSync sync = configurationService.getConfiguration().getCluster().getSync();
                        // The timeout is the maximum backoff delay times the retry count, with the
                        // cast to long done before multiplying; for example, 2000 ms and 5 retries
                        // give a 10000 ms timeout.
                        boolean ready = client.isReady(
                                ReadinessOptions.builder().retryBackoff(sync.getExponentialBackoffMultiplier()).maxRetryAttempts(sync.getStartupSanityRetry())
                                        .timeout(Duration.ofMillis((long) sync.getBackoffMaxDelayMillis() * sync.getStartupSanityRetry())).build()
                        );
                        if (!ready) {
                            log.warn("[ACCESS BOOTSTRAP] Platform Federation Client is not ready");
                        }
                    } catch (Exception e) {
                        log.warn("[ACCESS BOOTSTRAP] Failed to initialize Platform Federation Client", e);
                    }
                }
        );
    }

    /**
     * Runs after the database step, so outside multi-tenant mode JFConfig starts only once this
     * node's rows are written.
     */
    private void initJFConfigService() {
        jfConfigService.init();
    }

    /**
     * Called after tenant database migration. In multi-tenant mode updateDatabase writes nothing,
     * so this writes the node row and announces readiness. The run chain also publishes the event,
     * so listeners can receive it from both places.
     */
    @Override
    public void onTenantDBMigrationCompleted() {
        saveDatabaseNode();
        publishReadyForPropagation();
    }

    /**
     * The event carries the current epoch milliseconds at publication time.
     */
    private void publishReadyForPropagation() {
        log.debug("Publishing ReadyForPropagationEvent");
        publisher.publishEvent(new ReadyForPropagationEvent(ClockUtils.epochMillis()));
    }

    /**
     * Fixed constant that places this listener among the tenant migration listeners.
     */
    @Override
    public TenantDbMigrationListenerOrder getMigrationListenerOrder() {
        return TenantDbMigrationListenerOrder.ACCESS_SERVER_REGISTRAR;
    }

    /**
     * In multi-tenant mode this class writes no server row and starts no heartbeat job here.
     * Otherwise the server row is saved before the node row.
     */
    private void updateDatabase() {
        if (multiTenantService.isEnabled()) {
            return;
        }
        updateDatabaseServer();
        saveDatabaseNode();
    }

    /**
     * Upserts a node record keyed by this node's id and its formatted server id, with the running
     * version and revision. created is set to the current time on every call.
     */
    private void saveDatabaseNode() {
        final String nodeId = accessNodeIdProvider.getId();
        final String serviceId = accessNodeIdProvider.getAccessServerId().getFormattedName();
        DbNode dbNode = DbNode.builder()
                .id(nodeId)
                .serviceId(serviceId)
                .version(AccessVersion.current().getName())
                .revision(AccessVersion.current().getRevision())
                .created(ClockUtils.epochMillis())
                .build();
        accessNodesStorage.upsert(dbNode);
    }

    /**
     * Skipped with a warning when the router is disabled. Otherwise, if routerReadinessWithRetries
     * throws, the chain stops before the database step.
     */
    private void checkRouterReadiness() {
        if (!configurationService.getSystemConfiguration().isRouterEnabled()) {
            log.warn("Router is disabled, skipping router readiness check");
            return;
        }
        log.debug("Checking router's readiness");
        routerClient.routerReadinessWithRetries(configurationService.getSystemConfiguration().getRouterUrl());
    }

    /**
     * Reuses the stored server with this node's unique name, or starts a new builder with that
     * name. It then overwrites the version, both key fingerprints and two timestamps that are read
     * separately from the clock. The heartbeat job event is published only after the save returns.
     */
    private void updateDatabaseServer() {
        PrivateKey privateKey = certificateService.getTokenIssuerPrivateKey();
        PrivateKey caPrivateKey = certificateService.getCAPrivateKey();
        String serverName = accessNodeIdProvider.getId();
        NodeServerImpl updatedServer = serverStorageService.findServerByUniqueName(serverName)
                .map(NodeServerImpl::buildFrom)
                .orElseGet(() -> NodeServerImpl.builder().uniqueName(serverName))
                .version(AccessVersion.current().getName())
                .privateKeyFingerprint(privateKey)
                .caPrivateKeyFingerprint(caPrivateKey)
                .privateKeyLastModified(ClockUtils.epochMillis())
                .lastHeartbeat(ClockUtils.epochMillis())
                .build();

        log.info("[ACCESS BOOTSTRAP] Updating server '{}' private key finger print to: {} "
                        + "ca private key finger print to: {}",
                updatedServer.getUniqueName(), updatedServer.getPrivateKeyFingerprint(), updatedServer.getCaPrivateKeyFingerprint());

        serverStorageService.saveServer(updatedServer);

        publisher.publishEvent(new StartHeartbeatJobEvent(this));
    }

    /**
     * Deletes the server row by node id and prints a line only when the delete reports a removal.
     * License removal errors are caught and printed, so the node row, keyed by the same ids
     * saveDatabaseNode used, is still deleted afterward.
     */
    @PreDestroy
    private void cleanup() {
        String serverName = accessNodeIdProvider.getId();
        if (serverStorageService.deleteServer(serverName)) {
            System.out.println("Server Shutting down, removed server from HA: " + serverName);
        }
        try {
            licenseService.removeLicense();
        } catch (Exception e) {
            System.err.println("Failed to remove license during cleanup: " + e.getMessage());
        }
        accessNodesStorage.delete(serverName, accessNodeIdProvider.getAccessServerId().getFormattedName());
    }
}
