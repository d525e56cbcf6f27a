/*
 * Defines three distributed, tenant-scoped caches used during login flows. They are keyed by
 * string and hold CLI login users, SAML authentication requests and OAuth2 authorization requests.
 * Each bean method passes a cache name, a value class and an expiry supplier to one shared
 * builder. That builder creates a cache client from the distributed cache settings in system
 * configuration and wraps it in AccessMTCache with a tenant lookup and a JSON decoder. Each bean
 * is skipped when a bean with the matching distributed-cache name already exists.
 */
package org.jalrenor.access.server;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.jalrenor.access.multitenant.AccessMTCache;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.mapping.cache.CacheClientProvider;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.saml.Saml2AccessAuthRequest;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.cache.CacheClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;

/**
 * All multi-tenant wrapper or MT dependent beans goes here
 */
@Configuration
@SuppressWarnings("unused")
public class MultiTenantConfig {

    /**
     * One shared JsonUtils instance decodes stored values for every cache built here.
     */
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * Shared multi tenant cache for cli login related tasks
     */
    @Bean
    @ConditionalOnMissingBean(name = "cliLoginDistributedCache")
    public AccessMTCache<String, LoginUser> cliLoginMTCache(InternalConfigurationServicePool configurationServicePool,
                                                            MultiTenantService multiTenantService) {
        // The expiry is handed over as a supplier, so the configuration chain is walked only when
        // AccessMTCache calls it, not when this bean is created.
        return createMtCache(configurationServicePool.getSystemConfiguration(),
                multiTenantService,
                "cli-login",
                LoginUser.class,
                () -> configurationServicePool.getInternalConfigurationService().getConfiguration()
                        .getSecurity()
                        .getAuthentication()
                        .getJfrogClientLogin()
                        .getCache()
                        .getExpireAfterWriteSeconds()
        );
    }

    /**
     * Shared multi tenant cache for SAML auth handling
     */
    @Bean
    @ConditionalOnMissingBean(name = "samlRequestDistributedCache")
    public AccessMTCache<String, Saml2AccessAuthRequest> samlRequestMTCache(InternalConfigurationServicePool configurationServicePool,
                                                                            MultiTenantService multiTenantService) {
        return createMtCache(configurationServicePool.getSystemConfiguration(),
                multiTenantService,
                "saml-request",
                Saml2AccessAuthRequest.class,
                () -> configurationServicePool.getInternalConfigurationService().getConfiguration()
                        .getSecurity()
                        .getAuthentication()
                        .getSaml()
                        .getRequest()
                        .getCache()
                        .getExpireAfterWriteSeconds()
        );
    }

    /**
     * Shared multi tenant cache for OAuth2 login flow
     */
    @Bean
    @ConditionalOnMissingBean(name = "oauthLoginRequestDistributedCache")
    public AccessMTCache<String, OAuth2AuthorizationRequest> oauthRequestMTCache(InternalConfigurationServicePool configurationServicePool, MultiTenantService multiTenantService) {
        return createMtCache(configurationServicePool.getSystemConfiguration(),
                multiTenantService,
                "oauth-request",
                OAuth2AuthorizationRequest.class,
                () -> configurationServicePool.getInternalConfigurationService().getConfiguration()
                        .getSecurity()
                        .getAuthentication()
                        .getSaml()
                        .getRequest()
                        .getCache()
                        .getExpireAfterWriteSeconds());

    }

    private <T> AccessMTCache<String, T> createMtCache(SystemConfiguration config, MultiTenantService multiTenantService,
                                                       String cacheName, Class<T> clazz, Supplier<Long> expireAfterWriteSeconds) {
        // The cache client provider is called once per cache built, with the same URL and
        // parameters each time.
        final CacheClient cacheClient = getCacheClient(config);

        // The tenant supplier wraps getTenantId in Optional.ofNullable, so a null tenant id
        // reaches the cache as an empty Optional rather than null. Stored strings are decoded with
        // JsonUtils into the requested class, so each cache yields values of its own type.
        return new AccessMTCache<>(
                cacheClient,
                () -> Optional.ofNullable(multiTenantService.getTenantId()),
                cacheName,
                s -> jsonUtils.readValue(s, clazz),
                expireAfterWriteSeconds
        );
    }

    private CacheClient getCacheClient(SystemConfiguration config) {
        // Both settings are plain map lookups, so a missing key yields null, and that null is
        // passed on to CacheClientProvider unchanged.
        final Map<String, String> cacheInfo = config.getDistributedCacheInfo();
        final String distributedCacheUrl = getConnectionString(cacheInfo);
        final String distributedCacheParameters = getCacheParams(cacheInfo);

        return CacheClientProvider.getCacheClientByConfig(distributedCacheUrl, distributedCacheParameters);
    }

    private String getCacheParams(Map<String, String> cacheInfo) {
        return cacheInfo.get("shared.cache.params");
    }

    private String getConnectionString(Map<String, String> cacheInfo) {
        return cacheInfo.get("shared.cache.url");
    }
}
