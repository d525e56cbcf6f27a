/*
 * Sends structured audit entries to AppTrust through one client per tenant, cached in a concurrent
 * map keyed by the current tenant id. addActivityLog builds an Audit from the request model and
 * serializes any additional data to JSON. It then wraps the Audit in a single-entry AuditRequest
 * and sends it, and any failure after the null check is logged and swallowed. Clients are built
 * lazily on first use, pinged, and closed if they fail. All cached clients are closed when the
 * bean is destroyed.
 */
package org.jalrenor.access.server.service.apptrust;

import com.jalrenor.apptrust.client.ApptrustClient;
import com.jalrenor.apptrust.client.ApptrustClientBuilderImpl;
import com.jalrenor.apptrust.client.TokenProvider;
import com.jalrenor.apptrust.entity.audit.Audit;
import com.jalrenor.apptrust.entity.audit.AuditRequest;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.apptrust.model.ActivityLogRequestModel;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ApptrustServiceImpl implements ApptrustService {
    private final MultiTenantService multiTenantService;
    private final InternalConfigurationServicePool configurationService;
    private final TokenService tokenService;
    private final SystemService systemService;
    /**
     * Per-tenant client cache. A tenant whose client creation failed gets no entry, so creation is
     * tried again on that tenant's next log call.
     */
    private final ConcurrentHashMap<String, ApptrustClient> apptrustClientsMap;
    private final JsonUtils jsonUtils;

    public ApptrustServiceImpl(
            MultiTenantService multiTenantService,
            InternalConfigurationServicePool configurationService,
            TokenService tokenService,
            SystemService systemService) {
        this.multiTenantService = multiTenantService;
        this.configurationService = configurationService;
        this.tokenService = tokenService;
        this.systemService = systemService;
        this.apptrustClientsMap = new ConcurrentHashMap<>();
        this.jsonUtils = JsonUtils.getInstance();
    }

    @Override
    public void addActivityLog(ActivityLogRequestModel request) {

        // A null request is dropped with a warning before any client is looked up or created.
        if (request == null) {
            log.warn("ActivityLogRequest cannot be null, skipping activity log");
            return;
        }

        try {
            ApptrustClient client = getOrCreateApptrustClient();
            // Null means the client could not be built or did not answer its ping. The entry is
            // then skipped, not queued for later.
            if (client == null) {
                log.debug("ApptrustClient is not available, skipping activity log");
                return;
            }

            // Only the subject name gets a null default, an empty string; every other request
            // value is passed to the builder as given.
            Audit.Builder auditBuilder = Audit.newBuilder()
                    .setEventType(request.getEventType())
                    .setEventDescription(request.getEventDescription())
                    .setTimestamp(request.getTimestamp())
                    .setSubjectType(request.getSubjectType())
                    .setSubjectName(request.getSubjectName() != null ? request.getSubjectName() : "")
                    .setEventCategory(request.getEventCategory())
                    .setResult(request.getResult())
                    .setProjectKey(request.getProjectKey())
                    .setCreatedBy(request.getCreatedBy());

            // Handle additionalData: serialize to JSON string
            if (request.getAdditionalData() != null) {
                // Additional data travels as one JSON string. A serialization error lands in the
                // catch below and drops the whole entry.
                String additionalDataJson = jsonUtils.writeValueAsString(request.getAdditionalData());
                auditBuilder.setAdditionalData(additionalDataJson);
            }

            Audit audit = auditBuilder.build();

            // Build the request
            AuditRequest auditRequest = AuditRequest.newBuilder()
                    .addAuditLogs(audit)
                    .build();

            // Each call sends exactly one audit entry.
            client.activityLogClient().AddActivityLog(auditRequest);
            log.debug("Successfully added structured activity log: type={}", request.getEventType());
        } catch (Exception e) {
            // The catch covers client creation, serialization and send errors alike, and none of
            // them is rethrown.
            log.error("Failed to add structured activity log: type={}", request.getEventType(), e);
        }
    }

    @SneakyThrows
    private ApptrustClient getOrCreateApptrustClient() {
        String tenantId = multiTenantService.getTenantId();
        // computeIfAbsent applies createApptrustClient at most once per tenant. Concurrent callers
        // for that tenant wait while the client is built and pinged, and a null result stores no
        // mapping.
        return apptrustClientsMap.computeIfAbsent(tenantId, this::createApptrustClient);
    }

    private ApptrustClient createApptrustClient(String tenantId) {
        ApptrustClient client = null;
        try {
            log.debug("Creating ApptrustClient for tenant: {}", tenantId);

            SystemConfiguration systemConfiguration = configurationService.getSystemConfiguration();
            // A new token provider instance is made for each client.
            TokenProvider tokenProvider = new ApptrustTokenProvider(tokenService, systemService);

            // The client reaches the service through the router port from system configuration and
            // identifies itself with this access service id and node id. The multi-tenant service
            // supplies the tenant.
            client = ApptrustClientBuilderImpl.newBuilder()
                    .routerPort(systemConfiguration.getRouterPort())
                    .serviceId(systemService.getAccessServiceId().getFormattedName())
                    .nodeId(systemService.getAccessNodeId())
                    .tokenProvider(tokenProvider)
                    .tenantProvider(multiTenantService)
                    .create();

            // Check if client is available before returning it
            if (!client.ping()) {
                // A client that fails its ping is closed and returned as null, so it is never
                // cached.
                log.error("Apptrust client is not available");
                closeQuietly(client);
                return null;
            }

            log.info("Successfully created ApptrustClient for tenant: {}", tenantId);
            return client;
        } catch (Exception e) {
            log.error("Failed to create ApptrustClient for tenant: {}", tenantId, e);
            // client is still null if the builder itself threw, and closeQuietly returns at once
            // for null.
            closeQuietly(client);
            return null;
        }
    }

    private void closeQuietly(ApptrustClient client) {
        if (client == null) {
            return;
        }
        try {
            // Close errors are logged at warn level and ignored, so closing many clients in a loop
            // never stops at one failure.
            client.close();
            log.debug("Successfully closed ApptrustClient");
        } catch (Exception e) {
            log.warn("Error closing ApptrustClient", e);
        }
    }

    /**
     * Cleanup method called when the service is destroyed.
     * Closes all ApptrustClient resources managed per tenant.
     */
    @PreDestroy
    public void onDestroy() {
        log.debug("Shutting down ApptrustService, closing all ApptrustClients");

        // Each cached client is closed on its own through closeQuietly, so one failing close does
        // not prevent the rest.
        apptrustClientsMap.values().forEach(this::closeQuietly);
    }
}
