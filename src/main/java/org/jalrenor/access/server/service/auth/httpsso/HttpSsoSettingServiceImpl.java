/*
 * Stores the HTTP SSO setting as JSON under the "httpsso.setting" config key and serves a lazily
 * built, tenant-aware cached copy of it. Writes go through the config service's atomic set. Reads
 * parse the stored JSON back into HttpSsoSetting, and the cache loader falls back to DEFAULT when
 * nothing is stored. Config update events for that key, and other non-keep-alive events, drop the
 * cached value. Stale-status recovery, import end and config-ready events drop every cached entry.
 */
package org.jalrenor.access.server.service.auth.httpsso;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.cert.CertificateException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.AuthSettingCollector;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.jfconfig.JFConfigEventOrder;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.YamlUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

/**
 * Manage Settings for Http SSO
 */
@Service
@Slf4j
public class HttpSsoSettingServiceImpl implements HttpSsoSettingService, AuthSettingCollector, ApplicationListener<JFConfigReadyEvent>, Ordered {

    private final JFConfigService jfConfigService;
    private final YamlUtils yamlUtils = ModelMappingHelper.createAccessYamlUtils();
    private final TenantAwareLazyObject<HttpSsoSetting> settingCache;

    public HttpSsoSettingServiceImpl(JFConfigService jfConfigService, MultiTenantService multiTenantService) {
        this.jfConfigService = jfConfigService;
        // The loader reads the config store each time the cache is empty, so a missing key yields
        // DEFAULT rather than an empty result.
        this.settingCache = new TenantAwareLazyObject<>(() -> getHttpSsoSettings().orElse(DEFAULT), multiTenantService);
    }

    @Override
    public void upsertHttpSsoSettings(HttpSsoSetting setting) {
        // The previous value is ignored, so the stored setting is replaced as a whole, not merged.
        jfConfigService.setConfigAtomic("httpsso.setting", prevValue ->
                JsonUtils.getInstance().writeValueAsString(setting)
        );
    }

    /**
     * Reads straight from the config store, bypassing the cache, and is empty when the key has
     * never been written.
     */
    public Optional<HttpSsoSetting> getHttpSsoSettings() {
        return jfConfigService.getConfigOptional("httpsso.setting")
                .map(ConfigModel::getConfig)
                .map(setting -> JsonUtils.getInstance().readValue(setting, HttpSsoSetting.class));
    }

    @Override
    public HttpSsoSetting getCachedSetting() {
        return settingCache.get();
    }

    @Override
    public JsonNode collect() {
        // Returns null when no setting is stored; DEFAULT is not exported. The tree is built with
        // the YAML mapper rather than JsonUtils.
        return getHttpSsoSettings().map(yamlUtils::valueToTree).orElse(null);
    }

    @Override
    public String getSettingName() {
        return "httpSsoSettings";
    }

    /**
     * Invalidates the setting cache on non-update events and on updates of the http sso setting key.
     */
    @EventListener(
            value = PlatformConfigUpdate.class,
            condition = "#event.type.name() != 'KEEP_ALIVE'"
    )
    public void invalidate(PlatformConfigUpdate event) throws CertificateException {
        log.trace("Got event `{}`", event);
        String configKey = event.getConfigKey();
        // A null key is always ignored. UPDATE events are ignored unless the key contains
        // "httpsso.setting" as a substring. Any other event type (keep-alive is already excluded
        // by the condition) with a key invalidates, whatever the key is.
        if (configKey == null || (event.getType() == PlatformConfigUpdateType.UPDATE && !event.getConfigKey().contains("httpsso.setting"))) {
            log.trace("Ignoring update for key {}", configKey);
            return;
        }
        log.debug("invalidating http sso refresh groups from ldap key");
        // Only this path uses invalidate; the other listeners call invalidateAll.
        settingCache.invalidate();
    }

    @EventListener(RecoverFromStaleStatusEvent.class)
    public void recoverFromStaleStatusEventListener() {
        settingCache.invalidateAll();
    }

    @EventListener(ImportEndEvent.class)
    public void importEndEventEventListener() {
        settingCache.invalidateAll();
    }

    @Override
    public void onApplicationEvent(JFConfigReadyEvent event) {
        settingCache.invalidateAll();
    }

    @Override
    public int getOrder() {
        // Places this listener among the other JFConfigReadyEvent listeners through the shared
        // OTHERS order value.
        return JFConfigEventOrder.OTHERS.getOrder();
    }
}
