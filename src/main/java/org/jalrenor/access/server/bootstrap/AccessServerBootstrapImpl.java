/*
 * Runs the server bootstrap once, right after construction, and only after the
 * accessStartupService bean exists. In single-tenant mode it performs these steps in order: checks
 * the database schema, registers this node, sets admin credentials and tokens, discards the
 * bootstrap credentials, initializes projects, and ensures the readers group and anonymous user.
 * Metrics are initialized in every mode. The ready flag is set only after all of these return, and
 * isReady reports it.
 */
package org.jalrenor.access.server.bootstrap;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.AccessServerBootstrap;
import org.jalrenor.access.server.db.service.DbCompatibilityCheck;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.NodeServer;
import org.jalrenor.access.server.model.NodeServerImpl;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.access.server.service.metrics.MetricsService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.opentracing.OpenTracerBuilder;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Responsible for starting up Access service
 */
@Service
@Slf4j
@DependsOn(value = {"accessStartupService"})
public class AccessServerBootstrapImpl implements AccessServerBootstrap {
    private final AccessInternalConfigurationService configurationService;
    private final BootstrapConfig bootstrapConfig;
    private final AccessAdminBootstrap accessAdminBootstrap;
    private final AccessProjectBootstrap accessProjectBootstrap;
    private final MetricsService metricsService;
    private final DbCompatibilityCheck dbCompatibilityCheck;
    private final AccessInitialAdminTokenBootstrap accessInitialAdminTokenBootstrap;
    private final UsersService usersService;
    private final MultiTenantService multiTenantService;
    private final ServerStorageService serverStorageService;
    private final AccessNodeIdProvider accessNodeIdProvider;

    // Stays false until initializeServer has finished every step; any exception during bootstrap
    // leaves it false.
    private boolean ready = false;

    public AccessServerBootstrapImpl(AccessInternalConfigurationService configurationService,
                                     BootstrapConfig bootstrapConfig, AccessAdminBootstrap accessAdminBootstrap,
                                     AccessProjectBootstrap accessProjectBootstrap, MetricsService metricsService,
                                     DbCompatibilityCheck dbCompatibilityCheck,
                                     AccessInitialAdminTokenBootstrap accessInitialAdminTokenBootstrap,
                                     UsersService usersService, MultiTenantService multiTenantService,
                                     ServerStorageService serverStorageService, AccessNodeIdProvider accessNodeIdProvider) {
        this.configurationService = configurationService;
        this.bootstrapConfig = bootstrapConfig;
        this.accessAdminBootstrap = accessAdminBootstrap;
        this.accessProjectBootstrap = accessProjectBootstrap;
        this.metricsService = metricsService;
        this.dbCompatibilityCheck = dbCompatibilityCheck;
        this.accessInitialAdminTokenBootstrap = accessInitialAdminTokenBootstrap;
        this.usersService = usersService;
        this.multiTenantService = multiTenantService;
        this.serverStorageService = serverStorageService;
        this.accessNodeIdProvider = accessNodeIdProvider;

        // Initialize the tracer early, during construction
        OpenTracerBuilder.getQuietJaegerTracer("CertificateLoader");
    }

    @PostConstruct
    public void initializeServer() {
        log.info("[ACCESS BOOTSTRAP] Starting JFrog Access bootstrap...");

        // Skip server, admin and project initialization when multi-tenant is enabled
        if (!multiTenantService.isEnabled()) {
            // Check Database schema version compatibility
            dbCompatibilityCheck.check();
            // Initialize server
            createServer();
            // Create or update the default admin credentials
            boolean skipDefaultAdminCreation = configurationService.getSystemConfiguration().getSkipDefaultAdminCreation();
            // The skip flag is read from the system configuration on every call rather than being
            // stored.
            accessAdminBootstrap.createOrUpdateAdminCredentials(skipDefaultAdminCreation);
            // Create specific tokens that were requested in bootstrap environment variables
            accessAdminBootstrap.createRequestedServiceAdminTokens(bootstrapConfig);
            // Runs after the service admin tokens are created and before the bootstrap config is
            // discarded.
            accessInitialAdminTokenBootstrap.generateAdminTokenIfNeeded();
            // Discard bootstrap credentials from memory.
            bootstrapConfig.discard();
            // Runs after the discard, so project bootstrap and the later steps cannot use the
            // bootstrap credentials.
            accessProjectBootstrap.init();
            // Make sure readers group, anonymous user and its permissions exists
            usersService.initReadersGroupAnonymousUserAndDefaultPermissions();
        }

        // Runs in both single-tenant and multi-tenant mode.
        metricsService.init();
        ready = true;
        log.info("[ACCESS BOOTSTRAP] JFrog Access bootstrap finished.");
    }

    /**
     * Create server entry for this node if it doesn't exist.
     */
    private void createServer() {
        // The node id is the server's unique name. If an entry with that name already exists it is
        // left exactly as stored, including its version.
        String serverName = accessNodeIdProvider.getId();
        Optional<NodeServer> server = serverStorageService.findServerByUniqueName(serverName);
        if (server.isPresent()) {
            return;
        }

        log.info("Creating new server entry for server: {}", serverName);
        // A new entry stores the current version, the literal "n/a" for both fingerprints, the
        // current epoch milliseconds as privateKeyLastModified, and a lastHeartbeat of 0.
        NodeServer newServer = NodeServerImpl.builder()
                .uniqueName(serverName)
                .version(AccessVersion.current().getName())
                .privateKeyFingerprint("n/a")
                .caPrivateKeyFingerprint("n/a")
                .privateKeyLastModified(ClockUtils.epochMillis())
                .lastHeartbeat(0L)
                .build();

        serverStorageService.saveServer(newServer);
    }

    public int getHttpPort() {
        // Read from the system configuration on every call, so the port always reflects the
        // current configuration.
        return configurationService.getSystemConfiguration().getHttpServerPort();
    }

    @Override
    public boolean isReady() {
        return ready;
    }
}
