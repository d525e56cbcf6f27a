package org.jalrenor.access.server.service.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Service;

/**
 * The subscription type set for the current tenant (system.yaml or tenant registry), read once per tenant until the
 * cache is invalidated.
 */
@Service
public class SubscriptionConfigurationService {
    private final SystemConfiguration systemConfiguration;
    private final MultiTenantService multiTenantService;
    private final Map<String, SubscriptionType> subscriptionTypes = new ConcurrentHashMap<>();

    public SubscriptionConfigurationService(SystemConfiguration systemConfiguration,
            MultiTenantService multiTenantService) {
        this.systemConfiguration = systemConfiguration;
        this.multiTenantService = multiTenantService;
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionTypes.computeIfAbsent(multiTenantService.getTenantId(),
                tenantId -> systemConfiguration.getSubscriptionType());
    }

    public void invalidateCache() {
        subscriptionTypes.clear();
    }
}
