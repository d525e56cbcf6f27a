/*
 * Wraps a YAML configuration string so the inherited migration logic can read its schema version,
 * upgrade it through migrateIfNeeded and record the new version. toAccessConfiguration then parses
 * the resulting YAML into an AccessConfigurationImpl. migrate combines construction and migration,
 * and save does nothing, so the migrated result exists only in memory for the caller to read.
 */
package org.jalrenor.access.server.service.configuration.migration;

import jakarta.annotation.Nonnull;

import java.util.Collections;

import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.migration.api.yaml.YamlConfig;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.model.mapping.jackson.ModelMappingHelper;
import org.jalrenor.common.YamlUtils;

/**
 * Access YAML configuration that can be migrated between schema versions and converted to an {@link AccessConfiguration}.
 */
public class AccessConfigMigration extends YamlConfig {

    private final YamlUtils yamlUtils = ModelMappingHelper.createAccessYamlUtils();

    public AccessConfigMigration(@Nonnull String yamlConf) {
        super(yamlConf);
    }

    @Nonnull
    @Override
    public String getConfigName() {
        return "Access Yaml Configurations";
    }

    @Override
    @Nonnull
    public MigratableConfigVersion getConfigVersion() {
        // A missing schema-version is treated as "1"; a present value is turned into a string, so
        // a stored Long 2 becomes "2".
        Object confVersion = get("schema-version");
        if (confVersion == null) {
            return AccessConfigMigrationVersion.fromVersionString("1");
        }
        return AccessConfigMigrationVersion.fromVersionString(confVersion.toString());
    }

    @Nonnull
    @Override
    protected String getVersionFieldName() {
        return "schema-version";
    }

    /**
     * Writes the version as a Long, so "2" is stored as 2; a non-numeric version string makes
     * Long.valueOf throw NumberFormatException.
     */
    @Override
    public void updateVersion(@Nonnull MigratableConfigVersion version) {
        set(Collections.singletonList(getVersionFieldName()), Long.valueOf(version.getVersionString()));
    }

    @Override
    public void save() {
        // Nothing here
    }

    public AccessConfiguration toAccessConfiguration() {
        // Serializes the current, possibly migrated, YAML and reads it back with the
        // Access-specific mapper.
        return yamlUtils.readValue(toYamlString(), AccessConfigurationImpl.class);
    }

    public static AccessConfigMigration migrate(String confYaml) {
        AccessConfigMigration accessConfigMigration = new AccessConfigMigration(confYaml);
        // Migration happens here, so the returned object already holds the latest schema when
        // toAccessConfiguration is called.
        accessConfigMigration.migrateIfNeeded();
        return accessConfigMigration;
    }
}
