package org.jalrenor.access.server.config.mapping;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

import lombok.Generated;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.config.mutable.MutableConfigAuthentication;
import org.jalrenor.access.server.service.security.PasswordEncryption;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
public class ConfigAuthenticationImpl extends ConfigImplBase<ConfigAuthenticationImpl> implements MutableConfigAuthentication {

    private Boolean hideBasicLogin;
    private Boolean hideSsoProviders;
    private String passwordEncryption;
    private Boolean basicAuthenticationEnabled;
    private Boolean passwordAutocompleteEnabled;
    private Boolean basicAuthenticationEnforceMfa;
    private Boolean disableApiKeyCreation;
    private Boolean disableApiKeyAuthentication;
    private String overrideArtifactoryContextPath;

    private static final List<String> ALLOWED_REALMS = List.of(Realm.INTERNAL.getName(), Realm.LDAP.getName(), Realm.CROWD.getName(),
            Realm.JIRA.getName(), Realm.HTTPSSO.getName(), Realm.MTLS.getName(), Realm.SAML.getName(), Realm.OAUTH.getName());

    private static final List<String> DEFAULT_REALMS = List.of(Realm.INTERNAL.getName(), Realm.LDAP.getName(),
    Realm.CROWD.getName(), Realm.JIRA.getName(), Realm.HTTPSSO.getName(), Realm.MTLS.getName(), Realm.SAML.getName());

    private List<String> enabledRealms;
    private final ConfigScimImpl scim = new ConfigScimImpl();
    private final ConfigMtlsImpl mtls = new ConfigMtlsImpl();
    private final ConfigUsersImpl users = new ConfigUsersImpl();
    private final ConfigLdapImpl ldap = new ConfigLdapImpl();
    private final ConfigGroupsImpl groups = new ConfigGroupsImpl();
    private final ConfigCrowdImpl crowd = new ConfigCrowdImpl();
    private final ConfigSamlImpl saml = new ConfigSamlImpl();
    private final ConfigOauthImpl oauth = new ConfigOauthImpl();
    private final ConfigJfrogClientLoginImpl jfrogClientLogin = new ConfigJfrogClientLoginImpl();
    private Boolean disableRememberMe;
    private Boolean verifyPasswordPolicy;
    private Boolean userPlugin;

    // ===== Getters and Setter =====

    public boolean getHideSsoProviders() {
        return Optional.ofNullable(hideSsoProviders).orElse(false);
    }

    public void setHideSsoProviders(boolean hideSsoProviders) {
        this.hideSsoProviders = hideSsoProviders;
    }

    @Override
    public void setDisableApiKeyCreation(boolean disableApiKeyCreation) {
        this.disableApiKeyCreation = disableApiKeyCreation;
    }

    @Override
    public void setDisableApiKeyAuthentication(boolean disableApiKeyAuthentication) {
        this.disableApiKeyAuthentication = disableApiKeyAuthentication;
    }

    public void setOverrideArtifactoryContextPath(String overrideArtifactoryContextPath) {
        this.overrideArtifactoryContextPath = overrideArtifactoryContextPath;
    }

    @Override
    public boolean getDisableApiKeyCreation() {
        return Optional.ofNullable(disableApiKeyCreation).orElse(true);
    }

    @Override
    public boolean getDisableApiKeyAuthentication() {
        return Optional.ofNullable(disableApiKeyAuthentication).orElse(false);
    }

    @Override
    public String getOverrideArtifactoryContextPath() {
        return Optional.ofNullable(overrideArtifactoryContextPath).orElse("/artifactory");
    }

    public boolean getHideBasicLogin() {
        return Optional.ofNullable(hideBasicLogin).orElse(false);
    }

    public void setHideBasicLogin(boolean hideBasicLogin) {
        this.hideBasicLogin = hideBasicLogin;
    }

    @Override
    public String getPasswordEncryption() {
        return Optional.ofNullable(passwordEncryption).orElse("supported");
    }

    @Override
    public void setPasswordEncryption(String passwordEncryption) {
        this.passwordEncryption = ConfigArgUtils.requireSatisfies(PasswordEncryption.PASSWORD_ENCRYPTION_TYPES::contains, passwordEncryption,
                "Unknown type for password-encryption");
    }

    @Override
    public List<String> getEnabledRealms() {
        return Optional.ofNullable(enabledRealms).orElse(DEFAULT_REALMS);
    }

    @Override
    public void setEnabledRealms(List<String> realmsList) {
        this.enabledRealms = realmsList == null
                ? null
                : ConfigArgUtils.requireSatisfies(ALLOWED_REALMS::containsAll,
                realmsList.stream().distinct().toList(),
                String.format("Unrecognized authentication realm. allowed: %s, requested: %s", ALLOWED_REALMS, realmsList));
    }

    @Override
    @Nonnull
    public ConfigMtlsImpl getMtls() {
        return mtls;
    }

    @Override
    @Nonnull
    public ConfigUsersImpl getUsers() {
        return users;
    }

    @Override
    @Nonnull
    public ConfigGroupsImpl getGroups() {
        return groups;
    }

    @Override
    @Nonnull
    public ConfigLdapImpl getLdap() {
        return ldap;
    }

    @Override
    @Nonnull
    public ConfigCrowdImpl getCrowd() {
        return crowd;
    }

    @Override
    @Nonnull
    public ConfigScimImpl getScim() {
        return scim;
    }

    @Override
    @Nonnull
    public ConfigJfrogClientLoginImpl getJfrogClientLogin() {
        return jfrogClientLogin;
    }

    @Override
    @Nonnull
    public ConfigSamlImpl getSaml() {
        return saml;
    }

    @Override
    @Nonnull
    public ConfigOauthImpl getOauth() {
        return oauth;
    }

    @Override
    public boolean getBasicAuthenticationEnabled() {
        return Optional.ofNullable(basicAuthenticationEnabled).orElse(true);
    }

    @Override
    public void setBasicAuthenticationEnabled(Boolean basicAuthenticationEnabled) {
        this.basicAuthenticationEnabled = basicAuthenticationEnabled;
    }

    @Override
    public boolean getBasicAuthenticationEnforceMfa() { return Optional.ofNullable(basicAuthenticationEnforceMfa).orElse(false); }

    @Override
    public void setBasicAuthenticationEnforceMfa(Boolean basicAuthenticationEnforceMfa) {
        this.basicAuthenticationEnforceMfa = basicAuthenticationEnforceMfa;
    }

    @Override
    public boolean getDisableRememberMe() {
        return Optional.ofNullable(disableRememberMe).orElse(false);
    }

    public void setDisableRememberMe(boolean disableRememberMe) {
        this.disableRememberMe = disableRememberMe;
    }

    @Override
    public boolean getVerifyPasswordPolicy() {
        return Optional.ofNullable(verifyPasswordPolicy).orElse(false);
    }

    public void setVerifyPasswordPolicy(boolean verifyPasswordPolicy) {
        this.verifyPasswordPolicy = verifyPasswordPolicy;
    }

    public void setPasswordAutocompleteEnabled(Boolean passwordAutocompleteEnabled) {
        this.passwordAutocompleteEnabled = passwordAutocompleteEnabled;
    }

    @Override
    public boolean getPasswordAutocompleteEnabled() {
        return Optional.ofNullable(passwordAutocompleteEnabled).orElse(true);
    }

    public boolean getUserPlugin() {
        return Optional.ofNullable(userPlugin).orElse(false);
    }

    public void setUserPlugin(boolean userPlugin) {
        this.userPlugin = userPlugin;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigAuthenticationImpl other)) {
            return false;
        }
        if (!other.canEqual(this)) {
            return false;
        }
        if (getHideBasicLogin() != other.getHideBasicLogin()) {
            return false;
        }
        if (getHideSsoProviders() != other.getHideSsoProviders()) {
            return false;
        }
        if (getBasicAuthenticationEnabled() != other.getBasicAuthenticationEnabled()) {
            return false;
        }
        if (getPasswordAutocompleteEnabled() != other.getPasswordAutocompleteEnabled()) {
            return false;
        }
        if (getBasicAuthenticationEnforceMfa() != other.getBasicAuthenticationEnforceMfa()) {
            return false;
        }
        if (getDisableApiKeyCreation() != other.getDisableApiKeyCreation()) {
            return false;
        }
        if (getDisableApiKeyAuthentication() != other.getDisableApiKeyAuthentication()) {
            return false;
        }
        if (getDisableRememberMe() != other.getDisableRememberMe()) {
            return false;
        }
        if (getVerifyPasswordPolicy() != other.getVerifyPasswordPolicy()) {
            return false;
        }
        if (getUserPlugin() != other.getUserPlugin()) {
            return false;
        }
        Object this$passwordEncryption = getPasswordEncryption();
        Object other$passwordEncryption = other.getPasswordEncryption();
        if (this$passwordEncryption == null ? other$passwordEncryption != null
                : !this$passwordEncryption.equals(other$passwordEncryption)) {
            return false;
        }
        Object this$overrideArtifactoryContextPath = getOverrideArtifactoryContextPath();
        Object other$overrideArtifactoryContextPath = other.getOverrideArtifactoryContextPath();
        if (this$overrideArtifactoryContextPath == null ? other$overrideArtifactoryContextPath != null
                : !this$overrideArtifactoryContextPath.equals(other$overrideArtifactoryContextPath)) {
            return false;
        }
        Object this$enabledRealms = getEnabledRealms();
        Object other$enabledRealms = other.getEnabledRealms();
        if (this$enabledRealms == null ? other$enabledRealms != null : !this$enabledRealms.equals(other$enabledRealms)) {
            return false;
        }
        Object this$scim = getScim();
        Object other$scim = other.getScim();
        if (this$scim == null ? other$scim != null : !this$scim.equals(other$scim)) {
            return false;
        }
        Object this$mtls = getMtls();
        Object other$mtls = other.getMtls();
        if (this$mtls == null ? other$mtls != null : !this$mtls.equals(other$mtls)) {
            return false;
        }
        Object this$users = getUsers();
        Object other$users = other.getUsers();
        if (this$users == null ? other$users != null : !this$users.equals(other$users)) {
            return false;
        }
        Object this$ldap = getLdap();
        Object other$ldap = other.getLdap();
        if (this$ldap == null ? other$ldap != null : !this$ldap.equals(other$ldap)) {
            return false;
        }
        Object this$groups = getGroups();
        Object other$groups = other.getGroups();
        if (this$groups == null ? other$groups != null : !this$groups.equals(other$groups)) {
            return false;
        }
        Object this$crowd = getCrowd();
        Object other$crowd = other.getCrowd();
        if (this$crowd == null ? other$crowd != null : !this$crowd.equals(other$crowd)) {
            return false;
        }
        Object this$saml = getSaml();
        Object other$saml = other.getSaml();
        if (this$saml == null ? other$saml != null : !this$saml.equals(other$saml)) {
            return false;
        }
        Object this$oauth = getOauth();
        Object other$oauth = other.getOauth();
        if (this$oauth == null ? other$oauth != null : !this$oauth.equals(other$oauth)) {
            return false;
        }
        Object this$jfrogClientLogin = getJfrogClientLogin();
        Object other$jfrogClientLogin = other.getJfrogClientLogin();
        if (this$jfrogClientLogin == null ? other$jfrogClientLogin != null
                : !this$jfrogClientLogin.equals(other$jfrogClientLogin)) {
            return false;
        }
        return true;
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof ConfigAuthenticationImpl;
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (getHideBasicLogin() ? 79 : 97);
        result = result * PRIME + (getHideSsoProviders() ? 79 : 97);
        result = result * PRIME + (getBasicAuthenticationEnabled() ? 79 : 97);
        result = result * PRIME + (getPasswordAutocompleteEnabled() ? 79 : 97);
        result = result * PRIME + (getBasicAuthenticationEnforceMfa() ? 79 : 97);
        result = result * PRIME + (getDisableApiKeyCreation() ? 79 : 97);
        result = result * PRIME + (getDisableApiKeyAuthentication() ? 79 : 97);
        result = result * PRIME + (getDisableRememberMe() ? 79 : 97);
        result = result * PRIME + (getVerifyPasswordPolicy() ? 79 : 97);
        result = result * PRIME + (getUserPlugin() ? 79 : 97);
        Object $passwordEncryption = getPasswordEncryption();
        result = result * PRIME + ($passwordEncryption == null ? 43 : $passwordEncryption.hashCode());
        Object $overrideArtifactoryContextPath = getOverrideArtifactoryContextPath();
        result = result * PRIME
                + ($overrideArtifactoryContextPath == null ? 43 : $overrideArtifactoryContextPath.hashCode());
        Object $enabledRealms = getEnabledRealms();
        result = result * PRIME + ($enabledRealms == null ? 43 : $enabledRealms.hashCode());
        Object $scim = getScim();
        result = result * PRIME + ($scim == null ? 43 : $scim.hashCode());
        Object $mtls = getMtls();
        result = result * PRIME + ($mtls == null ? 43 : $mtls.hashCode());
        Object $users = getUsers();
        result = result * PRIME + ($users == null ? 43 : $users.hashCode());
        Object $ldap = getLdap();
        result = result * PRIME + ($ldap == null ? 43 : $ldap.hashCode());
        Object $groups = getGroups();
        result = result * PRIME + ($groups == null ? 43 : $groups.hashCode());
        Object $crowd = getCrowd();
        result = result * PRIME + ($crowd == null ? 43 : $crowd.hashCode());
        Object $saml = getSaml();
        result = result * PRIME + ($saml == null ? 43 : $saml.hashCode());
        Object $oauth = getOauth();
        result = result * PRIME + ($oauth == null ? 43 : $oauth.hashCode());
        Object $jfrogClientLogin = getJfrogClientLogin();
        result = result * PRIME + ($jfrogClientLogin == null ? 43 : $jfrogClientLogin.hashCode());
        return result;
    }
}
