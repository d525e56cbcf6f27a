/*
 * Groups OAuth general settings with a String-keyed map of OAuthProviderSetting values, as bound
 * from bootstrap configuration, immutable through Lombok @Value.
 */
package org.jalrenor.access.server.bootstrap.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.Value;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;

@Value
public class OAuthConfiguration
{
    @JsonProperty("oAuthGeneralSettings")
    OAuthProvidersGeneralSettings oAuthGeneralSettings;
    /**
     * The JSON key is "oAuthProviderSettings", not the Java name oauthProviderSettingsMap, so
     * configuration files must use the annotated name.
     */
    @JsonProperty("oAuthProviderSettings")
    Map<String, OAuthProviderSetting> oauthProviderSettingsMap;

    @ConstructorProperties({"oAuthGeneralSettings", "oauthProviderSettingsMap"})
    public OAuthConfiguration(OAuthProvidersGeneralSettings oAuthGeneralSettings,
            Map<String, OAuthProviderSetting> oauthProviderSettingsMap)
    {
        this.oAuthGeneralSettings = oAuthGeneralSettings;
        this.oauthProviderSettingsMap = oauthProviderSettingsMap;
    }
}
