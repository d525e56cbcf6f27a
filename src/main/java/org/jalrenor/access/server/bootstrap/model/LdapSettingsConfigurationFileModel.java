/*
 * Carries LDAP connection and user-lookup settings read at bootstrap, immutable through Lombok
 * @Value; it has no conversion method, so callers read its getters directly.
 */
package org.jalrenor.access.server.bootstrap.model;

import java.beans.ConstructorProperties;

import lombok.Value;

import org.jalrenor.access.server.model.authentication.LdapSearchPattern;

@Value
public class LdapSettingsConfigurationFileModel
{
    String emailAttribute;
    /**
     * This is a Boolean wrapper, unlike the three primitive flags below, so it can hold null while
     * they always hold true or false.
     */
    Boolean ldapPoisoningProtection;
    String ldapUrl;
    LdapSearchPattern search;
    String userDnPattern;
    boolean allowUserToAccessProfile;
    boolean autoCreateUser;
    boolean enabled;

    /**
     * The listed names must follow parameter order for binding.
     */
    @ConstructorProperties({"emailAttribute",
            "ldapPoisoningProtection", "ldapUrl", "search", "userDnPattern", "allowUserToAccessProfile",
            "autoCreateUser", "enabled"})
    public LdapSettingsConfigurationFileModel(String emailAttribute, Boolean ldapPoisoningProtection,
            String ldapUrl,
            LdapSearchPattern search, String userDnPattern, boolean allowUserToAccessProfile, boolean autoCreateUser,
            boolean enabled)
    {
        this.emailAttribute = emailAttribute;
        this.ldapPoisoningProtection = ldapPoisoningProtection;
        this.ldapUrl = ldapUrl;
        this.search = search;
        this.userDnPattern = userDnPattern;
        this.allowUserToAccessProfile = allowUserToAccessProfile;
        this.autoCreateUser = autoCreateUser;
        this.enabled = enabled;
    }
}
