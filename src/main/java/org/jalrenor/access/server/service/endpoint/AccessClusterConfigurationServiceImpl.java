/*
 * Resolves the headless-service addresses of the multi-tenant (MT) cell cluster and of the current
 * tenant's single-tenant (ST) cluster for Kubernetes node discovery. Both return empty whenever
 * k8s sync is off. As a migration listener, after each tenant database migration it stores the
 * configured headless IP as K8sCluster JSON under the platform config key MT_CELL_CLUSTER,
 * provided multi-tenancy is also on. getMtClusterUrl reads that key back and caches the result in
 * memory, while getStClusterUrl derives a cluster-local DNS name from the tenant context's JPD URL
 * on every call.
 */
package org.jalrenor.access.server.service.endpoint;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.K8sCluster;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.multitenant.MigrationListener;
import org.jalrenor.access.server.service.multitenant.TenantDbMigrationListenerOrder;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigEntity;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

/**
 * Service for Access cluster configuration
 */
@Slf4j
@Service
public class AccessClusterConfigurationServiceImpl implements AccessClusterConfigurationService, MigrationListener {

    /**
     * Platform config key under which the MT cell cluster JSON is written by initMtCellConfig and
     * read back by getMtClusterUrl.
     */
    public static final String MT_CELL_CLUSTER = "mt.cell.cluster";
    private final PlatformConfigService platformConfigService;
    private final MultiTenantService multiTenantService;
    private final SystemConfiguration systemConfiguration;
    private final JsonUtils jsonUtils;
    /**
     * Cache for getMtClusterUrl that starts empty and is filled only by a lookup that finds a
     * value, so until then every call queries the platform config again.
     */
    private Optional<String> headlessServiceIp;

    public AccessClusterConfigurationServiceImpl(PlatformConfigService platformConfigService,
                                                 MultiTenantService multiTenantService,
                                                 SystemConfiguration systemConfiguration) {
        this.platformConfigService = platformConfigService;
        this.multiTenantService = multiTenantService;
        this.systemConfiguration = systemConfiguration;
        // JsonUtils comes from its shared instance rather than the constructor arguments.
        this.jsonUtils = JsonUtils.getInstance();
        this.headlessServiceIp = Optional.empty();
    }

    /**
     * Initialize MT cell configuration in db when k8s sync and multi-tenancy are enabled
     */
    private void initMtCellConfig() {
        // Both k8s sync and multi-tenancy must be enabled, otherwise nothing is stored and the
        // method only logs.
        if (systemConfiguration.getSyncConfig().getK8sSyncEnabled() && multiTenantService.isEnabled()) {
            String ip = systemConfiguration.getSyncConfig().getHeadlessIp();
            K8sCluster k8sCluster = K8sCluster.builder().headlessServiceIp(ip).build();
            String serializedK8sCluster = jsonUtils.writeValueAsString(k8sCluster);

            // The update function ignores the current stored value, so each run overwrites the key
            // with the IP from the sync configuration.
            platformConfigService.atomicUpdateConfigurationAnonymous(MT_CELL_CLUSTER, ignored -> serializedK8sCluster);
        } else {
            log.debug("K8s sync is disabled skipping init MT cell config");
        }
    }

    @Override
    public Optional<String> getMtClusterUrl() {
        if (!systemConfiguration.getSyncConfig().getK8sSyncEnabled()) {
            log.debug("K8s sync is disabled, unable to get MT cluster url");
            return Optional.empty();
        }
        // Lazy load: once a value is cached it is returned without rereading, so later changes to
        // the stored config are not seen by this instance.
        if (headlessServiceIp.isEmpty()) {
            headlessServiceIp = platformConfigService.getConfiguration(MT_CELL_CLUSTER)
                    .map(PlatformConfigEntity::getConfig)
                    .map(config -> jsonUtils.readValue(config, K8sCluster.class))
                    .map(K8sCluster::getHeadlessServiceIp);
        }

        return headlessServiceIp;
    }

    @Override
    public Optional<String> getStClusterUrl() {
        if (!systemConfiguration.getSyncConfig().getK8sSyncEnabled()) {
            log.debug("K8s sync is disabled, unable to get ST cluster url");
            return Optional.empty();
        }

        // Without a tenant context the result is empty; an unparseable JPD URL makes
        // buildHeadlessServiceUrl return null, which Optional.map turns into empty.
        return multiTenantService.getOptionalTenantContext()
                .map(TenantContext::getJpdUrl)
                .map(this::buildHeadlessServiceUrl);
    }

    @Nullable
    private String buildHeadlessServiceUrl(String jpdUrl) {
        try {
            String[] parts = jpdUrl.split("\\.");
            String serviceNameWithProtocol = parts[0];
            String serviceName = serviceNameWithProtocol.split("//")[1];
            String namespace = parts[1];

            return String.format("%s-headless.%s.svc.cluster.local", serviceName, namespace);
        } catch (Exception e) {
            log.error("Failed to parse ST cluster url for tenant {} from JPD url {}", multiTenantService.getTenantId(), jpdUrl, e);
            return null;
        }
    }

    @Override
    public void onTenantDBMigrationCompleted() {
        log.info("Tenant DB migration completed, updating MT cell cluster url in db for tenant {}", multiTenantService.getTenantId());
        initMtCellConfig();
    }

    @Override
    public TenantDbMigrationListenerOrder getMigrationListenerOrder() {
        // Constant that positions this listener among the tenant migration listeners.
        return TenantDbMigrationListenerOrder.ACCESS_MT_CELL_CONFIGURATION_SERVICE;
    }
}
