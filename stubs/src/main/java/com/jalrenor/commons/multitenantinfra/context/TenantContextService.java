// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// Holds the tenant the current thread works for.
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Optional;

public class TenantContextService {
    private final ThreadLocal<TenantContext> current = new ThreadLocal<>();

    public Optional<TenantContext> getTenantContext() {
        return Optional.ofNullable(current.get());
    }

    public void setTenantContext(TenantContext tenantContext) {
        current.set(tenantContext);
    }

    public void clearTenantContext() {
        current.remove();
    }
}
