/*
 * Lists the known Access configuration schema versions in order, each with the converters that
 * upgrade a configuration to it. Declaration order matters: getOldestVersion and getLatestVersion
 * take the first and last constants, allVersions returns them in that order, and fromVersionString
 * finds a constant by its version string.
 */
package org.jalrenor.access.server.service.configuration.migration;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.server.service.configuration.migration.v2.V2RevocablityConfigKeyRename;
import org.jalrenor.access.util.EnumUtils;

public enum AccessConfigMigrationVersion implements MigratableConfigVersion {
    v1("1"),
    /**
     * v2 carries one converter; v1 passes none, so the varargs give it an empty list.
     */
    v2("2", new V2RevocablityConfigKeyRename());

    private final String version;
    private final List<AccessConfigMigrationConverter> converters;

    AccessConfigMigrationVersion(@Nonnull String version, AccessConfigMigrationConverter... converters) {
        this.version = Objects.requireNonNull(version, "version is required");
        // Arrays.asList returns a fixed-size list backed by the varargs array, so callers of
        // getConverters cannot add or remove entries.
        this.converters = Arrays.asList(converters);
    }

    public List<? extends AccessConfigMigrationConverter> getConverters() {
        return converters;
    }

    @Override
    public String getVersionString() {
        return version;
    }

    @Override
    public List<MigratableConfigVersion> allVersions() {
        return Arrays.asList(values());
    }

    /**
     * @return int value of latest existing version code.
     */
    public static int getLatestVersion() {
        List<MigratableConfigVersion> versions = Arrays.asList(values());
        // With v1 and v2 declared this parses "2" and returns 2; a new constant has to be appended
        // last with a numeric version string or this result or the parse breaks.
        return Integer.parseInt(versions.get(versions.size() - 1).getVersionString());
    }

    /**
     * @return int value of the oldest existing version code.
     */
    public static int getOldestVersion() {
        List<MigratableConfigVersion> versions = Arrays.asList(values());
        return Integer.parseInt(versions.get(0).getVersionString());
    }

    /**
     * @return AccessConfigMigrationVersion object by String version name.
     */
    public static AccessConfigMigrationVersion fromVersionString(@Nonnull String version) {
        // Matching is delegated to EnumUtils.fromValue, using getVersionString as the key of each
        // constant.
        return EnumUtils.fromValue(values(), version, AccessConfigMigrationVersion::getVersionString);
    }
}
