/*
 * Keeps pending SAML authentication requests in a string-keyed cache whose entries expire a fixed
 * time after being written, behind the distributed cache provider contract. A request stored with
 * addKey can later be checked with isCached, taken out with removeValue, or discarded with
 * removeKey. The expiry is 300 seconds when multi-tenancy is enabled; otherwise it comes from the
 * SAML request cache configuration.
 */
package org.jalrenor.access.server.service.auth.saml;

import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.security.TenantAwareCache;
import org.jalrenor.access.server.service.communication.DistributedCacheProvider;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SamlDistributedCacheProvider implements DistributedCacheProvider<AbstractSaml2AuthenticationRequest> {

    private final TenantAwareCache<String, AbstractSaml2AuthenticationRequest> samlRequestCache;

    public SamlDistributedCacheProvider(AccessInternalConfigurationService configurationService,
                                        MultiTenantService multiTenantService) {
        // With multi-tenancy enabled the configured value is never read, so the TTL is 300
        // seconds; with it disabled and 120 configured, it is 120 seconds.
        long expireAfterWrite = multiTenantService.isEnabled() ? 300 : configurationService
                .getConfiguration()
                .getSecurity()
                .getAuthentication()
                .getSaml()
                .getRequest()
                .getCache()
                .getExpireAfterWriteSeconds();
        // The supplier builds a new Guava cache on each call, each using the expiry captured
        // above.
        this.samlRequestCache = new TenantAwareCache<>(multiTenantService,
                () -> CacheBuilder.newBuilder()
                        .expireAfterWrite(Duration.ofSeconds(expireAfterWrite)).build());
    }

    @Override
    public boolean isCached(String key) {
        return this.samlRequestCache.containsKey(key);
    }

    @Override
    public void addKey(String key, Object value) {
        // Null is rejected before the type check, so it never reaches the cache.
        if (value == null)
            throw new IllegalArgumentException("value cannot be null");
        // A value of any other type is not stored, though the debug line below is still written.
        if (value instanceof AbstractSaml2AuthenticationRequest request) {
            this.samlRequestCache.put(key, request);
        }
        log.debug("Saml request with id[{}] was added to cache ", key);
    }

    @Override
    public synchronized AbstractSaml2AuthenticationRequest removeValue(String key) {
        AbstractSaml2AuthenticationRequest abstractSaml2AuthenticationRequest = samlRequestCache.getIfPresent(key);
        // Both an absent key and an expired entry return null without invalidating anything.
        if (Objects.isNull(abstractSaml2AuthenticationRequest)) {
            return null;
        }
        this.samlRequestCache.invalidate(key);
        log.debug("Saml request with id[{}] was removed from cache ", key);
        return abstractSaml2AuthenticationRequest;
    }

    @Override
    public DistributedCacheType getType() {
        return DistributedCacheType.JFROG_SAML_REQUEST_ID;
    }

    @Override
    public boolean removeKey(String key) {
        // Returns true only if the key was present when checked.
        if (isCached(key)) {
            this.samlRequestCache.invalidate(key);
            log.debug("Saml request with id[{}] was removed from cache ", key);
            return true;
        } else {
            return false;
        }
    }
}
