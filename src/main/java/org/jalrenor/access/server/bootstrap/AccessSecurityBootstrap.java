/*
 * Applies a one-shot security bootstrap YAML file when JFConfigReadyEvent fires, ordered by the
 * SECURITY_BOOTSTRAP position. It does nothing in multi-tenant mode or when the file is absent.
 * The file is parsed into SecurityBootstrap, and each section that is present (HTTP SSO, LDAP,
 * LDAP groups, Crowd, SAML, OAuth) is upserted through its own service. After a successful load
 * the file is removed, and a failed removal is only logged. A failed load throws
 * ConfigurationException before removal, so the file stays in place.
 */
package org.jalrenor.access.server.bootstrap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.bootstrap.model.LdapGroupConfigurationModel;
import org.jalrenor.access.server.bootstrap.model.OAuthConfiguration;
import org.jalrenor.access.server.bootstrap.model.SamlSettingsBootstrapModel;
import org.jalrenor.access.server.bootstrap.model.SecurityBootstrap;
import org.jalrenor.access.server.exception.ConfigurationException;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.service.auth.crowd.CrowdServiceImpl;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.auth.ldap.LdapGroupSettingStorage;
import org.jalrenor.access.server.service.auth.ldap.LdapSettingServiceImpl;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.jalrenor.access.server.service.auth.saml.SamlServiceImpl;
import org.jalrenor.access.server.service.jfconfig.JFConfigEventOrder;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.common.YamlUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

/**
 * Update the security configuration from bootstrap file at {client_home}/access/etc/bootstrap/security.yaml
 * <p>
 * File will be deleted when finished loading.
 * Configurations will be replaced if already exists.
 * <p>
 * File format example:
 * security:
 * http_sso:
 * enabled: true
 * remoteUserRequestVariable: "HTTP_AUTH_USER"
 * allowUserToAccessProfile: true
 * noAutoUserCreation: true
 * autoCreateGroups: true
 * syncGroups: true
 * ldap-settings:
 * ldap1:
 * enabled: false
 * emailAttribute: "unique2"
 * allowUserToAccessProfile: false
 * ldapUrl: "unique3"
 * userDnPattern: "{0},ou=e,o=e,c=e"
 * groupDnPattern: "{1},ou=e,o=e,c=e"
 * noAutoUserCreation: false
 * autoCreateGroups: false
 * managerDn: "unique4"
 * managerPassword: "unique5"
 * search:
 * searchFilter: "{0}"
 * searchSubTree: true
 * searchManagerPattern: "{3},ou=e,o=e,c=e"
 * searchBase: "ou=e,o=e,c=e"
 * groups-settings:
 * group1:
 * enabled: false
 * description: "desc"
 * strategy: "USERID"
 * replacePattern: ""
 * replaceWith: ""
 * nameFilter: ""
 * groupBase: "unique6"
 * groupMember: "unique7"
 * subTree: true
 * forceFullUsernameCompare: false
 * filter: ""
 */

@Service
@Slf4j
public class AccessSecurityBootstrap implements ApplicationListener<JFConfigReadyEvent>, Ordered {

    private final InternalAccessHome internalAccessHome;
    private final LdapSettingServiceImpl ldapSettingService;
    private final LdapGroupSettingStorage ldapGroupService;
    private final CrowdServiceImpl crowdService;
    private final HttpSsoSettingService httpSsoSettingService;
    private final SamlServiceImpl samlService;
    private final MultiTenantService multiTenantService;
    private final OAuthProvidersService oAuthProvidersService;


    public AccessSecurityBootstrap(InternalAccessHome internalAccessHome,
                                   LdapSettingServiceImpl ldapSettingService,
                                   LdapGroupSettingStorage ldapGroupService, CrowdServiceImpl crowdService, SamlServiceImpl samlService,
                                   HttpSsoSettingService httpSsoSettingService,
                                   MultiTenantService multiTenantService,
                                   OAuthProvidersService oAuthProvidersService) {
        this.internalAccessHome = internalAccessHome;
        this.ldapSettingService = ldapSettingService;
        this.ldapGroupService = ldapGroupService;
        this.crowdService = crowdService;
        this.samlService = samlService;
        this.httpSsoSettingService = httpSsoSettingService;
        this.multiTenantService = multiTenantService;
        this.oAuthProvidersService = oAuthProvidersService;
    }

    private boolean isBootstrapAuthenticationFileExists() {
        // Checks for the file on every call; init uses this to decide whether anything is applied
        // at all.
        return internalAccessHome.getBootstrapSecurityFile().exists();
    }

    public void init() {
        if (multiTenantService.isEnabled()) {
            // Skip bootstrap security in multi-tenant mode
            return;
        }

        if (isBootstrapAuthenticationFileExists()) {
            // If loading throws, the removal below is never reached and the file stays for the
            // next start.
            readAuthenticationSettingFromFile();
            try {
                internalAccessHome.removeBootstrapSecurityFile();
            } catch (Exception e) {
                // Startup continues when removal fails. Because the file still exists, the next
                // start would apply it again, upserting the same settings once more.
                log.warn("{}, consider removing the fail manually", internalAccessHome.getBootstrapSecurityFile().getAbsolutePath(), e);
            }
        }
    }


    private void readAuthenticationSettingFromFile() {
        File authenticationYamlFile = internalAccessHome.getBootstrapSecurityFile();

        try {
            // Sections are applied one by one, so a failure in a later section leaves the earlier
            // ones already upserted. Any exception, including runtime ones from the services, is
            // wrapped in ConfigurationException.
            loadConfigurationFromFile(authenticationYamlFile);
        } catch (Exception e) {
            log.error("Failed to read settings from bootstrap file ", e);
            throw new ConfigurationException("Failed to load bootstrap security configuration", e);
        }
    }


    private void loadConfigurationFromFile(File yaml) throws IOException {
        SecurityBootstrap securityFile = YamlUtils.getInstance().readValue(yaml, SecurityBootstrap.class);
        // A file without a security root applies nothing and is still removed by init.
        if (null != securityFile.getSecurity()) {
            if (null != securityFile.getSecurity().getHttpSsoSettings()) {
                httpSsoSettingService.upsertHttpSsoSettings(securityFile.getSecurity().getHttpSsoSettings());
            }

            if (null != securityFile.getSecurity().getLdapSettingsHashMap()) {
                loadLdapSettings(securityFile.getSecurity().getLdapSettingsHashMap());
            }

            if (null != securityFile.getSecurity().getLdapGroupsSettingHashMap()) {
                loadLdapGroupSetting(securityFile.getSecurity().getLdapGroupsSettingHashMap());
            }
            if (null != securityFile.getSecurity().getCrowdSettings()) {
                // Crowd is a single setting rather than a keyed map; it is converted with
                // toCrowdSettings and upserted directly.
                crowdService.upsertCrowdSetting(securityFile.getSecurity().getCrowdSettings().toCrowdSettings());
            }

            if (null != securityFile.getSecurity().getSamlSettingsHashMap()) {
                loadSamlSettings(securityFile.getSecurity().getSamlSettingsHashMap());
            }

            if (null != securityFile.getSecurity().getOAuthConfiguration()) {
                loadOAuthSettings(securityFile.getSecurity().getOAuthConfiguration());
            }
        }
    }

    private void loadOAuthSettings(OAuthConfiguration oAuthProviderConfiguration) {
        // Load OAuth general settings
        log.debug("Loading OAuth general settings from bootstrap file");
        // General OAuth settings are set before any provider is upserted.
        oAuthProvidersService.setGeneralSettings(oAuthProviderConfiguration.getOAuthGeneralSettings());
        // Load OAuth provider settings
        log.debug("Loading OAuth providers settings from bootstrap file");
        for (String name : oAuthProviderConfiguration.getOauthProviderSettingsMap().keySet()) {
            // The map key is used only to look up each provider. Unlike the LDAP and SAML loaders,
            // it is not written into the upserted value.
            oAuthProvidersService.upsert(oAuthProviderConfiguration.getOauthProviderSettingsMap().get(name));
        }
    }

    private void loadLdapSettings(HashMap<String, LdapSetting> ldapSettings) {
        for (String ldapKey : ldapSettings.keySet()) {
            LdapSetting setting = ldapSettings.get(ldapKey);
            // The YAML map key overrides any key inside the setting body; for example, the entry
            // under "ldap1" is upserted with key "ldap1".
            LdapSetting newSetting = setting.toBuilder().key(ldapKey).build();
            ldapSettingService.upsert(newSetting);
        }
    }

    private void loadLdapGroupSetting(HashMap<String, LdapGroupConfigurationModel> ldapGroupSettings) {
        for (String groupName : ldapGroupSettings.keySet()) {
            // The group name comes from the map key and is passed into the conversion.
            LdapGroupsSetting groupsSetting = ldapGroupSettings.get(groupName).toGroupSetting(groupName);
            ldapGroupService.upsert(groupsSetting);
        }
    }

    @Override
    public void onApplicationEvent(JFConfigReadyEvent event) {
        init();
    }

    @Override
    public int getOrder() {
        // Decides where this listener runs among the other JFConfigReadyEvent listeners.
        return JFConfigEventOrder.SECURITY_BOOTSTRAP.getOrder();
    }

    private void loadSamlSettings(HashMap<String, SamlSettingsBootstrapModel> samlSettingHashMap) {
        for (String name : samlSettingHashMap.keySet()) {
            SamlSetting setting = samlSettingHashMap.get(name).toSamlSettings();
            // The SAML setting's name is taken from its map key, overriding any name in the body.
            SamlSetting newSetting = setting.toBuilder().name(name).build();
            samlService.upsert(newSetting);
        }
    }
}
