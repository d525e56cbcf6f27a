/*
 * Keeps pending SAML authentication requests in a distributed cache kept in sync over the cache
 * sync bus, registered only when SingleTenantCacheCondition matches. getDistributedCacheType tags
 * it as SAML_REQUEST so its entries stay apart from the OAuth request cache on the same bus.
 */
package org.jalrenor.access.server.service.auth.saml;

import java.time.Duration;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.cache.SingleTenantCacheCondition;
import org.jalrenor.access.server.service.communication.AbstractDistributedCache;
import org.jalrenor.access.server.service.communication.CacheSyncBusAdapter;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(SingleTenantCacheCondition.class)
public class SamlRequestDistributedCache extends AbstractDistributedCache<Saml2AccessAuthRequest> {

    public SamlRequestDistributedCache(AccessInternalConfigurationService configurationService,
                                       CacheSyncBusAdapter cacheSyncBusAdapter, MultiTenantService multiTenantService) {
        // Entries expire 300 seconds after writing under multi-tenancy, otherwise after the
        // configured SAML request cache expire-after-write seconds, e.g. 60 seconds for a
        // configured 60.
        super(cacheSyncBusAdapter, Duration.ofSeconds(multiTenantService.isEnabled() ? 300 : configurationService.getConfiguration().getSecurity().getAuthentication().getSaml().getRequest().getCache().getExpireAfterWriteSeconds()));
    }

    public DistributedCacheType getDistributedCacheType() {
        return DistributedCacheType.SAML_REQUEST;
    }
}
