package org.jalrenor.access.migration.api;

import jakarta.annotation.Nonnull;

import org.jalrenor.access.migration.ConfigMigrationRunner;

/**
 * A configuration that carries a version and can be brought to the current version by the converters of each later
 * version (see {@link ConfigMigrationRunner}).
 */
public interface MigratableConfig {

    @Nonnull
    String getConfigName();

    /**
     * The version the configuration is at now.
     */
    @Nonnull
    MigratableConfigVersion getConfigVersion();

    /**
     * Persists the converted configuration.
     */
    void save();

    /**
     * Records that the configuration is now at the given version.
     */
    void updateVersion(@Nonnull MigratableConfigVersion version);

    /**
     * Migrates this configuration to the current version if it is older.
     *
     * @return whether it was migrated
     */
    default boolean migrateIfNeeded() {
        return new ConfigMigrationRunner().migrateIfNeeded(this);
    }
}
