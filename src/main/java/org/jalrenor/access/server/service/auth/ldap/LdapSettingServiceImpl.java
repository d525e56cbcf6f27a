/*
 * Stores LDAP server settings as JSON text under config keys of the form "ldap.setting.<key>" and
 * reads them back as LdapSetting objects. Writes go through serialize, which encrypts the search
 * manager password inside the JSON. Reads go through deserialize, which decrypts the stored text
 * if needed, parses it and decrypts the password. replace and reorder write through callbacks that
 * receive the current stored value, so order and created time come from what is stored. collect
 * exports the settings with the password masked.
 */
package org.jalrenor.access.server.service.auth.ldap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.Nonnull;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.bootstrap.model.LdapSettingsConfigurationFileModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.auth.AuthSettingCollector;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.YamlUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LdapSettingServiceImpl implements LdapSettingService, AuthSettingCollector {

    private final JFConfigService jfConfigService;
    private final CryptoService cryptoService;
    private final LdapConnectionService connectionService;
    private final LdapGroupSettingStorage ldapGroupSettingStorage;
    private final YamlUtils yamlUtils = ModelMappingHelper.createAccessYamlUtils();

    public LdapSettingServiceImpl(JFConfigService jfConfigService,
                                  CryptoService cryptoService,
                                  LdapConnectionService connectionService,
                                  LdapGroupSettingStorage ldapGroupSettingStorage) {
        this.jfConfigService = jfConfigService;
        this.cryptoService = cryptoService;
        this.connectionService = connectionService;
        this.ldapGroupSettingStorage = ldapGroupSettingStorage;
    }

    @Override
    public List<LdapSetting> list() {
        // Blank stored entries are dropped, then entries whose decoded key is blank, which
        // includes any entry deserialize could not decrypt. Results sort by order, then created
        // time, so two order-0 settings created at 200 and 100 come out as 100, then 200.
        return jfConfigService.getConfigByPattern("ldap.setting.*").stream()
                .filter(model -> StringUtils.isNotBlank(model.getConfig()))
                .map(this::updateCreated)
                .filter(config -> StringUtils.isNotBlank(config.getKey()))
                .sorted(Comparator.comparingInt(LdapSetting::getOrder)
                                .thenComparingLong(LdapSetting::getCreated))
                .toList();
    }

    @Override
    public Optional<LdapSetting> get(String key) {
        // Uses the same decoding as list() but does not backfill the created time. An entry that
        // cannot be decrypted yields empty.
        return jfConfigService.getConfigOptional("ldap.setting." + key)
                .map(ConfigModel::getConfig)
                .map(origConfiguration -> deserialize(key, origConfiguration))
                .filter(config -> StringUtils.isNotBlank(config.getKey()));
    }

    public void create(LdapSetting ldapSetting) {
        String confKey = "ldap.setting." + ldapSetting.getKey();
        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        // An existing entry is never overwritten here; updates must go through replace or upsert.
        if (configModelOptional.isPresent()) {
            throw new AlreadyExistsException(String.format("ldap configuration (%s) already exists", ldapSetting.getKey()));
        }

        // The stored copy gets the current epoch millis as its created time, replacing any value
        // the caller set, and starts at revision 1.
        ConfigModel configModel = ConfigModel.newBuilder()
                .setConfigKey(confKey)
                .setConfig(serialize(ldapSetting.toBuilder()
                        .created(ClockUtils.epochMillis())
                        .build()))
                .setRevision(1)
                .build();

        jfConfigService.setConfig(configModel);
    }

    public void replace(LdapSetting ldapSetting) {
        String confKey = "ldap.setting." + ldapSetting.getKey();
        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isEmpty()) {
            throw new NotFoundException(String.format("ldap configuration (%s) not found", ldapSetting.getKey()));
        }
        // Created comes from the stored ConfigModel, not from the caller's setting, so a replace
        // keeps the setting's place in list()'s created-time tie-break.
        long created = configModelOptional.get().getCreated();
        // The order is read from the current value inside the atomic update.
        jfConfigService.setConfigAtomic(confKey, current -> serialize(ldapSetting.toBuilder()
                .created(created)
                .order(deserialize(confKey, current).getOrder())
                .build()));
    }

    public void upsert(LdapSetting ldapSetting) {
        String confKey = "ldap.setting." + ldapSetting.getKey();
        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        // Picks replace or create from a presence check. Both methods check again, so a create or
        // delete in between surfaces as their AlreadyExistsException or NotFoundException.
        if (configModelOptional.isPresent()) {
            replace(ldapSetting);
        } else {
            create(ldapSetting);
        }
    }

    public void reorder(List<String> keys) {
        // Each listed key gets a callback that rewrites only its order field to its index, and all
        // callbacks go to setConfigsAtomic together. For keys [b, a], b gets 0 and a gets 1.
        // Unlisted settings keep their order, and a key listed twice ends with its last index
        // because put replaces the earlier callback.
        Map<String, UnaryOperator<String>> converter = new HashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            String confKey = "ldap.setting." + keys.get(i);
            int position = i;
            UnaryOperator<String> operator = current -> {
                LdapSetting setting = deserialize(confKey, current);
                return serialize(setting.toBuilder().order(position).build());
            };
            converter.put(confKey, operator);
        }

        jfConfigService.setConfigsAtomic(converter);
    }

    public void delete(String key) {
        // Existence is checked through get(), so an entry that cannot be decrypted counts as not
        // found and is left in place.
        if (get(key).isEmpty()) {
            throw new NotFoundException("Ldap setting configuration not found. key: " + key);
        }
        // Group settings tied to this LDAP key are removed before the setting itself.
        ldapGroupSettingStorage.deleteAllAssociatedGroupSettings(key);
        jfConfigService.deleteConfig("ldap.setting." + key);
    }

    public void testConnection(LdapSetting ldapSetting) {
        connectionService.testConnection(ldapSetting);
    }

    private LdapSetting updateCreated(ConfigModel configModel) {
        LdapSetting setting = deserialize(configModel.getConfigKey(), configModel.getConfig());
        // JSON with no created time (0) takes the ConfigModel's created time, so list() can still
        // sort it.
        if (setting.getCreated() == 0) {
            return setting.toBuilder().created(configModel.getCreated()).build();
        }
        return setting;
    }

    @Nonnull
    private LdapSetting deserialize(String configKey, String origConfiguration) {
        String configuration;
        try {
            configuration = cryptoService.decryptIfNeeded(origConfiguration);
        } catch (Exception e) {
            // Maybe we can't read a correct master key or it was changed
            log.warn("Could not decrypt `{}`, different master.key might be in use. consider configuring `{}` again", configKey, configKey, e);
            // Returns a setting with no key set, which the blank-key filters in list() and get()
            // then drop.
            return LdapSetting.builder().build();
        }
        LdapSetting ldapSetting = JsonUtils.getInstance().readValue(configuration, LdapSetting.class);
        // The manager password was encrypted separately inside the JSON, so it is decrypted after
        // parsing.
        return passwordEncryption(ldapSetting, false);
    }

    @Override
    public JsonNode collect() {
        List<LdapSetting> ldapSettings = list();
        // With no settings, the result is null rather than an empty object. Otherwise each setting
        // becomes a child node named by its key.
        if (ldapSettings.isEmpty()) {
            return null;
        }

        ObjectNode result = yamlUtils.createObjectNode();
        ldapSettings.forEach(setting -> {
            String key = setting.getKey();
            if (key == null) {
                log.warn("LDAP setting does not have a key, skipping collection");
                return;
            }

            ObjectNode settingNode = (ObjectNode) yamlUtils.valueToTree(mapLdapSettings(setting));
            result.set(key, settingNode);
        });

        return result;
    }

    @Override
    public String getSettingName() {
        return "ldapSettings";
    }

    private String serialize(LdapSetting setting) {
        // The password is encrypted before writing, so the JSON handed to the config service holds
        // the encrypted form.
        return JsonUtils.getInstance().writeValueAsString(passwordEncryption(setting, true));
    }

    private LdapSetting passwordEncryption(LdapSetting ldapSetting, boolean encrypt) {
        // Settings with no search section or a blank manager password pass through unchanged.
        // Otherwise a copy is built with the password encrypted (encrypt true) or decrypted
        // (false).
        if (ldapSetting.getSearch() == null || StringUtils.isBlank(ldapSetting.getSearch().getManagerPassword())) {
            return ldapSetting;
        }
        String pass = encrypt
                ? cryptoService.encryptIfNeeded(ldapSetting.getSearch().getManagerPassword())
                : decryptManagerPassword(ldapSetting);
        return ldapSetting.toBuilder()
                .search(ldapSetting.getSearch().toBuilder().managerPassword(pass).build())
                .build();
    }

    private String decryptManagerPassword(LdapSetting ldapSetting) {
        try {
            return cryptoService.decryptIfNeeded(ldapSetting.getSearch().getManagerPassword());
        } catch (Exception e) {
            // Maybe we can't read a correct master key or it was changed
            log.warn("Could not decrypt manager password for `{}`, different master.key might be in use. " +
                    "consider configuring password again again", ldapSetting.getKey(), e);
            // The setting still loads, but with an empty manager password.
            return "";
        }
    }

    private LdapSettingsConfigurationFileModel mapLdapSettings(LdapSetting ldapSetting) {
        if (ldapSetting == null) {
            return null;
        }
        LdapSearchPattern searchPattern = ldapSetting.getSearch();
        if (searchPattern != null) {
            // A non-blank password becomes a fixed asterisk mask and a blank one becomes null, so
            // the export shows only whether a password is set.
            String managerPassword = StringUtils.isNotBlank(searchPattern.getManagerPassword()) ? "****************" : null;
            searchPattern = ldapSetting.getSearch().toBuilder().managerPassword(managerPassword).build();
        }

        // Key, order and created are not passed here, so they do not appear inside the exported
        // node.
        return new LdapSettingsConfigurationFileModel(
                ldapSetting.getEmailAttribute(),
                ldapSetting.isLdapPoisoningProtection(),
                ldapSetting.getLdapUrl(),
                searchPattern,
                ldapSetting.getUserDnPattern(),
                ldapSetting.isAllowUserToAccessProfile(),
                ldapSetting.isAutoCreateUser(),
                ldapSetting.isEnabled()
        );
    }
}
