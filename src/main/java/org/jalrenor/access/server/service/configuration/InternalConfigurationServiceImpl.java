package org.jalrenor.access.server.service.configuration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessSystemConfigurationImpl;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.configuration.migration.AccessConfigMigration;
import org.jalrenor.access.server.service.configuration.migration.AccessConfigMigrationVersion;
import org.jalrenor.access.server.service.lock.DistributedLockService;
import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.jalrenor.app.configuration.AppInternalConfigurationServiceBase;
import org.jalrenor.common.ConfigurationUpdateException;
import org.jalrenor.common.InvalidConfigurationValuesException;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.jalrenor.common.config.diff.MapToDiffConverter;
import org.jalrenor.config.service.ConfigurationStorageService;
import org.jalrenor.config.service.InternalConfigurationServiceBase;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings({"SpringJavaAutowiredFieldsWarningInspection", "FieldCanBeLocal"})
public class InternalConfigurationServiceImpl extends AppInternalConfigurationServiceBase<AccessConfiguration, MutableAccessConfiguration, AccessConfigurationImpl>
        implements Backupable<AccessConfiguration>, AccessInternalConfigurationService {
    private static final String REVOCABLE_EXPIRY_THRESHOLD_DIFF_STRING = "token.revocation.revocableExpiryThreshold".replace(".", "\u00bb");
    private static final String MIN_REVOCABLE_EXPIRY_THRESHOLD_DIFF_STRING = "token.revocation.minimumRevocableExpiry".replace(".", "\u00bb");
    private static final String PERSISTENT_EXPIRY_THRESHOLD_DIFF_STRING = "token.persistency.persistentExpiryThreshold".replace(".", "\u00bb");
    // The lock is treated as stale after 10 seconds (10000 ms).
    private static final long LOCK_STALE_DURATION = TimeUnit.SECONDS.toMillis(10);
    private static final int MAX_DELAY = 500;
    public static final String PATCH_LOCK_NAME = "config-patch";
    private final SystemConfiguration accessSystemConfig;
    private final ObjectMapper accessConfigValidator;
    private final MultiTenantService multiTenantService;
    private final DistributedLockService lockService;
    private final AccessNodeIdProvider nodeIdProvider;

    @Autowired
    public InternalConfigurationServiceImpl(ConfigurationStorageService<AccessConfiguration> configurationStorageService, AccessHome accessHome,
                                            ApplicationEventPublisher publisher, ModelMappingHelper modelMappingHelper,
                                            DiffFunctions diffFunctions, AccessSystemConfigurationImpl accessSystemConfig,
                                            MultiTenantService multiTenantService, DistributedLockService lockService,
                                            AccessNodeIdProvider nodeIdProvider) {
        super(configurationStorageService, accessHome, publisher, modelMappingHelper.createYamlMapper(), diffFunctions, AccessConfigurationImpl.class);
        this.accessSystemConfig = accessSystemConfig;
        this.accessConfigValidator = modelMappingHelper.createYamlMapperRaw(false);
        this.multiTenantService = multiTenantService;
        this.lockService = lockService;
        this.nodeIdProvider = nodeIdProvider;
    }

    @Override
    public void initializeConfiguration() {
        // Each tenant is initialised and then its stored configuration is migrated and sanitized
        // separately.
        multiTenantService.doForEachTenant(this::initMigrateSanitizeAndUpdateConfiguration, "InternalConfigurationServiceImpl - Unable to initializeConfiguration");
    }

    private void initMigrateSanitizeAndUpdateConfiguration() {
        super.initializeConfiguration();
        // The stored configuration is run through migration and sanitizing again, so it may be
        // rewritten at startup.
        migrateSanitizeAndUpdateConfiguration(toYaml(getConfiguration()));
    }

    protected InternalConfigurationServiceBase.PatchProcessor getPatchProcessor() {
        // Patch files go through the sanitizing path. Any failure is wrapped in
        // ConfigurationUpdateException.
        return (file) -> {
            try {
                patchingConfigurationFromFile(Files.readString(file.toPath()), diffFunctions);
            } catch (Exception ex) {
                throw new ConfigurationUpdateException(ex);
            }
        };
    }

    /**
     * Reads a configuration file and updates the configuration service.
     * Invalid values are sanitized before the update.
     */
    public void updateConfiguration(File configFile) {
        try {
            String newYamlConfig = Files.readString(configFile.toPath());
            // Unknown keys are only logged, not rejected.
            logUndefinedProperties(newYamlConfig);
            migrateSanitizeAndUpdateConfiguration(newYamlConfig);
        } catch (Exception ex) {
            throw new ConfigurationUpdateException(ex);
        }
    }

    @Override
    public void updateConfiguration(AccessConfiguration newConfiguration) {
        // With no stored configuration there is nothing to compare against, so the first
        // configuration is always stored.
        if (getConfiguration() == null) {
            super.updateConfiguration(newConfiguration);
            return;
        }
        List<DataDiff<?>> updatedDiffs = DiffMerger.diffToDataDiff(diffFunctions.diffFor(AccessConfigurationImpl.class,
                (AccessConfigurationImpl) getConfiguration(),
                (AccessConfigurationImpl) newConfiguration).getDiffs());
        // A configuration with no differences is not stored or published again.
        if (updatedDiffs.isEmpty()) {
            log.info("Current configurations are the same as the new configurations, no need for an update. No action was taken.");
            return;
        }
        super.updateConfiguration(newConfiguration);
    }

    /**
     * Every stored change is also written to the configuration history.
     */
    @Override
    public void updateConfiguration(AccessConfiguration newConfiguration, boolean ignorePublishError) {
        super.updateConfiguration(newConfiguration, ignorePublishError);
        publisher.publishEvent(new AccessConfigurationHistoryEvent("access", newConfiguration));
    }

    @Override
    public boolean atomicUpdateConfiguration(UnaryOperator<MutableAccessConfiguration> accessConfigurationFunction) {
        return atomicUpdateConfiguration(accessConfigurationFunction, false);
    }

    @Override
    public boolean atomicUpdateConfiguration(UnaryOperator<MutableAccessConfiguration> accessConfigurationFunction, boolean ignorePublishError) {
        acquireLock();
        try {
            // The latest stored configuration is reloaded under the lock, so the function sees
            // changes made by other nodes.
            reloadFromDb();
            AccessConfiguration updatedConfiguration = accessConfigurationFunction.apply(cloneMutableConfiguration());
            // The function returns null to signal that nothing changed. In that case this method
            // returns false and stores nothing.
            if (updatedConfiguration == null) {
                log.debug("No changes found, not updating configuration");
                return false;
            }
            // With ignorePublishError set, the two-argument base update is used instead of this
            // class's no-difference check.
            if (!ignorePublishError) {
                updateConfiguration(updatedConfiguration);
            } else {
                updateConfiguration(updatedConfiguration, true);
            }
            return true;
        } finally {
            lockService.release(PATCH_LOCK_NAME, nodeIdProvider.getId());
        }
    }

    /**
     * Merges a partial config yaml into the current configuration and sanitizes invalid values.
     */
    private void patchingConfigurationFromFile(String yamlToMerge, DiffFunctions diffFunctions) throws InvalidConfigurationValuesException {
        patchingConfiguration(yamlToMerge, diffFunctions, true);
    }

    @Override
    public void patchingConfigurationFromAPI(String yamlToMerge, DiffFunctions diffFunctions) throws InvalidConfigurationValuesException {
        patchingConfiguration(yamlToMerge, diffFunctions, false);
    }

    // synchronized orders patches within this node, and the named lock orders them across nodes.
    public synchronized void patchingConfiguration(String yamlToMerge, DiffFunctions diffFunctions, boolean sanitize)
            throws InvalidConfigurationValuesException {
        acquireLock();
        try {
            logUndefinedProperties(yamlToMerge);
            String mergedConfig = mergeNewPartialAndCurrentConfigurations(yamlToMerge, diffFunctions);
            // File patches are repaired and applied. API patches are validated and rejected with
            // InvalidConfigurationValuesException when invalid.
            if (sanitize) {
                migrateSanitizeAndUpdateConfiguration(mergedConfig);
            } else {
                migrateValidateAndUpdateConfiguration(mergedConfig);
            }
        } finally {
            lockService.release(PATCH_LOCK_NAME, nodeIdProvider.getId());
        }
    }

    private void logUndefinedProperties(String accessConfigYaml) {
        try {
            // The raw mapper is used only to detect unknown keys, and its result is discarded.
            // Parsing stops at the first unknown key, so at most one key is logged per call.
            accessConfigValidator.readValue(accessConfigYaml, AccessConfigurationImpl.class);
        } catch (UnrecognizedPropertyException upe) {
            // Path segments are joined with dots and indexes are attached directly. For example,
            // token, revocation, 0, foo gives token.revocation[0].foo.
            String fieldPath = upe.getPath().stream()
                    .map(this::refToFieldId)
                    .reduce((soFar, next) -> {
                        if (next.startsWith("[")) {
                            return soFar + next;
                        } else {
                            return soFar + "." + next;
                        }
                    }).orElse("");
            log.warn("Ignoring invalid key in access configuration: {}", fieldPath);
        } catch (Exception ignored) {
        }
    }

    private String refToFieldId(JsonMappingException.Reference ref) {
        if (ref.getFieldName() != null) {
            return ref.getFieldName();
        }
        return "[" + ref.getIndex() + "]";
    }

    public void migrateSanitizeAndUpdateConfiguration(String newYamlConfig) {
        // The version must be set before migrating, because migration works from the schema
        // version in the yaml.
        newYamlConfig = injectOldestConfigurationVersionIfMissing(newYamlConfig);
        String modifiedConfigYaml = AccessConfigMigration.migrate(newYamlConfig).toYamlString();
        // Invalid threshold values are repaired here with a warning instead of being rejected.
        AccessConfiguration modifiedAccessConfig = sanitizeRevocabilityAndPersistencyValues(modifiedConfigYaml);
        updateConfiguration(modifiedAccessConfig);
    }

    // If the lock is still held after waiting, the update goes ahead without it. Callers release
    // it in finally either way.
    private void acquireLock() {
        try {
            lockService.acquireWait(PATCH_LOCK_NAME, nodeIdProvider.getId(), LOCK_STALE_DURATION, MAX_DELAY);
        } catch (LockAlreadyAcquiredException e){
            log.warn("Could not acquire cross cluster lock for {}. Updating without acquiring the lock", PATCH_LOCK_NAME);
            log.debug("Could not acquire cross cluster lock for {}. Updating without acquiring the lock", PATCH_LOCK_NAME, e);
        }
    }

    @Override
    public void migrateValidateAndUpdateConfiguration(String newYamlConfig) throws InvalidConfigurationValuesException {
        newYamlConfig = injectOldestConfigurationVersionIfMissing(newYamlConfig);
        AccessConfiguration migratedAccessConfiguration = AccessConfigMigration.migrate(newYamlConfig).toAccessConfiguration();

        String deprecatedKeyErrMsg = returnErrorOnUsingDeprecatedConfigKeys(migratedAccessConfiguration);
        String invalidPersistencyValuesErrMsg = returnErrorOnInvalidPersistencyValues(migratedAccessConfiguration);
        // The deprecated-key message is reported in preference to the persistency message.
        if (deprecatedKeyErrMsg.isEmpty() && invalidPersistencyValuesErrMsg.isEmpty()) {
            // This calls the base update directly, so the no-difference check in this class's
            // updateConfiguration does not apply here.
            super.updateConfiguration(migratedAccessConfiguration);
        } else {
            throw new InvalidConfigurationValuesException(!deprecatedKeyErrMsg.isEmpty() ? deprecatedKeyErrMsg : invalidPersistencyValuesErrMsg);
        }
    }

    @Nullable
    @SuppressWarnings("RedundantMethodOverride")
    protected File getConfigSecretFile() {
        // No secret file is used for this configuration.
        return null;
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    protected AccessConfigurationImpl newDefaultInstance() {
        return new AccessConfigurationImpl(true);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    protected AccessConfigurationImpl getWithEncryptedSecretProperties(AccessConfiguration configuration) {
        // No properties are encrypted or decrypted, so the configuration is returned unchanged.
        return (AccessConfigurationImpl) configuration;
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    protected AccessConfigurationImpl getWithDecryptedSecretProperties(AccessConfiguration configuration) {
        return (AccessConfigurationImpl) configuration;
    }

    @Override
    public String backupKey() {
        return "config";
    }

    @Override
    public AccessConfiguration exportContent() {
        // The exported configuration has licenses set to null.
        return censorConfiguration(cloneMutableConfiguration());
    }

    /**
     * Make the configuration ready to export by nulling out ignored fields (the licenses).
     */
    private AccessConfiguration censorConfiguration(MutableAccessConfiguration configuration) {
        configuration.setLicenses(null);
        return configuration;
    }

    @Override
    public void importContent(AccessConfiguration content, boolean saas) {
        // In the saas migration scope, the import is skipped entirely.
        if (saas) {
            log.debug("Skipping {} import in saas migration scope", backupKey());
            return;
        }
        // Imported content goes through the same migrate and sanitize path as a configuration
        // file.
        migrateSanitizeAndUpdateConfiguration(toYaml(content));
    }

    @Override
    public TypeReference<AccessConfigurationImpl> type() {
        return new TypeReference<>() {
        };
    }

    @Override
    public SystemConfiguration getSystemConfiguration() {
        return accessSystemConfig;
    }

    private String injectLatestConfigurationVersionIfMissing(String newYamlConf) {
        AccessConfigurationImpl newConfig = toAccessConfiguration(newYamlConf);
        if (newConfig.getSchemaVersion() == 0) {
            newConfig.setSchemaVersion(AccessConfigMigrationVersion.getLatestVersion());
            newYamlConf = toYaml(newConfig);
        }
        return newYamlConf;
    }

    private String injectOldestConfigurationVersionIfMissing(String newYamlConf) {
        AccessConfigurationImpl newConfig = toAccessConfiguration(newYamlConf);
        // A yaml with no schema version (0) is assumed to be the oldest, so every migration step
        // runs on it.
        if (newConfig.getSchemaVersion() == 0) {
            newConfig.setSchemaVersion(AccessConfigMigrationVersion.getOldestVersion());
            newYamlConf = toYaml(newConfig);
        }
        return newYamlConf;
    }

    private String mergeNewPartialAndCurrentConfigurations(String yamlToMerge, DiffFunctions diffFunctions) {
        AccessConfigurationImpl accessConfiguration = toAccessConfiguration(yamlToMerge);

        //Get the update accessConfigurations to diff
        List<DataDiff<?>> updatedDiffs = DiffMerger.diffToDataDiff(diffFunctions.diffFor(AccessConfigurationImpl.class,
                newDefaultInstance(),
                accessConfiguration).getDiffs());

        //Get the modifications user made on the configurations to. (convert it from Map)
        Map<String, ?> toConvert = Optional.of(yamlUtils.readValue(yamlToMerge, new TypeReference<Map<String, ?>>() {}))
                .orElseGet(HashMap::new);
        //Get the user modifications on the default configurations.
        Set<DataDiff<?>> defaultDiffs = MapToDiffConverter.mapToListOfChanges(convertToMap(toConvert));

        List<DataDiff<?>> mergedDiffs = combine(updatedDiffs, defaultDiffs);

        // The merge base is reloaded so that a patch applies to the latest stored configuration
        // rather than a stale in-memory copy.
        reloadFromDb();
        AccessConfigurationImpl mergedAccessConfig = new DiffMerger(true).mergeDiffSelf(
                (AccessConfigurationImpl) cloneMutableConfiguration(), mergedDiffs);
        //Convert the collected configurations to yaml;
        return injectLatestConfigurationVersionIfMissing(toYaml(mergedAccessConfig));
    }

    /**
     * Converts a map/List of Maps structure, turning lower-hyphen keys into lower-camel keys.
     *
     * @param toConvert - The structure to convert
     * @return Returns a map that can be used in {@link MapToDiffConverter}
     */
    private Map<String, Object> convertToMap(Map<String, ?> toConvert) {
        Map<String, Object> map = new HashMap<>();
        // Hyphenated yaml keys such as revocable-expiry-threshold become revocableExpiryThreshold,
        // which matches the diff field names. Lists are walked recursively, and scalar values are
        // left unchanged.
        toConvert.forEach((k, v) -> map.put(CaseFormat.LOWER_HYPHEN.to(CaseFormat.LOWER_CAMEL, k), internalConvertToMap(v)));
        return map;
    }

    private Object internalConvertToMap(Object object) {
        if (object instanceof Map) {
            return convertToMap((Map<String, ?>) object);
        }
        if (object instanceof List) {
            return ((List<?>) object)
                    .stream()
                    .map(this::internalConvertToMap)
                    .collect(Collectors.toList());
        }
        return object;
    }

    /**
     * We collect the different diff of configurations provided by the user and default configurations to where the default
     * configurations cannot override the users actions.
     *
     * @param updatedDiffs  - User modified configurations
     * @param defaultDiffs- Default configurations
     * @return Returns a list of {@link DataDiff} that contains all the differences of the configurations to add
     */
    private List<DataDiff<?>> combine(List<DataDiff<?>> updatedDiffs, Set<DataDiff<?>> defaultDiffs) {
        ImmutableList.Builder<DataDiff<?>> builder = ImmutableList.<DataDiff<?>>builder()
                .addAll(updatedDiffs);
        Set<String> updatedFieldNames = updatedDiffs.stream()
                .map(DataDiff::getFieldName)
                .map(this::convertNewAndDeleted)
                .collect(Collectors.toSet());
        defaultDiffs.stream()
                .filter(diff -> updatedFieldNames.stream().noneMatch(diff.getFieldName()::startsWith))
                .forEach(builder::add);
        return builder.build();
    }

    /**
     * For field names ending with $$new, drops the last two path segments; any other name is left as is.
     *
     * @param key - The field name
     * @return Returns the correct field name
     */
    private String convertNewAndDeleted(String key) {
        // Only names ending in $$new are cut to their parent prefix. For example, a»b»c»d$$new
        // becomes a»b, so any default diff under a»b is dropped in combine.
        if (key.endsWith("$$new")) {
            String[] delimited = key.split("\u00bb");
            return String.join("\u00bb", Arrays.copyOfRange(delimited, 0, delimited.length - 2));
        }
        return key;
    }

    private String returnErrorOnInvalidPersistencyValues(AccessConfiguration newAccessConfig) {
        AccessConfigurationImpl oldAccessConfig = (AccessConfigurationImpl) getConfiguration();

        // When updating config for an instance where config was not initialized, compare to default config
        if (oldAccessConfig == null) {
            oldAccessConfig = newDefaultInstance();
        }

        List<DataDiff<?>> updatedDiffs = compareWithDefaultConfiguration((AccessConfigurationImpl) newAccessConfig);

        // Compare the old and new configs with each other to find out which fields were intended to be updated.
        // This will also allow us to check if the value intentionally changed or is just the default value kept.
        List<DataDiff<?>> configDiffChanges = compareWithCurrentConfigurations((AccessConfigurationImpl) newAccessConfig);

        boolean revocableExpiryThresholdChanged = didConfigurationValueChanged(REVOCABLE_EXPIRY_THRESHOLD_DIFF_STRING, updatedDiffs, configDiffChanges);
        boolean persistentExpiryThresholdChanged = didConfigurationValueChanged(PERSISTENT_EXPIRY_THRESHOLD_DIFF_STRING, updatedDiffs, configDiffChanges);

        // If either threshold changed, validate the pair.
        // If neither changed, we are running migration of a value that was already validated before
        if (revocableExpiryThresholdChanged || persistentExpiryThresholdChanged) {
            // The threshold that was not changed is taken from the stored configuration, or from
            // the default when none exists. This lets a change to just one field still be checked
            // against the other. For example, stored revocable 21600 with new persistent 30000
            // gives an error.
            long revocableExpiryThreshold = oldAccessConfig.getToken().getRevocation().getRevocableExpiryThreshold();
            long persistentExpiryThreshold = oldAccessConfig.getToken().getPersistency().getPersistentExpiryThreshold();

            if (revocableExpiryThresholdChanged) {
                revocableExpiryThreshold = newAccessConfig.getToken().getRevocation().getRevocableExpiryThreshold();
            }
            if (persistentExpiryThresholdChanged) {
                persistentExpiryThreshold = newAccessConfig.getToken().getPersistency().getPersistentExpiryThreshold();
            }

            // Negative values are not validated
            if (revocableExpiryThreshold >= 0 && persistentExpiryThreshold >= 0 && persistentExpiryThreshold > revocableExpiryThreshold) {
                return String.format("Found invalid Revocability and Persistency Access configuration! `persistent-expiry-threshold' cannot be larger than 'revocable-expiry-threshold' " +
                                "(revocableExpiryThreshold: %s, persistentExpiryThreshold: %s). " +
                                "Be aware that `persistent-expiry-threshold' config value will be changed and will be compared to the value of 'revocable-expiry-threshold'(=%s seconds). " +
                                "For more information about token lifecycle management see: docs.example/wiki/Access+Tokens",
                        revocableExpiryThreshold, persistentExpiryThreshold, revocableExpiryThreshold);
            }
        }
        return "";
    }

    private String returnErrorOnUsingDeprecatedConfigKeys(AccessConfiguration newAccessConfig) {
        List<DataDiff<?>> diffsFromDefaultConfig = compareWithDefaultConfiguration((AccessConfigurationImpl) newAccessConfig);

        // Compare the old and new configs with each other to find out which fields were intended to be updated.
        // This will also allow us to check if the value intentionally changed or is just the default value kept.
        List<DataDiff<?>> configDiffChanges = compareWithCurrentConfigurations((AccessConfigurationImpl) newAccessConfig);

        // The deprecated key counts as used only when it was set to a non-default value that
        // differs from the stored one.
        boolean deprecatedKeyWasUsed = didConfigurationValueChanged(MIN_REVOCABLE_EXPIRY_THRESHOLD_DIFF_STRING, diffsFromDefaultConfig, configDiffChanges);

        // Check if the deprecated config key was used. If it was, an error message is returned.
        // If it isn't used, we are running migration of a value that was already validated before
        if (deprecatedKeyWasUsed) {
            // This message is logged when sanitizing, and thrown when validating.
            return "Found invalid Access configuration key [`minimum-revocable-expiry']. The key [`minimum-revocable-expiry'] is deprecated, " +
                    "please use the key ['revocable-expiry-threshold'] instead.";
        }
        return "";
    }


    /**
     * Compares the new configuration with the default configuration to find differences.
     *
     * @param newAccessConfig the new access configuration to compare with the default configuration
     * @return a list of data differences between the new configuration and the default configuration
     */
    private List<DataDiff<?>> compareWithDefaultConfiguration(AccessConfigurationImpl newAccessConfig) {
        return DiffMerger.diffToDataDiff(diffFunctions.diffFor(AccessConfigurationImpl.class,
                newDefaultInstance(),
                newAccessConfig).getDiffs());
    }

    /**
     * Compares the new access configuration with the current configuration to find differences.
     * If the current configuration is null, it compares the new configuration with the default configuration.
     *
     * @param newAccessConfig the new access configuration to compare
     * @return a list of data differences between the new configuration and the current configuration, or the default configuration if the current configuration is null
     */
    private List<DataDiff<?>> compareWithCurrentConfigurations(AccessConfigurationImpl newAccessConfig) {
        AccessConfigurationImpl oldAccessConfig = (AccessConfigurationImpl) getConfiguration();

        if (oldAccessConfig == null) {
            return compareWithDefaultConfiguration(newAccessConfig);
        }

        return DiffMerger.diffToDataDiff(diffFunctions.diffFor(AccessConfigurationImpl.class,
                oldAccessConfig,
                newAccessConfig).getDiffs());
    }

    /**
     * Checks if a specific configuration value has changed between the old and new configurations.
     *
     * @param diffString       the name of the configuration value to check for changes
     * @param updatedDiffs     the list of new configurations that were updated
     * @param configDiffChanges the list of configurations that exist (before the update)
     * @return true if the configuration value has changed, false otherwise
     */
    private boolean didConfigurationValueChanged(String diffString,
                                                 List<DataDiff<?>> updatedDiffs,
                                                 List<DataDiff<?>> configDiffChanges) {
        // A field counts as changed only when it differs both from the stored configuration and
        // from the default, each with exactly one diff. A value unchanged from the stored one, or
        // set back to the default, is never treated as changed.
        return configDiffChanges.stream().filter(dataDiff -> dataDiff.getFieldName().equals(diffString)).count() == 1 &&
                updatedDiffs.stream().filter(dataDiff -> dataDiff.getFieldName().equals(diffString)).count() == 1;
    }

    /**
     * Remove both revocability and persistency invalid values.
     * Remove `minimum-revocable-expiry` if it was used, `revocable-expiry-threshold` is used in its place.
     * Update `persistent-expiry-threshold` to `revocable-expiry-threshold` if persistency is larger than revocability
     */
    private AccessConfigurationImpl sanitizeRevocabilityAndPersistencyValues(String newYamlConfig) {
        AccessConfigurationImpl accessConfig = toAccessConfiguration(newYamlConfig);

        // The deprecated key is cleared first, before the persistency check runs.
        String errMsg = returnErrorOnUsingDeprecatedConfigKeys(accessConfig);
        if (!errMsg.isEmpty()) {
            log.warn(errMsg);
            accessConfig.getToken().getRevocation().setMinimumRevocableExpiry(null);
        }

        errMsg = returnErrorOnInvalidPersistencyValues(accessConfig);
        // When the persistent threshold exceeds the revocable threshold, it is lowered to equal
        // it.
        if (!errMsg.isEmpty()) {
            log.warn(errMsg);
            long revocableExpiryThresholdInSec = accessConfig.getToken().getRevocation().getRevocableExpiryThreshold();
            accessConfig.getToken().getPersistency().setPersistentExpiryThreshold(revocableExpiryThresholdInSec);
        }

        return accessConfig;
    }

    private String toYaml(AccessConfiguration accessConfig) {
        return yamlUtils.valueToString(accessConfig);
    }

    private AccessConfigurationImpl toAccessConfiguration(String yamlConfig) {
        return yamlUtils.readValue(yamlConfig, AccessConfigurationImpl.class);
    }
}
