package org.jalrenor.access.server.service.backup.migration;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.migration.api.json.RemoveJsonFieldConverter;
import org.jalrenor.access.server.service.backup.migration.v10.V10AddSecurityRole;
import org.jalrenor.access.server.service.backup.migration.v11.V11RemoveXrayAdminPrivileges;
import org.jalrenor.access.server.service.backup.migration.v12.V12AddProjectMissingRoles;
import org.jalrenor.access.server.service.backup.migration.v13.V13SpecialCharPasswordPolicyDefault;
import org.jalrenor.access.server.service.backup.migration.v14.V14AddReadPoliciesAction;
import org.jalrenor.access.server.service.backup.migration.v15.V15ProjectDefaultEnvironment;
import org.jalrenor.access.server.service.backup.migration.v16.V16EnvironmentRoleEntityNameToId;
import org.jalrenor.access.server.service.backup.migration.v17.V17RemoveNonAdminEntitiesFromDefaultProjectConfiguration;
import org.jalrenor.access.server.service.backup.migration.v18.V18EnvironmentRoleEntityBothNameAndId;
import org.jalrenor.access.server.service.backup.migration.v19.V19PermissionsV2;
import org.jalrenor.access.server.service.backup.migration.v2.V2BackupUserConverter;
import org.jalrenor.access.server.service.backup.migration.v3.V3BackupServerConverter;
import org.jalrenor.access.server.service.backup.migration.v3.V3BackupTokenConverter;
import org.jalrenor.access.server.service.backup.migration.v3.V3BackupUserConverter;
import org.jalrenor.access.server.service.backup.migration.v4.V4AddSensitiveToCustomData;
import org.jalrenor.access.server.service.backup.migration.v5.V5TokenConverter;
import org.jalrenor.access.server.service.backup.migration.v6.V6UnifiedPermissionsConverter;
import org.jalrenor.access.server.service.backup.migration.v7.V7MinRevocableExpiryDefaultValue;
import org.jalrenor.access.server.service.backup.migration.v8.V8DefaultProject;
import org.jalrenor.access.server.service.backup.migration.v9.V9Default3AdminRoles;
import org.jalrenor.access.util.EnumUtils;

/**
 * Declaration order is the version order: current() returns the last constant and allVersions()
 * lists them oldest first. New versions must be appended at the end with the next version string.
 */
public enum BackupMigratableConfigVersion implements MigratableConfigVersion {
    /**
     * v1 has no converters. It is the starting point for backups without a version field.
     */
    v1("1"),
    /**
     * Each converter list keeps the order given here. Path lists like ("config", "http.tls_port")
     * name a nested field, as opposed to the top-level "config" removed in v3.
     */
    v2("2", new RemoveJsonFieldConverter(Arrays.asList("config", "http.tls_port")),
            new RemoveJsonFieldConverter(Arrays.asList("config", "http.interface")),
            new V2BackupUserConverter()),

    v3("3", new V3BackupUserConverter(), new V3BackupServerConverter(), new V3BackupTokenConverter(), new RemoveJsonFieldConverter("config")),
    v4("4", new V4AddSensitiveToCustomData()),
    v5("5", new V5TokenConverter()),
    v6("6", new V6UnifiedPermissionsConverter()),
    v7("7", new V7MinRevocableExpiryDefaultValue()),
    v8("8", new V8DefaultProject()),
    v9("9", new V9Default3AdminRoles()),
    v10("10", new V10AddSecurityRole()),
    v11("11", new V11RemoveXrayAdminPrivileges()),
    v12("12", new V12AddProjectMissingRoles()),
    v13("13", new V13SpecialCharPasswordPolicyDefault()),
    v14("14", new V14AddReadPoliciesAction()),
    v15("15", new V15ProjectDefaultEnvironment()),
    v16("16", new V16EnvironmentRoleEntityNameToId()),
    v17("17", new V17RemoveNonAdminEntitiesFromDefaultProjectConfiguration()),
    v18("18", new V18EnvironmentRoleEntityBothNameAndId()),
    v19("19", new V19PermissionsV2())
    ;

    private final String version;
    private final List<JsonConfigConverter> converters;

    BackupMigratableConfigVersion(@Nonnull String version, JsonConfigConverter... converters) {
        this.version = Objects.requireNonNull(version, "version is required");
        // An empty varargs, as for v1, gives an empty list. The list is fixed-size and backed by
        // the varargs array.
        this.converters = Arrays.asList(converters);
    }

    @Override
    public List<? extends MigratableConfigConverter> getConverters() {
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
     * For example, with v19 declared last, current() is v19.
     */
    public static BackupMigratableConfigVersion current() {
        BackupMigratableConfigVersion[] values = values();
        return values[values.length - 1];
    }

    /**
     * Matches the exact version string, so "7" gives v7 and "07" does not match v7.
     */
    public static BackupMigratableConfigVersion fromVersionString(@Nonnull String version) {
        return EnumUtils.fromValue(values(), version, BackupMigratableConfigVersion::getVersionString);
    }
}
