// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// Makes a task run in the tenant of the thread that wraps it.
package com.jalrenor.commons.multitenantinfra.utils;

import java.util.Optional;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

public class TenantTaskWrapper {
    private final TenantContextService tenantContextService;

    public TenantTaskWrapper(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    public Runnable addTenantContext(Runnable task) {
        Optional<TenantContext> tenant = tenantContextService.getTenantContext();
        return () -> {
            Optional<TenantContext> previous = tenantContextService.getTenantContext();
            tenant.ifPresentOrElse(tenantContextService::setTenantContext, tenantContextService::clearTenantContext);
            try {
                task.run();
            } finally {
                previous.ifPresentOrElse(tenantContextService::setTenantContext, tenantContextService::clearTenantContext);
            }
        };
    }
}
