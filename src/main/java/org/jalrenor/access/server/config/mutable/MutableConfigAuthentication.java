/*
 * Writable authentication settings. It adds setters for the API-key switches, password encryption
 * and enabled realms. Getters for each login method are narrowed to mutable subtypes, so nested
 * settings can be edited in place.
 */
package org.jalrenor.access.server.config.mutable;

import java.util.List;
import org.jalrenor.access.server.config.immutable.ConfigAuthentication;

public interface MutableConfigAuthentication extends ConfigAuthentication {
    void setDisableApiKeyCreation(boolean disableApiKeyCreation);
    void setDisableApiKeyAuthentication(boolean disableApiKeyAuthentication);
    void setPasswordEncryption(String passwordEncryption);
    void setEnabledRealms(List<String> realmsList);
    @Override
    MutableConfigMtls getMtls();
    @Override
    MutableConfigUsers getUsers();
    @Override
    MutableConfigGroups getGroups();
    @Override
    MutableConfigLdap getLdap();
    @Override
    MutableConfigCrowd getCrowd();
    @Override
    MutableConfigScim getScim();
    @Override
    MutableConfigJfrogClientLogin getJfrogClientLogin();
    @Override
    MutableConfigSaml getSaml();
    @Override
    MutableConfigOauth getOauth();
    /**
     * Takes a boxed Boolean, unlike the primitive setters above, so this setter and the next one
     * can take null.
     */
    void setBasicAuthenticationEnabled(Boolean basicAuthenticationEnabled);
    void setBasicAuthenticationEnforceMfa(Boolean basicAuthenticationEnforceMfa);
}
