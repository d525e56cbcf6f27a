/*
 * Stores OAuth provider settings and the global OAuth switch as JSON strings in the configuration
 * store. Each provider gets its own key, "oauth.provider.setting." plus its name, and the general
 * settings use one fixed key. Writes go through serialize, which encrypts a non-blank client
 * secret, and reads go through deserialize, which decrypts only when asked. create, update, delete
 * and upsert use a presence check or findSetting to choose between already-exists and not-found
 * errors. When no general settings are stored, reading them computes and saves a default.
 */
package org.jalrenor.access.server.service.auth.oauth;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;
import org.jalrenor.access.server.model.authentication.OAuthProvidersUrlData;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OAuthProvidersServiceImpl implements OAuthProvidersService {

    private final JFConfigService jfConfigService;
    private final CryptoService cryptoService;
    private final InternalConfigurationServicePool configurationServicePool;
    /**
     * Shared JSON mapper used for every read and write of stored settings.
     */
    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    public OAuthProvidersServiceImpl(
        JFConfigService jfConfigService,
        CryptoService cryptoService,
        InternalConfigurationServicePool configurationServicePool
    ) {
        this.jfConfigService = jfConfigService;
        this.cryptoService = cryptoService;
        this.configurationServicePool = configurationServicePool;
    }

    public void create(OAuthProviderSetting setting) {
        log.debug("Creating OAuth setting: {}", setting);
        // The key is built the same way in findSetting and getSetting, so a provider name maps to
        // exactly one entry, and list finds them all through the matching wildcard pattern.
        String confKey = "oauth.provider.setting." + setting.name();
        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isPresent()) {
            log.debug("OAuth setting already exists: {}", setting.name());
            throw new AlreadyExistsException(String.format("oauth configuration (%s) already exists", setting.name()));
        }
        // Ok to save
        jfConfigService.setConfigAtomic(confKey, prevValueIgnored -> serialize(setting));
    }

    public void update(OAuthProviderSetting setting) {
        log.debug("Updating OAuth setting: {}", setting.name());
        // findSetting throws NotFoundException for an unknown name, so update never creates a new
        // entry.
        String confKey = findSetting(setting.name());
        jfConfigService.setConfigAtomic(confKey, prevValueIgnored -> serialize(setting));
    }

    /**
     * Serialize the OAuthSetting object to a json string. Encrypt the secrets if needed.
     *
     * @param setting - The OAuthSetting object to serialize.
     * @return - The serialized OAuthProviderSetting json string.
     */
    private String serialize(OAuthProviderSetting setting) {
        // A blank or null secret is written as is, so no encryption call happens for providers
        // without one.
        if (StringUtils.isBlank(setting.clientSecret())) {
            return jsonUtils.writeValueAsString(setting);
        } else {
            return jsonUtils.writeValueAsString(
                setting.toBuilder().clientSecret(cryptoService.encryptIfNeeded(setting.clientSecret())).build());
        }
    }

    /**
     * Returns the config key only after confirming an entry exists; delete, update and upsert rely
     * on it as their not-found guard.
     */
    private String findSetting(String name) {
        String confKey = "oauth.provider.setting." + name;
        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isEmpty()) {
            log.debug("OAuth setting not found: {}", name);
            throw new NotFoundException(String.format("oauth configuration (%s) not found", name));
        }
        return confKey;
    }

    public void delete(String name) {
        String confKey = findSetting(name);
        jfConfigService.deleteConfig(confKey);
    }

    /**
     * Returns the requested OAuth Provider setting
     *
     * @param name        - The name of the OAuth Provider to find
     * @param decrypted   - Whether to decrypt the secrets or not
     * @return - The OAuth Provider setting object.
     */
    public Optional<OAuthProviderSetting> getSetting(String name, boolean decrypted) {
        // An absent key yields an empty Optional, and with decrypted false the secret stays in its
        // stored form.
        return jfConfigService.getConfigOptional("oauth.provider.setting." + name)
                              .map(ConfigModel::getConfig)
                              .map(config -> deserialize(config, decrypted));
    }

    @Override
    public List<OAuthProviderSetting> list() {
        // Entries whose stored value is blank are skipped before parsing, and secrets are never
        // decrypted here, so callers of list see the stored form.
        return jfConfigService.getConfigByPattern("oauth.provider.setting.*")
                              .stream()
                              .map(ConfigModel::getConfig)
                              .filter(StringUtils::isNotBlank)
                              .map(config -> deserialize(config, false))
                              .toList();
    }

    private OAuthProviderSetting deserialize(String config, boolean decrypted) {
        OAuthProviderSetting setting;
        setting = jsonUtils.readValue(config, OAuthProviderSetting.class);
        // Decryption is skipped for blank secrets, the same condition serialize uses for
        // encryption.
        if (decrypted && StringUtils.isNotBlank(setting.clientSecret())) {
            setting = setting.toBuilder().clientSecret(cryptoService.decryptIfNeeded(setting.clientSecret())).build();
        }
        return setting;
    }

    @Override
    public void setGeneralSettings(OAuthProvidersGeneralSettings settings) {
        jfConfigService.setConfigAtomic("oauth.providers.general.settings", prevValueIgnored -> jsonUtils.writeValueAsString(settings));
    }

    @Override
    public OAuthProvidersGeneralSettings getGeneralSettings() {
        // When nothing is stored, the fallback both computes and persists a default, so the first
        // read also performs a write.
        return jfConfigService.getConfigOptional("oauth.providers.general.settings")
                              .map(ConfigModel::getConfig)
                              .map(config -> jsonUtils.readValue(config, OAuthProvidersGeneralSettings.class))
                              .orElseGet(this::getDefaultGeneralOAuthSetting);
    }

    @Override
    public void upsert(OAuthProviderSetting setting) {
        // findSetting decides the branch: an existing entry is updated, and a NotFoundException
        // falls through to create.
        try {
            findSetting(setting.name());
            update(setting);
        } catch (NotFoundException e) {
            log.debug("OAuth setting already exists: {}", setting.name());
            create(setting);
        }
    }

    public List<OAuthProvidersUrlData> getOAuthProvidersUrlData() {
        List<String> enabledRealms = configurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getEnabledRealms();
        // Returns null, not an empty list, when the OAuth realm is not among the enabled realms,
        // which sets it apart from the empty list returned when the general switch is off.
        if (!enabledRealms.contains(Realm.OAUTH.getName())) {
            return null;
        }
        // With the general switch on, each enabled provider becomes one URL entry and disabled
        // ones are dropped.
        if (getGeneralSettings().enable()) {
            return list()
                .stream()
                .filter(OAuthProviderSetting::enabled)
                .map(this::createOAuthProvidersUrlData)
                .toList();
        }
        return Collections.emptyList();
    }

    private OAuthProvidersUrlData createOAuthProvidersUrlData(OAuthProviderSetting setting) {
        return OAuthProvidersUrlData.builder().name(setting.name())
            .url("/access/api/ui/oauth/authorization/" + setting.name())
            .type(setting.providerType())
            .build();
    }

    private OAuthProvidersGeneralSettings getDefaultGeneralOAuthSetting(){
        OAuthProvidersGeneralSettings.OAuthProvidersGeneralSettingsBuilder builder = OAuthProvidersGeneralSettings.builder();
        List<OAuthProviderSetting> providerSettingList = list();
        // The default enables OAuth only when exactly one provider exists and it is enabled; zero
        // providers, two providers, or one disabled provider leave enable at the builder's
        // default.
        if (providerSettingList.size() == 1 && providerSettingList.getFirst().enabled()) {
            builder.enable(true);
        }
        OAuthProvidersGeneralSettings generalSettings = builder.build();
        // Saving the default means later reads use the stored value instead of recomputing it from
        // the provider list.
        setGeneralSettings(generalSettings);
        return generalSettings;
    }
}
