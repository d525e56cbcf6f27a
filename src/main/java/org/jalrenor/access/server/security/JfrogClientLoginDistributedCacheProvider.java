/*
 * Holds, per tenant, the state of each client login session. A Guava cache maps a session key to
 * an Optional that is empty while the login is pending and holds the LoginUser once it is known.
 * addKey records either state, removeValue hands out a completed user and drops it, and removeKey
 * drops any entry. Entries expire after a configured time, and the cache is bounded by a
 * configured size.
 */
package org.jalrenor.access.server.security;

import com.google.common.cache.CacheBuilder;
import com.jalrenor.commons.multitenantinfra.context.TenantContextService;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.communication.DistributedCacheProvider;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.stereotype.Component;

@Component
public class JfrogClientLoginDistributedCacheProvider implements DistributedCacheProvider<LoginUser> {

    /**
     * The Optional lets a pending session, stored as empty, be told apart from an absent key, for
     * which getIfPresent returns null.
     */
    private final TenantAwareCache<String, Optional<LoginUser>> clientLoginCache;

    /**
     * Constructor.
     *
     * @param configurationService A reference to the service providing the {@link AccessConfiguration}.
     * @param contextService       A reference to the {@link TenantContextService} service.
     */
    public JfrogClientLoginDistributedCacheProvider(AccessInternalConfigurationService configurationService, TenantContextService contextService) {
        long expireAfterWrite = configurationService.getConfiguration().getSecurity().getAuthentication().getJfrogClientLogin().getCache().getExpireAfterWriteSeconds();
        long maximumSize = configurationService.getConfiguration().getSecurity().getAuthentication().getJfrogClientLogin().getCache().getMaximumSize();
        // Both limits are read once here, so later configuration changes are not picked up by this
        // instance; the supplier builds each Guava cache with these two values.
        this.clientLoginCache = new TenantAwareCache<>(contextService, () -> CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(expireAfterWrite)).maximumSize(maximumSize).build());
    }

    @Override
    public boolean isCached(String key) {
        return clientLoginCache.containsKey(key);
    }

    @Override
    public void addKey(String key, Object o) {
        // A null value stores an empty Optional that marks a pending session; a value that is
        // neither null nor a LoginUser is ignored and leaves the entry unchanged.
        if (o == null) {
            clientLoginCache.put(key, Optional.empty());
        }
        if (o instanceof LoginUser loginUser) {
            clientLoginCache.put(key, Optional.of(loginUser));
        }
    }

    @Override
    public LoginUser removeValue(String key) {
        Optional<LoginUser> value = clientLoginCache.getIfPresent(key);
        // Only a completed entry is returned and invalidated; a pending, empty entry stays cached
        // and null is returned, just as for a missing key.
        if (!Objects.isNull(value) && !value.isEmpty()) {
            clientLoginCache.invalidate(key);
            return value.get();
        }
        return null;
    }

    @Override
    public boolean removeKey(String key) {
        // Returns false without touching the cache when the key is absent, so callers can tell
        // whether the session existed.
        if (isCached(key)) {
            clientLoginCache.invalidate(key);
            return true;
        }
        return false;
    }

    @Override
    public DistributedCacheType getType() {
        return DistributedCacheType.JFROG_CLIENT_LOGIN;
    }
}
