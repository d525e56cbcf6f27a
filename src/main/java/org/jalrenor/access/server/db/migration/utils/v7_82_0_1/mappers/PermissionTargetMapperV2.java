package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers;

import com.google.gson.JsonArray;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionTargetV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Permission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Resource;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.TargetPatterns;
import org.springframework.util.AntPathMatcher;

/**
 * Mapper from permission V2 to DB permission V2 targets.
 *
 */
public class PermissionTargetMapperV2 {

    /**
     * One matcher is reused for all pattern checks made by this mapper instance.
     */
    private final AntPathMatcher antPathMatcher;

    public PermissionTargetMapperV2() {
        antPathMatcher = new AntPathMatcher();
    }

    /**
     * Maps from permission V2 to DB permission V2 targets.
     * @param permission - The permission object.
     * @param permId - The permission id.
     * @return - The DB permission V2 targets of a specified permission.
     */
    public Set<DbPermissionTargetV2> permissionV2ToDbPermissionTargets(Permission permission, long permId) {
        // A null permission or resource map gives an immutable empty set. Targets from all
        // resources are merged into one set.
        if (permission == null || permission.getResources() == null) {
            return Set.of();
        }
        return permission
                .getResources()
                .entrySet()
                .stream()
                .flatMap(resourceEntry -> resourceV2ToDbPermissionTargets(permId, resourceEntry.getKey(), resourceEntry.getValue()).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Maps from resource V2 to their related DB permission targets.
     * @param permId The permission id.
     * @param resourceType The resource type.
     * @param resource The resource object.
     * @return The DB permission targets of a specified resource.
     */
    private Set<DbPermissionTargetV2> resourceV2ToDbPermissionTargets(long permId, String resourceType, Resource resource) {
        // A null resource or target map gives no rows. Targets whose patterns are null are dropped
        // through the empty Optional.
        if (resource == null || resource.getTargets() == null) {
            return Set.of();
        }
        return resource
                .getTargets()
                .entrySet()
                .stream()
                .map(targetEntry -> targetPatternToDbPermissionTarget(permId, resourceType, targetEntry.getKey(), targetEntry.getValue()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    /**
     * Transforms TargetPattern object into DbPermissionTarget object.
     * @param permId - The permission id.
     * @param resourceType - The resource type.
     * @param targetName - The target name.
     * @param targetPatterns - The target patterns (exclude + include).
     * @return Optional(DbPermissionTarget).
     */
    private Optional<DbPermissionTargetV2> targetPatternToDbPermissionTarget(long permId, String resourceType, String targetName, TargetPatterns targetPatterns) {
        if (targetPatterns == null) {
            return Optional.empty();
        }
        // isTargetAntPattern marks target names that are Ant patterns, e.g. "**" is one and
        // "libs-release" is not.
        DbPermissionTargetV2.DbPermissionTargetV2Builder permissionTargetBuilder = DbPermissionTargetV2.builder().permId(permId).resourceType(resourceType).targetName(targetName).isTargetAntPattern(isPattern(targetName));
        if(targetPatterns.getIncludePatterns() != null) {
            JsonArray jsonInclude = new JsonArray();
            targetPatterns.getIncludePatterns().stream().sorted().forEach(jsonInclude::add);
            permissionTargetBuilder.includePatterns(jsonInclude.toString().getBytes());
        }
        // Exclude patterns use the same encoding as include patterns.
        if(targetPatterns.getExcludePatterns() != null) {
            JsonArray jsonExclude = new JsonArray();
            targetPatterns.getExcludePatterns().stream().sorted().forEach(jsonExclude::add);
            permissionTargetBuilder.excludePatterns(jsonExclude.toString().getBytes());
        }
        return Optional.ofNullable(permissionTargetBuilder.build());
    }

    /**
     * Checks whether the specified path is a Ant-style pattern.
     * @param name The specified path.
     * @return true if the specified path is an Ant-style pattern; false otherwise.
     */
    private boolean isPattern(String name) {
        return antPathMatcher.isPattern(name);
    }
}
