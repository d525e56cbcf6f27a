/*
 * Stores, validates and serves Vault configurations, and reads secrets through a lazily built
 * VaultClient that uses this service as its configuration provider. Every operation rereads the
 * whole list from the config service, changes it in memory and writes the whole list back, so a
 * save replaces any entry with the same key. Configurations leave through getConfigs and
 * saveConfig redacted with the master encryption wrapper and are unredacted before writing or
 * testing. Successful secret reads are audited, and collectUsage reports the number of
 * configurations per configuration type.
 */
package org.jalrenor.access.server.service.secrets;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.callhome.UsageCollector;
import org.jalrenor.access.server.service.callhome.client.Feature;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.common.JsonUtils;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Vault configurations are stored as a JSON array of {@link VaultConfigurationWrapper} under the
 * "vault.config" config key, with their secrets unredacted.
 */
@Service
public class VaultServiceImpl implements VaultService, VaultConfigurationProvider, UsageCollector {

    /**
     * Checked against the lower-cased key, so "System" or "DEFAULT" are rejected as well.
     */
    private static final Set<String> RESERVED_KEYS = ImmutableSet.of("system", "internal", "default");

    /**
     * A letter followed by at least one letter, digit, underscore or hyphen: "a" fails because the
     * trailing + needs a second character, while "a1" and "prod-eu_2" pass.
     */
    private static final Pattern PATTERN_VAULT_KEY = Pattern.compile("^[a-zA-Z][a-zA-Z_\\-0-9]+$");
    private final EncryptionWrapperService encryptionWrapperService;
    private final JFConfigService jfConfigService;
    private final VaultAuditor vaultAuditor;
    private final JsonUtils jsonMapper;


    private final TenantAwareLazyObject<VaultClient> vaultClient;

    private final TaskScheduler taskScheduler;

    public VaultServiceImpl(EncryptionWrapperService encryptionWrapperService, JFConfigService jfConfigService, VaultAuditor vaultAuditor, MultiTenantService multiTenantService, TaskScheduler taskScheduler) {
        this.jsonMapper = JsonUtils.getInstance();
        this.encryptionWrapperService = encryptionWrapperService;
        this.jfConfigService = jfConfigService;
        this.vaultAuditor = vaultAuditor;
        // The VaultClient is created only on first use through this supplier and receives this
        // service as its provider, so its lookups go through get(String).
        this.vaultClient = new TenantAwareLazyObject<>(() -> new VaultClient(this), multiTenantService);
        this.taskScheduler = taskScheduler;
    }

    @Override
    public List<VaultConfigurationWrapper> getConfigs() {
        ArrayList<VaultConfigurationWrapper> configurationWrappers = readConfig();
        ArrayList<VaultConfigurationWrapper> result = new ArrayList<>();
        for (VaultConfigurationWrapper wrapper : configurationWrappers) {
            // Each stored entry is redacted before it is returned, so this method never hands out
            // the stored secret values.
            result.add(wrapper.redact(encryptionWrapperService.getMasterEncryptionWrapper()));
        }
        return result;
    }

    @Override
    public VaultConfigurationWrapper saveConfig(VaultConfigurationWrapper vaultConfigurationWrapper) {
        // Validation runs before any read or write, so a bad key leaves storage untouched.
        validate(vaultConfigurationWrapper);
        ArrayList<VaultConfigurationWrapper> configurationWrappers = readConfig();
        // Key match is exact and case-sensitive, so "Prod" and "prod" are kept as separate
        // entries; a replaced entry moves to the end of the list.
        configurationWrappers.removeIf(c -> c.getKey().equals(vaultConfigurationWrapper.getKey()));
        configurationWrappers.add(vaultConfigurationWrapper);
        writeConfig(configurationWrappers);
        return vaultConfigurationWrapper.redact(encryptionWrapperService.getMasterEncryptionWrapper());
    }

    private void validate(VaultConfigurationWrapper vaultConfigurationWrapper) {
        if (RESERVED_KEYS.contains(vaultConfigurationWrapper.getKey().toLowerCase())) {
            throw new BadRequestException("'" + vaultConfigurationWrapper.getKey() + "' is a reserved vault key'");
        }
        if (!PATTERN_VAULT_KEY.matcher(vaultConfigurationWrapper.getKey()).matches()) {
            throw new BadRequestException("'" + vaultConfigurationWrapper.getKey() + "' is not a correct vault key (pattern :" + PATTERN_VAULT_KEY.pattern() + ")");
        }
    }

    @Override
    public void deleteConfig(String vaultKey) {
        ArrayList<VaultConfigurationWrapper> vaultConfigs = readConfig();
        // When nothing matched, the exception is thrown before writing, so storage is left as it
        // was.
        if (!vaultConfigs.removeIf(v -> v.getKey().equals(vaultKey))) {
            throw new NotFoundException("No Vault config found" );
        }
        writeConfig(vaultConfigs);
    }

    @Nonnull
    private ArrayList<VaultConfigurationWrapper> readConfig() {
        Optional<ConfigModel> configuration = jfConfigService.getConfigOptional("vault.config");
        // A missing config key gives an empty mutable list, which lets callers use removeIf and
        // add on the result.
        return configuration
                .map(configModel -> jsonMapper.<ArrayList<VaultConfigurationWrapper>>readValue(configModel.getConfig(), new TypeReference<ArrayList<VaultConfigurationWrapper>>() {
                }))
                .orElseGet(ArrayList::new);
    }

    private void writeConfig(List<VaultConfigurationWrapper> configurationWrappers) {
        List<VaultConfigurationWrapper> unredactedConfigs = new ArrayList<>();
        for (VaultConfigurationWrapper configurationWrapper : configurationWrappers) {
            // Entries arrive redacted from API callers and are turned back into their stored form
            // before serializing.
            unredactedConfigs.add(configurationWrapper.unredact(encryptionWrapperService.getMasterEncryptionWrapper()));
        }
        // Read again only to learn the current revision for the new one.
        Optional<ConfigModel> configuration = jfConfigService.getConfigOptional("vault.config");
        String json = jsonMapper.valueToString(unredactedConfigs);
        ConfigModel.Builder builder = ConfigModel.newBuilder()
                .setConfig(json)
                .setRevision(1L)
                .setIsSecret(true)
                .setConfigKey("vault.config");
        if (configuration.isPresent()) {
            // The first write stores revision 1; otherwise the stored revision plus one, e.g.
            // stored 4 is written as 5.
            builder = builder.setRevision(configuration.get().getRevision() + 1);
        }
        jfConfigService.setConfig(builder.build());
    }

    @Override
    public Optional<String> getSecretValue(URI uri) {
        Optional<String> value = vaultClient.get().get(uri, taskScheduler);
        if (value.isPresent()) {
            // Only secrets that were found are audited; an empty result is returned without an
            // audit entry.
            vaultAuditor.secretRead(uri);
        }
        return value;
    }

    @Override
    public VaultTestConnectionResult testConfig(VaultConfigurationWrapper vaultConfigurationWrapper) {
        // The configuration is unredacted first because the connection needs the real secret
        // values; nothing is saved by a test.
        return vaultClient.get().testConnection(vaultConfigurationWrapper.getConfig().unredact(encryptionWrapperService.getMasterEncryptionWrapper()), taskScheduler);
    }

    @Override
    public VaultConfiguration get(String vaultKey) {
        // Reads storage on every call and returns the configuration without redaction, or null
        // when the key is unknown, which VaultClient reports as a bad secret URI.
        return readConfig()
                .stream()
                .filter(c -> c.getKey().equals(vaultKey))
                .findFirst()
                .map(VaultConfigurationWrapper::getConfig)
                .orElse(null);
    }

    @Override
    public Feature collectUsage() {
        // Counts come from the redacted list, so collecting usage does not need the stored secret
        // values.
        List<VaultConfigurationWrapper> configs = getConfigs();
        Feature.FeatureBuilder featureBuilder = Feature.builder()
                .featureId("vault")
                .count(configs.size());

        Map<String, List<VaultConfigurationWrapper>> configByType = configs.stream()
                .collect(Collectors.groupingBy(w -> w.getConfig().getSimpleName()));

        for (Map.Entry<String, List<VaultConfigurationWrapper>> entry : configByType.entrySet()) {
            featureBuilder = featureBuilder.attribute(entry.getKey(), String.valueOf(entry.getValue().size()));
        }

        return featureBuilder.build();
    }
}
