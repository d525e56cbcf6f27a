/*
 * Stores and reads GitHub OIDC integration settings and identity mappings as JSON strings in a
 * key-value config service. Settings live under keys "oidc.github.setting." and mappings under
 * "oidc.github.identitymapping.", each followed by a name. Reads either list every entry matching
 * a wildcard pattern or fetch one key, then deserialize the stored JSON. Writes are built as maps
 * from key to a string-to-string converter and handed to setConfigsAtomic or setConfigAtomic, so
 * each new value is computed from the stored text. Deletes remove a single key.
 */
package org.jalrenor.access.server.service.integration.github;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class GithubOIDCConfigRepositoryImpl implements GithubOIDCConfigRepository {

    private final JFConfigService jfConfigService;

    public GithubOIDCConfigRepositoryImpl(JFConfigService jfConfigService) {
        this.jfConfigService = jfConfigService;
    }

    @Override
    public List<GithubOIDCConfig> getConfigs() {
        // The trailing "*" selects every settings key; results keep the service's order, and no
        // matches give an empty unmodifiable list from Stream.toList.
        final String configKeyPattern = "oidc.github.setting.*";
        List<ConfigModel> configs = jfConfigService.getConfigByPattern(configKeyPattern);
        return configs.stream()
                .map(configModel -> JsonUtils.getInstance().readValue(configModel.getConfig(), GithubOIDCConfig.class))
                .toList();
    }

    @Override
    public Optional<GithubOIDCConfig> getConfig(String repoFullName) {
        // An absent key yields Optional.empty instead of an exception; getMapping behaves the same
        // way for mappings.
        String key = "oidc.github.setting." + repoFullName;
        return jfConfigService.getConfigOptional(key)
                .map(configModel -> GithubUtils.deserialize(configModel.getConfig(), GithubOIDCConfig.class));
    }

    public List<IdentityMapping> getMappings() {
        final String configKeyPattern = "oidc.github.identitymapping.*";
        List<ConfigModel> configs = jfConfigService.getConfigByPattern(configKeyPattern);
        return configs.stream()
                .map(configModel -> JsonUtils.getInstance().readValue(configModel.getConfig(), IdentityMapping.class))
                .toList();
    }

    @Override
    public Optional<IdentityMapping> getMapping(String repoFullName) {
        String key = "oidc.github.identitymapping." + repoFullName;
        return jfConfigService.getConfigOptional(key)
                .map(configModel -> GithubUtils.deserialize(configModel.getConfig(), IdentityMapping.class));
    }

    @Override
    public void updatePRData(Map<String, GithubPRData> prData) {
        // For an entry keyed "acme/api" this builds the key "oidc.github.setting.acme/api" and a
        // converter that parses the current stored config and replaces only prData. Every other
        // config field keeps its stored value.
        Map<String, UnaryOperator<String>> convertors = prData.entrySet().stream()
                .map(entry -> {
                    String key = "oidc.github.setting." + entry.getKey();
                    UnaryOperator<String> converter = currentConfig -> {
                        GithubOIDCConfig updatedConfig = GithubUtils.deserialize(currentConfig, GithubOIDCConfig.class).toBuilder()
                                .prData(entry.getValue())
                                .build();
                        return GithubUtils.serialize(updatedConfig);
                    };

                    return Map.entry(key, converter);
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // All converters go to the service in a single setConfigsAtomic call rather than one call
        // per repository.
        jfConfigService.setConfigsAtomic(convertors);
    }

    @Override
    public void upsertConfigs(List<GithubOIDCConfig> configs) {
        final String prefix = "oidc.github.setting.";
        // The key comes from the OIDC config's name, not the repository full name. Two configs
        // with the same name make Collectors.toMap throw IllegalStateException before anything is
        // sent to the service.
        jfConfigService.setConfigsAtomic(buildConverters(configs, prefix, conf -> conf.oidcConfig().name()));
    }

    @Override
    public void upsertMappings(List<IdentityMapping> configMappings) {
        final String prefix = "oidc.github.identitymapping.";
        // Mapping keys use IdentityMapping::name and get the same whole-value replacement as
        // upsertConfigs.
        jfConfigService.setConfigsAtomic(buildConverters(configMappings, prefix, IdentityMapping::name));
    }

    @Override
    public void upsertMapping(String repoFullName, UnaryOperator<IdentityMapping> converter) {
        String configKey = "oidc.github.identitymapping." + repoFullName;
        // This is a read-modify-write of one mapping: the caller's converter sees the deserialized
        // current mapping, and its result is serialized back under the same key.
        UnaryOperator<String> updater = currentConfig -> {
            IdentityMapping currentMapping = GithubUtils.deserialize(currentConfig, IdentityMapping.class);
            IdentityMapping updatedMapping = converter.apply(currentMapping);
            return GithubUtils.serialize(updatedMapping);
        };

        jfConfigService.setConfigAtomic(configKey, updater);
    }

    @Override
    public void updateAllMappings(UnaryOperator<IdentityMapping> converter) {
        final String configKeyPattern = "oidc.github.identitymapping.*";
        List<ConfigModel> configs = jfConfigService.getConfigByPattern(configKeyPattern);
        // CollectionUtils.isEmpty is also true for a null list, so no stored mappings means
        // NotFoundException and no write.
        if (CollectionUtils.isEmpty(configs)) {
            throw new NotFoundException("No OIDC identity mappings found for GitHub integration.");
        }

        // Keys come from the listed entries, but each converter parses the string it receives when
        // the write runs, not the listed snapshot.
        Map<String, UnaryOperator<String>> converters = configs.stream()
                .collect(Collectors.toMap(ConfigModel::getConfigKey,
                        config -> currentConfig -> {
                            IdentityMapping mapping = JsonUtils.getInstance().readValue(currentConfig, IdentityMapping.class);
                            IdentityMapping updated = converter.apply(mapping);
                            return JsonUtils.getInstance().writeValueAsString(updated);
                        })
                );

        jfConfigService.setConfigsAtomic(converters);
    }

    @Override
    public void deleteMapping(String fullName) {
        jfConfigService.deleteConfig("oidc.github.identitymapping." + fullName);
    }

    @Override
    public void deleteConfig(String fullName) {
        jfConfigService.deleteConfig("oidc.github.setting." + fullName);
    }

    /**
     * Shared by both upsert methods: the key is prefix plus the item's name, and the converter
     * ignores the current stored string. As a result, each stored value is replaced whole by the
     * serialized item.
     */
    private <T> Map<String, UnaryOperator<String>> buildConverters(List<T> items, String prefix, Function<T, String> getName) {
        return items.stream()
                .map(item -> {
                    String key = prefix + getName.apply(item);
                    UnaryOperator<String> converter = currentConfig -> GithubUtils.serialize(item);
                    return Map.entry(key, converter);
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
