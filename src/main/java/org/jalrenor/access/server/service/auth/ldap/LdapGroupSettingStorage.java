/*
 * Stores LDAP group settings as JSON values in the config service, each under a key made of a
 * fixed prefix plus the setting name. Reads (`list`, `get`) fetch the raw values and pass them
 * through `decryptIfNeeded`, then parse the JSON. Along the way they drop blank values, values
 * that fail to decrypt and settings with a blank name. Writes serialize the setting with
 * `JsonUtils`: `create` fails if the key exists, `replace` fails if it is missing, and `upsert`
 * picks one of them after its own existence check. Deletions go through `get` or `list`, so only
 * entries those methods can read are matched.
 */
package org.jalrenor.access.server.service.auth.ldap;

import io.micrometer.core.instrument.util.StringUtils;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LdapGroupSettingStorage {

    public static final String LDAP_GROUP_CONF_KEY_PREFIX = "ldap.group.";
    /**
     * Glob-style key pattern passed to `getConfigByPattern` in `list`, covering every key under
     * the prefix.
     */
    public static final String LDAP_GROUP_CONF_KEY_PATTERN = LDAP_GROUP_CONF_KEY_PREFIX + "*";
    /**
     * Captures the part after the prefix, with the dots escaped so they match literally; for
     * example "ldap.group.admins" captures "admins".
     */
    public static final Pattern LDAP__GROUP_CONF_KEY_MATCHER = Pattern.compile(String.format("ldap\\.group\\.(.+)"));

    public final JFConfigService jfConfigService;
    public final CryptoService cryptoService;

    public LdapGroupSettingStorage(JFConfigService jfConfigService, CryptoService cryptoService) {
        this.jfConfigService = jfConfigService;
        this.cryptoService = cryptoService;
    }

    /**
     * Bad entries are skipped rather than thrown: blank raw values, values whose decryption failed
     * (turned into "" by `decryptConfiguration`) and parsed settings without a name are all
     * filtered out.
     */
    public Collection<LdapGroupsSetting> list() {
        return jfConfigService.getConfigByPattern(LDAP_GROUP_CONF_KEY_PATTERN)
                .stream()
                .filter(keyValue -> StringUtils.isNotBlank(keyValue.getConfig()))
                .map(keyValue -> decryptConfiguration(keyValue.getConfigKey(),keyValue.getConfig()))
                .filter(StringUtils::isNotBlank)
                .map(settings -> JsonUtils.getInstance().readValue(settings, LdapGroupsSetting.class))
                .filter(setting -> StringUtils.isNotBlank(setting.getName()))
                .toList();
    }

    /**
     * Returns empty when the key is absent, the stored value is blank, decryption fails or the
     * parsed name is blank. Here `name` is passed to `decryptConfiguration` only for its log
     * message.
     */
    public Optional<LdapGroupsSetting> get(String name) {
        return jfConfigService.getConfigOptional(LDAP_GROUP_CONF_KEY_PREFIX + name)
                .map(ConfigModel::getConfig)
                .filter(StringUtils::isNotBlank)
                .map(settings -> decryptConfiguration(name, settings))
                .filter(StringUtils::isNotBlank)
                .map(settings -> JsonUtils.getInstance().readValue(settings, LdapGroupsSetting.class))
                .filter(setting -> StringUtils.isNotBlank(setting.getName()));
    }

    /**
     * On any decryption error, logs a warning and returns "". The callers' `isNotBlank` filters
     * then drop that one entry, so it does not break the whole listing.
     */
    private String decryptConfiguration(String name, String config) {
        try {
            return cryptoService.decryptIfNeeded(config);
        } catch (Exception e) {
            //Don't block other workflows on failed decryption, configuration need to be re-configured
            log.warn("Could not decrypt ldap group setting `{}`, different master.key might be in use. consider configuring `{}` again",
                    name, name, e);
            return "";
        }
    }

    /**
     * The key comes from the setting name: for example, name "admins" gives key
     * "ldap.group.admins". A new entry always starts at revision 1.
     */
    public void create(LdapGroupsSetting ldapGroupsSetting) {

        String confKey = LDAP_GROUP_CONF_KEY_PREFIX + ldapGroupsSetting.getName();

        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isPresent()) {
            throw new AlreadyExistsException(MessageFormat.format("ldap group configuration ({0}) already exists",
                    ldapGroupsSetting.getName()));
        }

        ConfigModel configModel = ConfigModel.newBuilder()
                .setConfigKey(confKey)
                .setConfig(JsonUtils.getInstance().writeValueAsString(ldapGroupsSetting))
                .setRevision(1)
                .build();

        jfConfigService.setConfig(configModel);
    }

    /**
     * Checks existence once and then delegates, and each delegate checks existence again before
     * writing.
     */
    public void upsert(LdapGroupsSetting ldapGroupsSetting) {
        String confKey = LDAP_GROUP_CONF_KEY_PREFIX + ldapGroupsSetting.getName();

        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isPresent()) {
            replace(ldapGroupsSetting);
        } else {
            create(ldapGroupsSetting);
        }
    }

    /**
     * Requires that the key already exists, otherwise it throws `NotFoundException`.
     */
    public void replace(LdapGroupsSetting ldapGroupsSetting) {
        String confKey = LDAP_GROUP_CONF_KEY_PREFIX + ldapGroupsSetting.getName();

        Optional<ConfigModel> configModelOptional = jfConfigService.getConfigOptional(confKey);
        if (configModelOptional.isEmpty()) {
            throw new NotFoundException(MessageFormat.format("ldap group configuration ({0}) not found",
                    ldapGroupsSetting.getName()));
        }

        String configuration = JsonUtils.getInstance().writeValueAsString(ldapGroupsSetting);
        // The update function ignores the previous value, so the whole stored JSON is overwritten
        // with the new serialization.
        jfConfigService.setConfigAtomic(confKey, prevValueIgnored -> configuration);
    }

    /**
     * Existence is tested through `get`, so an entry that cannot be decrypted or has a blank name
     * counts as not found and is left in place.
     */
    public void delete(String name) {
        if (get(name).isEmpty()) {
            throw new NotFoundException("Ldap group configuration not found. name: " + name);
        }
        jfConfigService.deleteConfig(LDAP_GROUP_CONF_KEY_PREFIX + name);
    }

    /**
     * Matches against `list()`, so only readable, named settings are considered. `Objects.equals`
     * lets a null key match settings whose `ldapSettingKey` is null. Collecting into a Set removes
     * duplicate keys before the bulk delete.
     */
    public void deleteAllAssociatedGroupSettings(String ldapSettingsKey) {
        Set<String> configKeysToDelete = list().stream()
                .filter(setting -> Objects.equals(ldapSettingsKey, setting.getLdapSettingKey()))
                .map(setting -> LDAP_GROUP_CONF_KEY_PREFIX + setting.getName())
                .collect(Collectors.toSet());

        jfConfigService.deleteConfigs(configKeysToDelete);
    }

}
