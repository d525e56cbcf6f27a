package org.jalrenor.access.server.service.cas;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxAppBridgeProvider;
import org.jalrenor.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jalrenor.eventing.jfbus.outbox.bridge.ResultSetExtractor;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * {@link OutboxAppBridgeProvider} for the CAS outbox.
 *
 * <ol>
 *   <li>MT mode — returns a tenant-scoped bridge that loads the requested tenant's context around every database
 *       operation; a blank tenant falls back to the meta tenant. All valid tenants are reported by
 *       {@link #getAllTenants()}.</li>
 *   <li>ST mode — returns the bare bridge; the single tenant id is the configured {@code saasTechnicalServerName}.</li>
 * </ol>
 *
 * @see AccessOutboxAppBridge
 * @see AccessOutboxAppBridge.AccessOutboxDatabaseBridge
 */
@Component
@Conditional(CasOutboxCondition.class)
@Slf4j
public class AccessOutboxAppBridgeProvider implements OutboxAppBridgeProvider {

    private final MultiTenantService multiTenantService;
    private final SystemConfiguration systemConfiguration;
    private final AccessOutboxAppBridge bridge;

    public AccessOutboxAppBridgeProvider(MultiTenantService multiTenantService,
                                    SystemConfiguration systemConfiguration,
                                    AccessOutboxAppBridge bridge) {
        this.multiTenantService = multiTenantService;
        this.systemConfiguration = systemConfiguration;
        this.bridge = bridge;
    }

    /**
     * In ST mode the tenant argument is ignored and the shared bridge is returned. In MT mode
     * every call builds a new tenant-scoped wrapper.
     */
    public OutboxAppBridge getBridge(String tenant) {
        if (!multiTenantService.isEnabled()) {
            return bridge;
        }
        // In MT mode a blank tenant falls back to the meta tenant.
        String resolvedTenant = StringUtils.isBlank(tenant) ? resolveMetaTenantId() : tenant;
        return new TenantScopedOutboxAppBridge(bridge, multiTenantService, resolvedTenant);
    }

    /**
     * This throws IllegalStateException when the meta tenant id is missing or blank. The failure
     * happens on the getBridge call, not at startup.
     */
    private String resolveMetaTenantId() {
        return multiTenantService.getMetaTenantId()
                .filter(StringUtils::isNotBlank)
                .orElseThrow(() -> new IllegalStateException(
                        "CAS outbox enabled in MT mode but meta-tenant id is not configured"));
    }

    @Override
    public List<String> getAllTenants() {
        if (!multiTenantService.isEnabled()) {
            // ST mode always reports exactly one tenant, and it throws if saasTechnicalServerName
            // is unset or blank.
            return List.of(resolveSingleTenantId());
        }
        Set<String> tenantIds = multiTenantService.getAllValidTenantIds();
        // The copy is a mutable list whose order follows the set's iteration order, so callers
        // must not rely on any sorting.
        return new ArrayList<>(tenantIds);
    }

    /**
     * Resolve the tenant ID in ST mode.
     *
     * <p>Matches the logic in {@link CasBeanConfig}: uses {@code saasTechnicalServerName} when set, otherwise throws.
     */
    String resolveSingleTenantId() {
        return systemConfiguration.getSaasTechnicalServerName()
                .filter(StringUtils::isNotBlank)
                .orElseThrow(() -> new IllegalStateException(
                        "CAS outbox enabled but saasTechnicalServerName is not configured"));
    }

    /**
     * An {@link OutboxAppBridge} bound to a single tenant. In MT mode, the calling thread enters and exits the per-tenant context on
     * every {@link OutboxDatabaseBridge} operation.
     */
    static final class TenantScopedOutboxAppBridge implements OutboxAppBridge {

        private final AccessOutboxAppBridge delegate;
        private final MultiTenantService multiTenantService;
        private final String tenantId;

        TenantScopedOutboxAppBridge(AccessOutboxAppBridge delegate,
                                    MultiTenantService multiTenantService,
                                    String tenantId) {
            this.delegate = delegate;
            this.multiTenantService = multiTenantService;
            this.tenantId = tenantId;
        }

        @Override
        public OutboxDatabaseBridge getDatabaseBridge() {
            // Tenant scoping is applied per operation around the inner bridge.
            OutboxDatabaseBridge inner = delegate.getDatabaseBridge();
            // Every call returns a fresh wrapper. Each database method is routed through
            // runWithTenant; getDatabaseType is passed straight through because it touches no
            // database.
            return new OutboxDatabaseBridge() {
                @Override
                public <T> T executeSelect(ResultSetExtractor<T> extractor, String sql, Object... params)
                        throws SQLException {
                    return runWithTenant(() -> inner.executeSelect(extractor, sql, params));
                }

                @Override
                public int executeUpdate(String sql, Object... params) throws SQLException {
                    return runWithTenant(() -> inner.executeUpdate(sql, params));
                }

                @Override
                public int executeUpdateWithTimeout(int timeoutSec, String sql, Object... params) throws SQLException {
                    return runWithTenant(() -> inner.executeUpdateWithTimeout(timeoutSec, sql, params));
                }

                @Override
                public void executeBatch(String sql, List<Object[]> batchParams) throws SQLException {
                    runWithTenant(() -> {
                        inner.executeBatch(sql, batchParams);
                        // The null is returned only to fit SqlSupplier's value-returning shape.
                        return null;
                    });
                }

                @Override
                public DatabaseType getDatabaseType() {
                    return inner.getDatabaseType();
                }
            };
        }

        /**
         * Capture the caller's current tenant context, switch to the bridge's tenant for the duration of {@code supplier}, then restore whatever was there before. Supports nested bridge calls:
         * a per-row {@code executeUpdate} inside an outer {@code executeSelect} lambda entered on the same thread replaces the outer
         * context for a moment, then restores it, so subsequent calls inside the outer lambda still resolve the correct tenant.
         */
        private <T> T runWithTenant(SqlSupplier<T> supplier) throws SQLException {
            // The caller's context is captured before this tenant is loaded, so the finally block
            // can put it back.
            Optional<TenantContext> previous = multiTenantService.getOptionalTenantContext();
            // This check runs before the try. If it throws, the context is still untouched and
            // nothing needs restoring.
            assertNoCrossTenantTransaction(previous);
            try {
                multiTenantService.loadTenantContext(tenantId);
                return supplier.get();
            } finally {
                // Restoring in finally means an SQLException or runtime failure from the supplier
                // never leaves the thread bound to this tenant.
                restoreTenantContext(previous);
            }
        }

        /**
         * Guard against the "transaction already open on a different tenant" hazard.
         * If a transaction is bound to the caller's thread, its connection would not switch tenants when
         * {@code multiTenantService.loadTenantContext} is called, so a bridge call inside that transaction
         * would write to the wrong tenant's DB. Fails fast in that case.
         */
        private void assertNoCrossTenantTransaction(Optional<TenantContext> current) {
            if (!TransactionSynchronizationManager.isActualTransactionActive()) {
                return;
            }
            // The call passes when no context is loaded or the loaded one already names this
            // tenant. It throws only when a transaction is active and the context names a
            // different tenant.
            current.map(TenantContext::getId)
                    .filter(currentId -> !Objects.equals(currentId, tenantId))
                    .ifPresent(currentId -> {
                        throw new IllegalStateException(String.format(
                                "CAS outbox bridge requested for tenant '%s' while an active transaction is bound to tenant '%s'; "
                                        + "the bound connection would not switch tenants and the write would target the wrong database.",
                                tenantId, currentId));
                    });
        }

        private void restoreTenantContext(Optional<TenantContext> previous) {
            if (multiTenantService.isEnabled()) {
                // An empty previous context is cleared rather than left holding this tenant. When
                // multi-tenancy is off, nothing is restored.
                previous.ifPresentOrElse(multiTenantService::setTenantContext,
                        multiTenantService::clearTenantContext);
            }
        }

        @FunctionalInterface
        private interface SqlSupplier<T> {
            /**
             * This is a Supplier that can throw the checked SQLException, so bridge calls can
             * propagate it unwrapped.
             */
            T get() throws SQLException;
        }
    }
}
