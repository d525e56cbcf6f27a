/*
 * Lists every backup format version in ascending order, each paired with the JSON converters tied
 * to reaching that version. Declaration order carries the meaning: allVersions returns the
 * constants in that order, current() takes the last one, and fromVersionString maps the text from
 * a document's version field back to a constant. Through the MigratableConfigVersion interface,
 * the migration framework reads the version strings and converter lists from here. Appending a new
 * constant after the last one, with its converters, keeps current() pointing at the newest format.
 */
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
import org.jalrenor.access.server.service.backup.migration.v20.V20ProjectsV2;
import org.jalrenor.access.server.service.backup.migration.v21.V21EnvironmentsV2;
import org.jalrenor.access.server.service.backup.migration.v22.V22RolesV2;
import org.jalrenor.access.server.service.backup.migration.v23.V23ProjectEnvsV2;
import org.jalrenor.access.server.service.backup.migration.v24.V24ProjectRolesV2;
import org.jalrenor.access.server.service.backup.migration.v25.V25ProjectResourceV2;
import org.jalrenor.access.server.service.backup.migration.v26.V26AddDestinationActions;
import org.jalrenor.access.server.service.backup.migration.v27.V27RolesV2Again;
import org.jalrenor.access.server.service.backup.migration.v28.V28ProjectsV2UsersGroups;
import org.jalrenor.access.server.service.backup.migration.v29.V29ProjectResourceV2;
import org.jalrenor.access.server.service.backup.migration.v3.V3BackupServerConverter;
import org.jalrenor.access.server.service.backup.migration.v3.V3BackupTokenConverter;
import org.jalrenor.access.server.service.backup.migration.v3.V3BackupUserConverter;
import org.jalrenor.access.server.service.backup.migration.v30.V30AddDestinationActions;
import org.jalrenor.access.server.service.backup.migration.v31.V31ProjectsV2UsersGroupsAgain;
import org.jalrenor.access.server.service.backup.migration.v32.V32ProjectResourceV1RemoveDefaultDuplicates;
import org.jalrenor.access.server.service.backup.migration.v33.V33AddGroupDnToCustomData;
import org.jalrenor.access.server.service.backup.migration.v34.V34AddApplicationAdminRole;
import org.jalrenor.access.server.service.backup.migration.v35.V35AddMlRoleActions;
import org.jalrenor.access.server.service.backup.migration.v36.V36ProjectResourceV2Again;
import org.jalrenor.access.server.service.backup.migration.v37.V37ProjectsV2UsersGroupsAgain;
import org.jalrenor.access.server.service.backup.migration.v38.V38AddCategoryToEnvironments;
import org.jalrenor.access.server.service.backup.migration.v39.V39RenameDefaultEnvironmentCategoryAndSetProdToBeReleaseCategory;
import org.jalrenor.access.server.service.backup.migration.v4.V4AddSensitiveToCustomData;
import org.jalrenor.access.server.service.backup.migration.v40.V40CreateLifecyclesFromExistingEnvironments;
import org.jalrenor.access.server.service.backup.migration.v41.V41RemoveDuplicateRoles;
import org.jalrenor.access.server.service.backup.migration.v42.V42RemoveEnvironmentActionsFromProjectAdminRoles;
import org.jalrenor.access.server.service.backup.migration.v43.V43AddSupportForBitSetActions;
import org.jalrenor.access.server.service.backup.migration.v44.V44AddApplicationVersionRoleActions;
import org.jalrenor.access.server.service.backup.migration.v45.V45RenameApplicationAdminRoleToAppTrustManager;
import org.jalrenor.access.server.service.backup.migration.v46.V46AddAppTrustPolicyRoleActions;
import org.jalrenor.access.server.service.backup.migration.v47.V47CreateLifecyclesFromExistingEnvironments;
import org.jalrenor.access.server.service.backup.migration.v48.V48RemoveCacheSuffixFromPermissionTargets;
import org.jalrenor.access.server.service.backup.migration.v49.V49AddManageRemoteRepoRoleAction;
import org.jalrenor.access.server.service.backup.migration.v5.V5TokenConverter;
import org.jalrenor.access.server.service.backup.migration.v50.V50RemoveDuplicateRolesOnceAgain;
import org.jalrenor.access.server.service.backup.migration.v51.V51AddApplicationVersionReleaseRoleActions;
import org.jalrenor.access.server.service.backup.migration.v52.V52AlignProjectResources;
import org.jalrenor.access.server.service.backup.migration.v53.V53AlignProjectUsersAndGroups;
import org.jalrenor.access.server.service.backup.migration.v53.V54ReconcileDefaultRoles;
import org.jalrenor.access.server.service.backup.migration.v55.V55AddCreateDeleteRepoRoleAction;
import org.jalrenor.access.server.service.backup.migration.v56.V56FixProjectNameAndDescription;
import org.jalrenor.access.server.service.backup.migration.v57.V57FixDefaultProjectAdminPrivileges;
import org.jalrenor.access.server.service.backup.migration.v58.V58FixStorageQuota;
import org.jalrenor.access.server.service.backup.migration.v59.V59FixResourceEnvironments;
import org.jalrenor.access.server.service.backup.migration.v6.V6UnifiedPermissionsConverter;
import org.jalrenor.access.server.service.backup.migration.v7.V7MinRevocableExpiryDefaultValue;
import org.jalrenor.access.server.service.backup.migration.v8.V8DefaultProject;
import org.jalrenor.access.server.service.backup.migration.v9.V9Default3AdminRoles;
import org.jalrenor.access.util.EnumUtils;

public enum BackupMigratableConfigVersion implements MigratableConfigVersion {
    /**
     * v1 has no converters; it is the starting point, and BackupMigratableConfig also reports it
     * for a document that has no version field.
     */
    v1("1"),
    /**
     * Each of these two RemoveJsonFieldConverter instances receives a two-element list naming the
     * outer key "config" and one inner field, whereas v3 below passes only "config".
     */
    v2("2", new RemoveJsonFieldConverter(Arrays.asList("config", "http.tls_port")),
            new RemoveJsonFieldConverter(Arrays.asList("config", "http.interface")),
            new V2BackupUserConverter()),

    /**
     * Converters are kept in the order they are passed, so the three v3 converters appear in
     * getConverters ahead of the one given only "config".
     */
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
    v19("19", new V19PermissionsV2()),
    v20("20", new V20ProjectsV2()),
    v21("21", new V21EnvironmentsV2()),
    v22("22", new V22RolesV2()),
    v23("23", new V23ProjectEnvsV2()),
    v24("24", new V24ProjectRolesV2()),
    v25("25", new V25ProjectResourceV2()),
    v26("26", new V26AddDestinationActions()),
    v27("27", new V27RolesV2Again()),
    v28("28", new V28ProjectsV2UsersGroups()),
    v29("29", new V29ProjectResourceV2()),
    v30("30", new V30AddDestinationActions()),
    v31("31", new V31ProjectsV2UsersGroupsAgain()),
    v32("32", new V32ProjectResourceV1RemoveDefaultDuplicates()),
    v33("33", new V33AddGroupDnToCustomData()),
    v34("34", new V34AddApplicationAdminRole()),
    v35("35", new V35AddMlRoleActions()),
    v36("36", new V36ProjectResourceV2Again()),
    v37("37", new V37ProjectsV2UsersGroupsAgain()),
    v38("38", new V38AddCategoryToEnvironments()),
    v39("39", new V39RenameDefaultEnvironmentCategoryAndSetProdToBeReleaseCategory()),
    v40("40", new V40CreateLifecyclesFromExistingEnvironments()),
    v41("41", new V41RemoveDuplicateRoles()),
    v42("42", new V42RemoveEnvironmentActionsFromProjectAdminRoles()),
    v43("43", new V43AddSupportForBitSetActions()),
    v44("44", new V44AddApplicationVersionRoleActions()),
    v45("45", new V45RenameApplicationAdminRoleToAppTrustManager()),
    v46("46", new V46AddAppTrustPolicyRoleActions()),
    v47("47", new V47CreateLifecyclesFromExistingEnvironments()),
    v48("48", new V48RemoveCacheSuffixFromPermissionTargets()),
    v49("49", new V49AddManageRemoteRepoRoleAction()),
    v50("50", new V50RemoveDuplicateRolesOnceAgain()),
    v51("51", new V51AddApplicationVersionReleaseRoleActions()),
    v52("52", new V52AlignProjectResources()),
    v53("53", new V53AlignProjectUsersAndGroups()),
    v54("54", new V54ReconcileDefaultRoles()),
    v55("55", new V55AddCreateDeleteRepoRoleAction()),
    v56("56", new V56FixProjectNameAndDescription()),
    v57("57", new V57FixDefaultProjectAdminPrivileges()),
    v58("58", new V58FixStorageQuota()),
    /**
     * current() returns whichever constant is declared last, so a new version must be appended
     * after v59, not inserted earlier.
     */
    v59("59", new V59FixResourceEnvironments())
    ;

    /**
     * This text is compared against the document's version field; each constant's string is its
     * number in decimal, from "1" to "59".
     */
    private final String version;
    /**
     * A fixed-size list backed by the varargs array, in the order given; it is empty for v1.
     */
    private final List<JsonConfigConverter> converters;

    /**
     * Enum constants are built once when the class loads, so every converter instance here is
     * shared by all migrations run in the process and reused from one document to the next.
     */
    BackupMigratableConfigVersion(@Nonnull String version, JsonConfigConverter... converters) {
        // A null version string fails here with the message "version is required", which would
        // prevent the enum from loading at all.
        this.version = Objects.requireNonNull(version, "version is required");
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
     * For example, with v59 declared last, current() is v59.
     */
    public static BackupMigratableConfigVersion current() {
        // values() clones the constant array on every call, so this allocates; the last element is
        // the highest version.
        BackupMigratableConfigVersion[] values = values();
        return values[values.length - 1];
    }

    public static BackupMigratableConfigVersion fromVersionString(@Nonnull String version) {
        // Matching is against each constant's getVersionString, not its name, so "12" selects v12
        // while the text "v12" is not the version string of any constant.
        return EnumUtils.fromValue(values(), version, BackupMigratableConfigVersion::getVersionString);
    }
}
