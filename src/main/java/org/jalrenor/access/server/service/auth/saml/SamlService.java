/*
 * Declares management of named SAML settings, the shared general settings, and the service
 * provider's key material: a public certificate that can be regenerated on request, the stored
 * certificate and the private key.
 */
package org.jalrenor.access.server.service.auth.saml;

import jakarta.annotation.Nullable;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jalrenor.access.server.model.authentication.SamlAuthenticationUrlData;
import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;

/**
 * SAML login settings, stored as saml.setting.&lt;name&gt;, their general settings and the service provider certificate.
 */
public interface SamlService {

    /**
     * Group 1 captures the setting name after the saml.setting. prefix, with the dots matched
     * literally.
     */
    Pattern SAML_CONF_KEY_MATCHER = Pattern.compile("saml\\.setting\\.(.+)");

    void create(SamlSetting samlSetting);

    void update(SamlSetting samlSetting);

    void upsert(SamlSetting samlSetting);

    Optional<SamlSetting> getSetting(String name);

    List<SamlSetting> list();

    void delete(String name);

    String getPublicCertificateForEncryption(boolean regenerate);

    Optional<Certificate> readCertificate();

    /**
     * May return null rather than an empty list, so callers must check for it.
     */
    @Nullable
    List<SamlAuthenticationUrlData> getAuthenticateUrlData();

    PrivateKey getPrivateKey();

    Optional<String> getCustomBaseUrl();

    void setGeneralSettings(SamlGeneralSetting settings);

    SamlGeneralSetting getGeneralSettings();
}
