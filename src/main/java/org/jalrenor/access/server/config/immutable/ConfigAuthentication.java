/*
 * Read-only authentication settings under the security section: flags and strings, plus nested
 * sections for each realm kind and for mTLS, users and groups.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.List;

public interface ConfigAuthentication {
    boolean getDisableApiKeyCreation();
    /**
     * The key security.authentication.disable-api-key-authentication ends at this getter.
     */
    boolean getDisableApiKeyAuthentication();
    String getOverrideArtifactoryContextPath();
    String getPasswordEncryption();
    List<String> getEnabledRealms();
    ConfigMtls getMtls();
    ConfigUsers getUsers();
    ConfigGroups getGroups();
    /**
     * Every key path under security.authentication.ldap passes through this getter.
     */
    ConfigLdap getLdap();
    ConfigCrowd getCrowd();
    ConfigScim getScim();
    ConfigJfrogClientLogin getJfrogClientLogin();
    ConfigSaml getSaml();
    ConfigOauth getOauth();
    boolean getBasicAuthenticationEnabled();
    boolean getBasicAuthenticationEnforceMfa();
    boolean getDisableRememberMe();
    boolean getVerifyPasswordPolicy();
    boolean getPasswordAutocompleteEnabled();
}
