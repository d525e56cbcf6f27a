package org.jalrenor.access.server.service.saas.registry;

import java.util.Map;

/**
 * Reads the SaaS registry (multi-tenant installations only).
 */
public interface SaasRegistryService {

    /**
     * @return the keys the system tenant holds for the impersonated tenant, by name; empty when
     * multi-tenancy is off
     */
    Map<String, String> getImpersonatedTenantKeysFromSystemTenant(String impersonatedTenantId);
}
