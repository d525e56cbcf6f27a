/*
 * A distributed cache of LoginUser entries for client login sessions. It is registered only when
 * SingleTenantCacheCondition matches. Its expiry and size limit are computed once in the
 * constructor and passed, together with the sync bus adapter, to the AbstractDistributedCache
 * superclass. getDistributedCacheType supplies the tag that identifies this cache among
 * distributed caches.
 */
package org.jalrenor.access.server.security.authentication;

import java.time.Duration;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.cache.SingleTenantCacheCondition;
import org.jalrenor.access.server.service.communication.AbstractDistributedCache;
import org.jalrenor.access.server.service.communication.CacheSyncBusAdapter;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * The actual distributed cache implementation that handles the data store logic for JFrog CLI login requests.
 */
@Component
@Conditional(SingleTenantCacheCondition.class)
public class CliLoginDistributedCache extends AbstractDistributedCache<LoginUser> {

    public CliLoginDistributedCache(AccessInternalConfigurationService configurationService,
            CacheSyncBusAdapter cacheSyncBusAdapter,
            MultiTenantService multiTenantService) {
        // With multi-tenancy enabled the limits are fixed at 300 seconds after write and 1000
        // entries. Otherwise both values come from the client-login cache section of the security
        // configuration. They are read only at construction, so later configuration edits do not
        // change this instance.
        super(cacheSyncBusAdapter,
                Duration.ofSeconds(multiTenantService.isEnabled() ? 300 : configurationService.getConfiguration()
                        .getSecurity().getAuthentication().getJfrogClientLogin()
                        .getCache().getExpireAfterWriteSeconds()),
                multiTenantService.isEnabled() ? 1000L : configurationService.getConfiguration()
                        .getSecurity().getAuthentication().getJfrogClientLogin().getCache()
                        .getMaximumSize());
    }

    @Override
    public DistributedCacheType getDistributedCacheType() {
        // This constant is the type under which this cache is identified.
        return DistributedCacheType.JFROG_CLIENT_LOGIN;
    }

}
