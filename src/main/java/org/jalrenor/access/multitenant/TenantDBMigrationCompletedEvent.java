package org.jalrenor.access.multitenant;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * The database of a tenant was migrated to the current schema (multi-tenant mode).
 */
@Getter
public class TenantDBMigrationCompletedEvent extends ApplicationEvent {
    private final String tenantId;

    public TenantDBMigrationCompletedEvent(Object source, String tenantId) {
        super(source);
        this.tenantId = tenantId;
    }
}
