package org.jalrenor.access.migration;

import jakarta.annotation.Nonnull;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.MigratableConfig;
import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;

/**
 * Brings a configuration from its version to the current (last) one: runs the converters of every later version in
 * order, then saves the configuration and records the current version.
 */
@Slf4j
public class ConfigMigrationRunner {

    /**
     * @return true if the configuration was migrated, false if it already was at the current version
     * @throws IllegalStateException if the configuration's version is not among its versions
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean migrateIfNeeded(@Nonnull MigratableConfig config) {
        MigratableConfigVersion fromVersion = config.getConfigVersion();
        List<MigratableConfigVersion> versions = fromVersion.allVersions();
        int fromIndex = versions.indexOf(fromVersion);
        if (fromIndex < 0) {
            throw new IllegalStateException("Version " + fromVersion.getVersionString() + " of " + config.getConfigName()
                    + " is not a known version");
        }
        MigratableConfigVersion currentVersion = versions.get(versions.size() - 1);
        if (fromIndex == versions.size() - 1) {
            log.debug("{} is at the current version {}", config.getConfigName(), currentVersion.getVersionString());
            return false;
        }
        log.info("Migrating {} from version {} to version {}", config.getConfigName(),
                fromVersion.getVersionString(), currentVersion.getVersionString());
        for (MigratableConfigVersion version : versions.subList(fromIndex + 1, versions.size())) {
            log.debug("Converting {} to version {}", config.getConfigName(), version.getVersionString());
            for (MigratableConfigConverter converter : version.getConverters()) {
                converter.convert(config);
            }
        }
        config.save();
        config.updateVersion(currentVersion);
        log.info("Migrated {} to version {}", config.getConfigName(), currentVersion.getVersionString());
        return true;
    }
}
