// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// System configuration values of the current tenant, taken from its registry properties.
package com.jalrenor.commons.multitenantinfra.sysconf;

import java.util.Optional;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

public class TenantAwareSysconfig {
    private final TenantContextService tenantContextService;

    private TenantAwareSysconfig(TenantContextService tenantContextService) {
        this.tenantContextService = tenantContextService;
    }

    /**
     * @return the value of the key for the current tenant, empty without a tenant or value
     */
    public Optional<String> get(String key) {
        return tenantContextService.getTenantContext()
                .map(TenantContext::getAdditionalProperties)
                .map(properties -> properties.get(key));
    }

    public static class Builder {
        private TenantContextService tenantContextService;

        public Builder withTenantContextService(TenantContextService tenantContextService) {
            this.tenantContextService = tenantContextService;
            return this;
        }

        public TenantAwareSysconfig build() {
            return new TenantAwareSysconfig(tenantContextService);
        }
    }
}
