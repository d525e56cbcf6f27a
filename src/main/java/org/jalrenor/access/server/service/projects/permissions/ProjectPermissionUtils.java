package org.jalrenor.access.server.service.projects.permissions;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.service.permission.PermissionCustomData;
import org.jalrenor.access.server.service.projects.RolePermissionData;
import org.jalrenor.common.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProjectPermissionUtils {
    private static final Logger log = LoggerFactory.getLogger(ProjectPermissionUtils.class);
    public static final String SHARED_PERMISSION_SUFFIX = ":shared";
    public static final String SHARED_READ_ONLY_PERMISSION_SUFFIX = ":read";
    public static final String PROJECT_PERMISSION_PREFIX = "INTERNAL_";


    private ProjectPermissionUtils() {

    }

    /**
     * Read-only is checked before shared, so it always gets both suffixes. For project p,
     * environment e, role r and type t the names are "INTERNAL_p:e:r:t", "INTERNAL_p:e:r:t:shared"
     * and "INTERNAL_p:e:r:t:shared:read".
     */
    public static String generateProjectName(RolePermissionData rolePermissionData) {
        if (rolePermissionData.isReadOnly()) {
            return generatePermission(rolePermissionData, SHARED_PERMISSION_SUFFIX + SHARED_READ_ONLY_PERMISSION_SUFFIX);
        }
        if (rolePermissionData.isShared()) {
            return generatePermission(rolePermissionData, SHARED_PERMISSION_SUFFIX);
        }
        return generatePermission(rolePermissionData, "");
    }

    private static String generatePermission(RolePermissionData rolePermissionData, String suffix) {
        return String.format(PROJECT_PERMISSION_PREFIX + "%s:%s:%s:%s" + suffix,
                rolePermissionData.getProjectKey(), rolePermissionData.getEnvironment(),
                rolePermissionData.getRole().getName(), rolePermissionData.getResourceType()
        );
    }

    /**
     * Splitting on ':' gives 4 parts for a plain name and 5 or 6 for shared names, with the role
     * at index 2. If any part itself contains ':', the count is off and empty is returned. Any
     * name containing ":shared" is checked against the shared counts.
     */
    public static Optional<String> extractRoleName(Permission permission) {
        return Optional.ofNullable(permission)
                .map(Permission::getName)
                .filter(StringUtils::isNotBlank)
                .map(name -> name.split(":"))
                .filter(split -> permission.getName().contains(SHARED_PERMISSION_SUFFIX)
                        ? split.length == 5 || split.length == 6 : split.length == 4 )
                .map(split -> split[2]);
    }

    public static boolean isInternalPermission(Permission permission) {
        return permission.getName().startsWith(PROJECT_PERMISSION_PREFIX);
    }

    public static boolean isInternalPermission(org.jalrenor.access.server.model.v2.permission.Permission permission) {
        return permission.getName().startsWith(PROJECT_PERMISSION_PREFIX);
    }

    /**
     * Checks whether a project internal permission should be treated as having an empty repoKeys scope.
     * This is the case when:
     *   - The permission has no customData set.
     *   - The permission has missing keys for repoKeys customData
     *   - The permission has an empty repoKeys - []
     *   - The customData cannot be parsed
     *
     * @param permission The internal project permission to check.
     * @return true if the permission's repoKeys scope is empty, missing or absent; false otherwise.
     */
    public static boolean isProjectPermissionWithEmptyOrMissingRepoKeys(Permission permission) {
        // Null and non-internal permissions are never treated as having empty repoKeys, whatever
        // their customData holds.
        if (permission == null || !isInternalPermission(permission)) {
            return false;
        }
        String customDataStr = permission.getCustomData();
        if (StringUtils.isBlank(customDataStr)) {
            return true;
        }
        try {
            PermissionCustomData customData = JsonUtils.getInstance().readValue(
                    customDataStr,
                    PermissionCustomData.class
            );
            return customData == null
                    || customData.getRepoKeys() == null
                    || customData.getRepoKeys().isEmpty();
        } catch (Exception e) {
            log.debug("Failed to parse customData for project permission {}; treating as empty repoKeys",
                    permission.getName(), e);
            return true;
        }
    }

    /**
     * Checks whether a project internal permission is a REPO type permission with empty or missing repoKeys scope.
     * This will be true in these scenarios:
     *   - The permission has missing customData
     *   - The permission has an empty repoKeys list
     *   - The permission has missing keys for repoKeys in the customData
     * @param permission The project internal permission to check.
     * @param resourceType The resource type for that permission
     * @return true if the permission belongs to the REPO resource-type and has an empty or missing repoKeys scope;
     *         false otherwise.
     */
    public static boolean isProjectPermissionWithEmptyOrMissingRepoKeys(
            Permission permission,
            ResourceType resourceType
    ) {
        // Only REPO permissions can qualify. Every other resource type returns false before the
        // customData is looked at.
        if (resourceType != ResourceType.REPO) {
            return false;
        }
        return isProjectPermissionWithEmptyOrMissingRepoKeys(permission);
    }
}
