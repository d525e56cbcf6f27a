/*
 * Declares create, update, upsert, delete and lookup of named OAuth provider settings, the shared
 * general settings, and the URL data for the configured providers.
 */
package org.jalrenor.access.server.service.auth.oauth;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;
import org.jalrenor.access.server.model.authentication.OAuthProvidersUrlData;

/**
 * OAuth login provider settings, stored as oauth.provider.setting.&lt;name&gt;, and their general settings.
 */
public interface OAuthProvidersService {

    /**
     * Group 1 captures the provider name after the prefix, so oauth.provider.setting.myprovider
     * yields myprovider. The dots are escaped so that they match only literal dots.
     */
    Pattern OAUTH_CONF_KEY_MATCHER = Pattern.compile("oauth\\.provider\\.setting\\.(.+)");

    void create(OAuthProviderSetting setting);

    void update(OAuthProviderSetting setting);

    void delete(String name);

    Optional<OAuthProviderSetting> getSetting(String name, boolean decrypted);

    List<OAuthProviderSetting> list();

    void setGeneralSettings(OAuthProvidersGeneralSettings settings);

    OAuthProvidersGeneralSettings getGeneralSettings();

    void upsert(OAuthProviderSetting setting);

    List<OAuthProvidersUrlData> getOAuthProvidersUrlData();
}
