package org.jalrenor.access.multitenant;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * A tenant was removed from the tenant registry.
 */
@Getter
public class TenantRemovedEvent extends ApplicationEvent {
    private final String tenantId;

    public TenantRemovedEvent(Object source, String tenantId) {
        super(source);
        this.tenantId = tenantId;
    }
}
