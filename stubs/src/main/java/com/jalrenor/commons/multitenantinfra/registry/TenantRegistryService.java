// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// The tenant registry of a multi-tenant deployment (an etcd cluster shared by the services) is not part of this
// build: with multi-tenancy off the registry is ready and holds no tenants; with it on, creating the registry fails.
package com.jalrenor.commons.multitenantinfra.registry;

import java.util.Set;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

public class TenantRegistryService {
    private final String serviceName;

    /**
     * @param mandatoryKeys the properties every tenant of this service must have in the registry
     */
    public TenantRegistryService(MultiTenantConfiguration configuration, String serviceName, Set<String> mandatoryKeys)
            throws TenantRegistryException {
        this.serviceName = serviceName;
        if (configuration.getEnabled()) {
            throw new TenantRegistryException("Multi-tenancy is enabled for '" + serviceName
                    + "', but no tenant registry (etcd) client is available in this build");
        }
    }

    public boolean isReady() {
        return true;
    }

    public Set<String> getTenantIds() {
        return Set.of();
    }

    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        throw new TenantRegistryException("Tenant '" + tenantId + "' is unknown: '" + serviceName
                + "' runs single-tenant");
    }
}
