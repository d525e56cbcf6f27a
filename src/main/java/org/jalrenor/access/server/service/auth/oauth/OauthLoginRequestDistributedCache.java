/*
 * Keeps OAuth2 authorization requests in a distributed cache kept in sync over the cache sync bus,
 * registered only when SingleTenantCacheCondition matches. Entries expire a fixed time after
 * writing, and getDistributedCacheType tags the cache as OAUTH_REQUEST so its entries stay apart
 * from other caches on the bus.
 */
package org.jalrenor.access.server.service.auth.oauth;

import java.time.Duration;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.cache.SingleTenantCacheCondition;
import org.jalrenor.access.server.service.communication.AbstractDistributedCache;
import org.jalrenor.access.server.service.communication.CacheSyncBusAdapter;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.context.annotation.Conditional;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.stereotype.Component;

@Component
@Conditional(SingleTenantCacheCondition.class)
public class OauthLoginRequestDistributedCache extends AbstractDistributedCache<OAuth2AuthorizationRequest> {

    public OauthLoginRequestDistributedCache(AccessInternalConfigurationService configurationService,
                                           CacheSyncBusAdapter cacheSyncBusAdapter, MultiTenantService multiTenantService) {
        // With multi-tenancy enabled, expiry is fixed at 300 seconds; otherwise it comes from the
        // SAML request cache expire-after-write setting, e.g. a configured 120 gives a two-minute
        // lifetime.
        super(cacheSyncBusAdapter, Duration.ofSeconds(multiTenantService.isEnabled() ? 300 : configurationService.getConfiguration().getSecurity().getAuthentication().getSaml().getRequest().getCache().getExpireAfterWriteSeconds()));
    }

    public DistributedCacheType getDistributedCacheType() {
        return DistributedCacheType.OAUTH_REQUEST;
    }
}
