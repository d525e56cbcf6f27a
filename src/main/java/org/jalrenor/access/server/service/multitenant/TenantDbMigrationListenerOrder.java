package org.jalrenor.access.server.service.multitenant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Enum representing the order in which MigrationListener instances are notified when the tenant db migration process is completed.
 * Lower order values indicate earlier notification.
 * <p>
 * Listeners with the SAME order value have no guaranteed notification order.
 * <p>
 * When introducing new order values, you are able to insert new values between existing ones.
 */
@AllArgsConstructor
@Getter
public enum TenantDbMigrationListenerOrder {

    /**
     * Only the numeric order is compared, not declaration position; gaps between values leave room
     * to insert new entries.
     */
    INTERNAL_CONFIGURATION_SERVICE_POOL(0),

    ACCESS_MT_CELL_CONFIGURATION_SERVICE(5),

    ACCESS_SERVER_REGISTRAR(10),

    ENTITLEMENTS_SERVICE(20),

    ACCESS_ADMIN_BOOTSTRAP(30),

    USERS_SERVICE(40),

    TOTAL_TENANTS_METRIC(60),

    GRPC_THREAD_POOL(100);

    private final int order;
}
