package org.jalrenor.access.server.service.auth.httpsso;

import java.util.Optional;

import org.jalrenor.access.server.model.authentication.HttpSsoSetting;

/**
 * The HTTP SSO setting (login by a header set by a trusted proxy).
 */
public interface HttpSsoSettingService {

    /**
     * The setting in force while none is stored: HTTP SSO off.
     */
    HttpSsoSetting DEFAULT = HttpSsoSetting.builder().build();

    void upsertHttpSsoSettings(HttpSsoSetting setting);

    Optional<HttpSsoSetting> getHttpSsoSettings();

    HttpSsoSetting getCachedSetting();
}
