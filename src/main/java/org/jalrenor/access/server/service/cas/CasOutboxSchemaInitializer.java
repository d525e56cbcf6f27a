package org.jalrenor.access.server.service.cas;

import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.eventing.jfbus.outbox.processor.OutboxOperator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Lazily initializes the CAS outbox schema for a tenant on first publish. Tracked via a
 * thread-safe {@link ConcurrentHashMap} — at most one successful init per tenant per JVM.
 * A failed init leaves the tenant un-cached so the next publish retries.
 */
@Slf4j
@Component
@Conditional(CasOutboxCondition.class)
public class CasOutboxSchemaInitializer {

    private final OutboxOperator outboxOperator;
    private final MultiTenantService multiTenantService;
    private final AccessOutboxAppBridgeProvider bridgeProvider;

    /**
     * Per-tenant "already initialized" markers. Keyed by tenantId in MT mode and by
     * {@code resolveSingleTenantId()} in single-tenant mode.
     */
    private final ConcurrentHashMap<String, Boolean> initializedTenants = new ConcurrentHashMap<>();

    public CasOutboxSchemaInitializer(
            @Qualifier("casOutboxOperator") OutboxOperator outboxOperator,
            MultiTenantService multiTenantService,
            AccessOutboxAppBridgeProvider bridgeProvider) {
        this.outboxOperator = outboxOperator;
        this.multiTenantService = multiTenantService;
        this.bridgeProvider = bridgeProvider;
    }

    /**
     * Ensure the CAS outbox schema exists for the tenant. In MT mode a non-blank
     * {@code tenantId} is required; in single-tenant mode the schema is initialized
     * without a tenant id.
     */
    public void ensureInitialized(String tenantId) {
        // In MT mode the key is the tenant id itself, and a blank id is rejected before the map is
        // touched. In single-tenant mode every call shares one key, whatever tenantId was passed.
        String schemaKey = multiTenantService.isEnabled()
                ? requireTenantId(tenantId)
                : bridgeProvider.resolveSingleTenantId();
        // ConcurrentHashMap.computeIfAbsent runs the callback at most once per key at a time,
        // so schema init does not fire twice in parallel for the same tenant.
        initializedTenants.computeIfAbsent(schemaKey, key -> {
            // Only MT mode passes the tenant id to the operator.
            String initTenant = multiTenantService.isEnabled() ? tenantId : null;
            log.info("Initializing CAS outbox schema for tenantKey={}", key);
            // If initializeSchema throws, computeIfAbsent stores no entry and the exception
            // reaches the caller, so the next call tries again.
            outboxOperator.initializeSchema(initTenant);
            // Only the key's presence matters; the value is never read.
            return Boolean.TRUE;
        });
    }

    private static String requireTenantId(String tenantId) {
        // Null, empty and whitespace-only ids are rejected. From publish, the exception is caught
        // and logged there.
        if (StringUtils.isBlank(tenantId)) {
            throw new IllegalStateException("Tenant id is required to initialize CAS outbox schema in MT mode");
        }
        return tenantId;
    }
}
