/*
 * Keeps two Guava loading caches that front OIDCDiscoveryClient: one for discovery documents keyed
 * by issuer base URL, one for JWK sets keyed by JWKS URL. Each key also carries the proxy flag,
 * and any trailing slash is removed from the URL first. Entries are refreshed in the background
 * after the refresh interval and evicted only by size. Multi-tenant mode uses one day and 1000
 * entries; otherwise both values come from configuration. Load failures surface as
 * IllegalArgumentException.
 */
package org.jalrenor.access.server.service.oidc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.nimbusds.jose.jwk.JWKSet;

import jakarta.annotation.Nonnull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.common.ExecutionUtils;
import org.springframework.stereotype.Component;

/**
 * The cache about oidc configuration information
 */
@Slf4j
@Component
public class OIDCOpenConfigurationCache {
    private static final String OPENID_CONFIGURATION_ERR_MESSAGE = "Failed to get openid configuration";
    private final OIDCDiscoveryClient discoveryClient;
    /**
     * Not final because initCache assigns both caches from the constructor.
     */
    private LoadingCache<CacheKey, OIDCDiscovery> oidcConfCache;
    private LoadingCache<CacheKey, JWKSet> jwksCache;

    public OIDCOpenConfigurationCache(
            OIDCDiscoveryClient discoveryClient,
            AccessInternalConfigurationService configurationService,
            MultiTenantService multiTenantService) {
        this.discoveryClient = discoveryClient;
        initCache(configurationService, multiTenantService);
    }

    private void initCache(AccessInternalConfigurationService configurationService, MultiTenantService multiTenantService) {
        // refreshAfterWrite does not expire entries by age: after the interval, the next get
        // starts a reload and keeps returning the old value until the reload finishes.
        oidcConfCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(multiTenantService.isEnabled() ? 86400 : configurationService.getConfiguration().getSecurity().getOidc().getCache().getExpireAfterWriteSeconds(), TimeUnit.SECONDS)
                .maximumSize(multiTenantService.isEnabled() ? 1000 : configurationService.getConfiguration().getSecurity().getOidc().getCache().getMaximumSize())
                .build(new CacheLoader<>() {
                    @Override
                    @Nonnull
                    public OIDCDiscovery load(@Nonnull CacheKey key) {
                        return loadOidcConf(key);
                    }

                    @Nonnull
                    @Override
                    public ListenableFuture<OIDCDiscovery> reload(@Nonnull CacheKey key, @Nonnull OIDCDiscovery oldValue) {
                        // asynchronous reload
                        return ExecutionUtils.submit(() -> loadOidcConf(key));
                    }
                });
        jwksCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(multiTenantService.isEnabled() ? 86400 : configurationService.getConfiguration().getSecurity().getOidc().getJwks().getCache().getExpireAfterWriteSeconds(), TimeUnit.SECONDS)
                .maximumSize(multiTenantService.isEnabled() ? 1000 : configurationService.getConfiguration().getSecurity().getOidc().getJwks().getCache().getMaximumSize())
                .build(new CacheLoader<>() {
                    @Override
                    public JWKSet load(CacheKey key) {
                        return loadJwks(key);
                    }

                    @Override
                    public ListenableFuture<JWKSet> reload(CacheKey key, JWKSet oldValue) {
                        return ExecutionUtils.submit(() -> loadJwks(key));
                    }
                });
    }

    public OIDCDiscovery getOidcConf(String url, boolean useDefaultProxy) {
        try {
            return oidcConfCache.get(new CacheKey(StringUtils.removeEnd(url, "/"), useDefaultProxy));
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.debug(OPENID_CONFIGURATION_ERR_MESSAGE, e.getCause());
            throw new IllegalArgumentException(OPENID_CONFIGURATION_ERR_MESSAGE);
        }
    }

    private OIDCDiscovery loadOidcConf(@Nonnull CacheKey key) {
        // In this cache, the url is the issuer base URL that the discovery path is appended to.
        return discoveryClient.getDiscoveryConfig(key.url(), key.useDefaultProxy());
    }

    /**
     * key.url here is the full JWKS URL, which getJWKSet sends as the path with an empty base.
     */
    private JWKSet loadJwks(CacheKey key) {
        return discoveryClient.getJWKSet(key.url(), key.useDefaultProxy());
    }

    public JWKSet getJwkSet(String url, boolean useDefaultProxy) {
        String uri = StringUtils.removeEnd(url, "/");
        CacheKey cacheKey = new CacheKey(uri, useDefaultProxy);
        try {
            return jwksCache.get(cacheKey);

        } catch (UncheckedExecutionException | ExecutionException e) {
            log.debug("Failed to get public key: {}", e.getMessage());
            throw new IllegalArgumentException("Failed to get public key");
        }
    }

    /**
     * Invalidating first makes the following get load synchronously from the server, ignoring the
     * refresh interval and any cached set for that key.
     */
    public JWKSet refreshJwkSet(String url, boolean useDefaultProxy) {
        CacheKey cacheKey = new CacheKey(StringUtils.removeEnd(url, "/"), useDefaultProxy);
        jwksCache.invalidate(cacheKey);
        return getJwkSet(url, useDefaultProxy);
    }

    /**
     * Record equality covers both fields, so the same URL fetched with and without the default
     * proxy is cached as two separate entries.
     */
    private record CacheKey(String url, boolean useDefaultProxy) {
    }
}
