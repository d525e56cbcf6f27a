/*
 * Declares the configuration operations the REST layer and support bundle call. Reads return small
 * immutable spec objects or plain values, and most writes take the same spec type back. A few
 * writes take raw values instead: a realm list, a policy string or a boolean. Whole configurations
 * go in and out as text. Password policy rules are written through a builder-made object and read
 * back as a string map.
 */
package org.jalrenor.access.server.service.configuration;

import java.util.List;
import java.util.Map;

import org.jalrenor.common.InvalidConfigurationValuesException;

/**
 * Reading and changing the access configuration on behalf of the REST layer and the support bundle; each call checks
 * the caller's rights where the setting needs it.
 */
public interface ConfigurationService {
    /**
     * Takes a whole configuration as text and reports rejected values through
     * InvalidConfigurationValuesException, as updateConfigurationFromString does.
     */
    void mergeConfiguration(String newConfiguration) throws InvalidConfigurationValuesException;

    /**
     * Returns the whole access configuration as text, the counterpart of the two string-taking
     * update methods.
     */
    String getAccessConfigurationAsString();

    SharedConfigurationSpec getSharedConfigurationSpec();

    ProjectV2ClientEnabledSpec getProjectV2ClientEnabled();

    ShareWithAllEnabledSpec getShareWithAllEnabled();

    MTlsConfigurationSpec getMTlsConfigurationSpec();

    void setMTlsConfigurationSpec(MTlsConfigurationSpec settings);

    UserLockPolicyConfigSpec getUserLockPolicy();

    void setUserLockPolicy(UserLockPolicyConfigSpec spec);

    LdapConfigurationSpec getLdapConfiguration();

    AnonymousAccessSpec getAnonymousAccessEnabled();

    boolean getDisableRememberMe();

    boolean getVerifyPasswordPolicyEnabled();

    boolean getPasswordAutocompleteEnabled();

    /**
     * MFA enforcement for basic authentication is read and written as an
     * AuthenticationBasicConfigSpec rather than as a bare boolean.
     */
    AuthenticationBasicConfigSpec getBasicAuthenticationEnforceMfa();

    void setBasicAuthenticationEnforceMfa(AuthenticationBasicConfigSpec spec);

    void updateConfigurationFromString(String newConfiguration) throws InvalidConfigurationValuesException;

    EnabledRealmsSpec getEnabledRealms();

    /**
     * Takes the realm names directly, while getEnabledRealms wraps them in an EnabledRealmsSpec.
     */
    void setEnabledRealms(List<String> realms);

    BasicAuthenticationEnabledSpec getBasicAuthenticationEnabled();

    void setBasicAuthenticationEnabled(boolean enabled);

    PasswordEncryptionPolicySpec getPasswordEncryptionPolicy();

    void setPasswordEncryptionPolicy(String passwordEncryptionPolicy);

    TokenExpirationConfigSpec getTokenDefaultExpiry();

    void setTokenDefaultExpiry(TokenExpirationConfigSpec spec);

    boolean getTlsEnabled();

    PermissionsConfigSpec getPermissionsConfig();

    OauthConfigurationSpec getOauthConfiguration();

    void setOauthConfiguration(OauthConfigurationSpec spec);

    boolean getSamlPersistUserGroupsConfiguration();

    EnvironmentsConfigSpec getEnvironmentsConfig();

    /**
     * Returns a boolean outcome. The resulting rules can be read back through
     * getCurrentPasswordPolicy, which gives them as a map of strings rather than as a
     * PasswordPolicyConfig.
     */
    boolean updatePasswordPolicy(PasswordPolicyConfig passwordPolicyConfig, boolean keepOldValueIfNotOverWritten);

    Map<String, String> getCurrentPasswordPolicy();
}
