package org.jalrenor.access.server.service.configuration;

import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Service;

/**
 * The SaaS subscription type of the current tenant: billing data that the platform hands the program. That source
 * is not part of this code base, so this answers as a billing stand-in does, unpaid (NONE), whatever system.yaml
 * says. Only a test may answer another type, by code among the tests.
 */
@Service
public class SubscriptionConfigurationService {

    public SubscriptionType getSubscriptionType() {
        return SubscriptionType.NONE;
    }

    public void invalidateCache() {
        // nothing is cached: the answer does not change
    }
}
