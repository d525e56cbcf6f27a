/*
 * Callback run after a tenant DB migration completes; the order value sets the notification
 * sequence.
 */
package org.jalrenor.access.server.service.multitenant;

public interface MigrationListener {

    void onTenantDBMigrationCompleted();

    TenantDbMigrationListenerOrder getMigrationListenerOrder();
}
