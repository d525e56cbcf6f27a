/*
 * Wraps backup JSON text as a versioned config for the migration framework: getConfigVersion reads
 * the top-level "version" field, treats a missing one as v1 and otherwise looks its text up among
 * the BackupMigratableConfigVersion constants, while migrate chains parsing, the inherited
 * migrateIfNeeded and re-serialization.
 */
package org.jalrenor.access.server.service.backup.migration;

import javax.annotation.Nonnull;

import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.migration.api.json.JsonConfig;

public class BackupMigratableConfig extends JsonConfig {

    public static final String VERSION_FIELD = "version";

    public BackupMigratableConfig(@Nonnull String jsonContent) {
        super(jsonContent);
    }

    @Nonnull
    @Override
    public String getConfigName() {
        return "Access Backup JSON";
    }

    @Nonnull
    @Override
    public MigratableConfigVersion getConfigVersion() {
        Object version = get(getVersionFieldName());
        if (version == null) {
            return BackupMigratableConfigVersion.v1;
        } else {
            // String.valueOf turns whatever object the field holds into text before the lookup, so
            // an Integer 12 becomes "12" and selects v12.
            return BackupMigratableConfigVersion.fromVersionString(String.valueOf(version));
        }
    }

    @Nonnull
    @Override
    protected String getVersionFieldName() {
        return VERSION_FIELD;
    }

    /**
     * Parses the given JSON, upgrades it to the current backup version and returns it re-serialized.
     */
    public static String migrate(String json) {
        BackupMigratableConfig config = new BackupMigratableConfig(json);
        config.migrateIfNeeded();
        return config.toJsonString();
    }

}
