/*
 * Holds bootstrap SAML settings as an immutable value built through a Lombok builder, and turns
 * them into a SamlSetting by copying each field across, except the auto-user-creation flag, which
 * is inverted.
 */
package org.jalrenor.access.server.bootstrap.model;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.authentication.SamlSetting;

@Value
@Builder(toBuilder = true)
public class SamlSettingsBootstrapModel {

    Boolean enableIntegration;
    String certificate;
    String emailAttribute;
    String nameIdAttribute;
    String groupAttribute;
    String loginUrl;
    String logoutUrl;
    /**
     * This is a negative flag held as a boxed Boolean, so it must be set before toSamlSettings
     * runs; unboxing a null value there throws NullPointerException.
     */
    Boolean noAutoUserCreation;
    String serviceProviderName;
    boolean allowUserToAccessProfile;
    boolean autoRedirect;
    boolean syncGroups;
    boolean verifyAudienceRestriction;

    public SamlSetting toSamlSettings() {
        return SamlSetting.builder()
                .autoUserCreation(!noAutoUserCreation)
                .autoRedirect(autoRedirect)
                .certificate(certificate)
                .emailAttribute(emailAttribute)
                .nameIdAttribute(nameIdAttribute)
                .allowUserToAccessProfile(allowUserToAccessProfile)
                .groupAttribute(groupAttribute)
                .enableIntegration(enableIntegration)
                .loginUrl(loginUrl)
                .logoutUrl(logoutUrl)
                .verifyAudienceRestriction(verifyAudienceRestriction)
                .syncGroups(syncGroups)
                .serviceProviderName(serviceProviderName)
                .build();
    }
}
