package org.jalrenor.access.server.model.authentication;

import java.util.List;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

/**
 * A SAML login provider. ldapGroupSettings names the LDAP group settings whose groups are added
 * to the user's groups on login.
 */
@Builder(toBuilder = true)
public record SamlSetting(
        String name,
        Boolean enableIntegration,
        String loginUrl,
        String logoutUrl,
        String serviceProviderName,
        String certificate,
        String emailAttribute,
        String nameIdAttribute,
        String groupAttribute,
        boolean autoUserCreation,
        boolean allowUserToAccessProfile,
        boolean autoRedirect,
        boolean syncGroups,
        boolean verifyAudienceRestriction,
        List<String> ldapGroupSettings) {

    /**
     * A copy with leading and trailing white space removed from the text fields.
     */
    public SamlSetting trimStringValues() {
        return toBuilder()
                .name(StringUtils.trim(name))
                .loginUrl(StringUtils.trim(loginUrl))
                .logoutUrl(StringUtils.trim(logoutUrl))
                .serviceProviderName(StringUtils.trim(serviceProviderName))
                .certificate(StringUtils.trim(certificate))
                .emailAttribute(StringUtils.trim(emailAttribute))
                .nameIdAttribute(StringUtils.trim(nameIdAttribute))
                .groupAttribute(StringUtils.trim(groupAttribute))
                .build();
    }
}
