/*
 * Supplies the Crowd client and the Crowd cookie name, each held in a TenantAwareLazyObject built
 * from initClient and initCookieCache. When Crowd is unconfigured, disabled or misconfigured, a
 * NullCrowdClient is returned, and isEnabled and the cookie lookup treat it as off. Import end,
 * stale recovery and config readiness drop all clients and cookie suppliers, relevant platform
 * config updates drop the client, and destruction shuts clients down.
 */
package org.jalrenor.access.server.security.authentication.crowd;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.service.client.CrowdClient;
import com.google.common.base.Suppliers;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClient;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.auth.crowd.CrowdClientSupplier;
import org.jalrenor.access.server.service.auth.crowd.CrowdService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.jfconfig.JFConfigEventOrder;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AccessCrowdClientSupplierImpl implements AccessCrowdClientSupplier, ApplicationListener<JFConfigReadyEvent>, Ordered {
    private final TenantAwareLazyObject<CrowdClient> client;
    private final TenantAwareLazyObject<Supplier<String>> cookieNameCache;
    private final CrowdService crowdService;
    private final AccessInternalConfigurationService configurationService;
    private final MultiTenantService multiTenantService;

    public AccessCrowdClientSupplierImpl(
            CrowdService crowdService,
            AccessInternalConfigurationService configurationService,
            MultiTenantService multiTenantService) {

        this.crowdService = crowdService;
        this.multiTenantService = multiTenantService;
        this.client = new TenantAwareLazyObject<>(this::initClient, multiTenantService);
        this.configurationService = configurationService;
        this.cookieNameCache = new TenantAwareLazyObject<>(this::initCookieCache, multiTenantService);
    }


    /**
     * Discards every held client, passing each to CrowdClient::shutdown, and every cookie
     * supplier, so the next access rebuilds them from the current settings.
     */
    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void init() {
        this.client.invalidateAll(CrowdClient::shutdown);
        this.cookieNameCache.invalidateAll();
    }

    private CrowdClient initClient() {
        try {
            // A missing or disabled setting yields NullCrowdClient rather than null; an absent
            // proxy is passed as null.
            return crowdService.getCrowdSetting()
                    .filter(CrowdSetting::isEnable)
                    .map(s -> CrowdClientSupplier.getClient(s, crowdService.getProxy().orElse(null)))
                    .orElseGet(NullCrowdClient::new);

        } catch (IllegalArgumentException e) {
            // Bad settings fall back to NullCrowdClient; the settings and message log at error
            // level, the stack trace only at debug.
            log.error("Cannot init Crowd client from provided settings: {}; {}", crowdService.getCrowdSetting(), e.getMessage());
            log.debug("Got exception", e);
            return new NullCrowdClient();
        }
    }

    private Supplier<String> initCookieCache() {
        // Caches the cookie name for five minutes, including the empty string returned on failure,
        // so a failed lookup is not retried until expiry.
        return Suppliers.memoizeWithExpiration(this::retrieveCrowdCookieName, 5, TimeUnit.MINUTES);
    }

    @Override
    public CrowdClient getClient() {
        return this.client.get();
    }

    public void invalidateCookieNameCache() {
        this.cookieNameCache.invalidateAll();
    }

    @Override
    public boolean isEnabled() {
        if (this.getClient() instanceof NullCrowdClient) {
            return false;
        }
        CrowdClient crowdClient = getClient();
        // Any client other than NullCrowdClient is cast to AccessCrowdClient; direct
        // authentication maps to the JIRA realm, otherwise to CROWD.
        final Realm realm = ((AccessCrowdClient) crowdClient).getCrowdSetting().isDirectAuthentication() ? Realm.JIRA : Realm.CROWD;

        // Multi-tenant mode counts as enabled whatever realms are configured; otherwise the
        // realm's name must be in the enabled realms list.
        return this.multiTenantService.isEnabled()
                ||
                configurationService.getConfiguration()
                        .getSecurity().getAuthentication()
                        .getEnabledRealms().contains(realm.getName());
    }

    public String getCookieName() {
        // The outer get resolves the held supplier; the inner one returns the memoized name, or
        // fetches it again after expiry.
        return cookieNameCache.get().get();
    }

    private String retrieveCrowdCookieName() {

        // No lookup is made without a real client or under direct authentication; both cases give
        // an empty name.
        if (this.getClient() instanceof NullCrowdClient) {
            return "";
        }
        CrowdClient crowdClient = getClient();
        if (((AccessCrowdClient) crowdClient).getCrowdSetting().isDirectAuthentication()) {
            return "";
        }
        try {
            return crowdClient.getCookieConfiguration().getName();
        } catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
            log.warn("Failed to retrieve Crowd cookie configuration");
            return "";
        }
    }

    /**
     * The SpEL condition filters out KEEP_ALIVE events before the method runs.
     */
    @EventListener(
            value = PlatformConfigUpdate.class,
            condition = "#event.type.name() != 'KEEP_ALIVE'"
    )
    public void invalidate(PlatformConfigUpdate event) {
        log.trace("Got event `{}`", event);

        String configKey = event.getConfigKey();
        // Only UPDATE events for other keys are skipped; keys match case-insensitively, and every
        // other event type drops the client whatever its key.
        if (event.getType() == PlatformConfigUpdateType.UPDATE
                && !"crowd.setting".equalsIgnoreCase(event.getConfigKey())
                && !"crowd.proxy.setting".equalsIgnoreCase(event.getConfigKey())) {
            log.trace("Ignoring update for key {}", configKey);
            return;
        }

        // Uses invalidate rather than invalidateAll and leaves cookieNameCache alone; the cookie
        // name refreshes on its five-minute expiry or through invalidateCookieNameCache.
        this.client.invalidate(CrowdClient::shutdown);
    }

    @PreDestroy
    public void shutdown() {
        log.debug("Shutting down crowd client");
        this.client.invalidateAll(CrowdClient::shutdown);
    }

    @Override
    public void onApplicationEvent(JFConfigReadyEvent event) {
        // Config readiness resets both caches through init, just as an import end does.
        init();
    }

    @Override
    public int getOrder() {
        return JFConfigEventOrder.CROWD_AUTH_CLIENT.getOrder();
    }
}
