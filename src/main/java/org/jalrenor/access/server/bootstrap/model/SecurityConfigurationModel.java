/*
 * Immutable target for deserializing bootstrap security settings, where each JsonProperty binds a
 * JSON key to a field whose Java name may differ.
 */
package org.jalrenor.access.server.bootstrap.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

import lombok.Value;

import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.jalrenor.access.server.model.authentication.LdapSetting;

@Value
public class SecurityConfigurationModel {

    @JsonProperty("httpSsoSettings")
    HttpSsoSetting httpSsoSettings;

    /**
     * Filled from a JSON object under "ldapSettings", holding one LdapSetting per string key.
     */
    @JsonProperty("ldapSettings")
    HashMap<String, LdapSetting> ldapSettingsHashMap;

    @JsonProperty("ldapGroupSettings")
    HashMap<String, LdapGroupConfigurationModel> ldapGroupsSettingHashMap;

    @JsonProperty("crowdSettings")
    CrowdSettingsBootstarpModel crowdSettings;

    @JsonProperty("samlSettings")
    HashMap<String, SamlSettingsBootstrapModel> samlSettingsHashMap;

    /**
     * The plural JSON key binds to one OAuthConfiguration object, not a collection.
     */
    @JsonProperty("oAuthConfigurations")
    OAuthConfiguration oAuthConfiguration;
}
