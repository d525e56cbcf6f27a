/*
 * Turns pipeline integration permissions into exactly one target per permission. The JSON custom
 * data of each permission is parsed. Its project key becomes the target name, and its
 * comma-separated include and exclude strings become the target patterns. When custom data is
 * blank or has no project key, the target is named "default". When the JSON cannot be parsed, a
 * warning is logged and an empty custom-data object is used instead, so the permission is still
 * converted rather than aborting the migration.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PipelinesPermissionCustomData;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.TargetPatterns;
import org.jalrenor.common.JsonSensitiveDataException;

/**
 * used to get project keys as targets from CustomData of pipeline integration permissions
 */
@Slf4j
public class CustomDataWithProjectKeyConverter {
    /**
     * One result per input permission, collected into an unordered set, so results that compare
     * equal are merged.
     */
    protected static Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return permissions.stream()
                .map(CustomDataWithProjectKeyConverter::getPermissionWithTarget)
                .collect(Collectors.toSet());
    }

    private static PermissionWithTarget getPermissionWithTarget(LegacyPermission curPerm) {
        PermissionWithTarget.PermissionWithTargetBuilder permissionWithTargetBuilder = PermissionWithTarget.builder();
        TargetPatterns.TargetPatternsBuilder targetPatternsBuilder = TargetPatterns.builder();
        // Fallback name used when custom data is blank or its project key is blank; for example,
        // custom data {} still yields the target "default".
        String target = "default";

        // With blank custom data nothing is parsed and the pattern builder fields stay unset.
        if (StringUtils.isNotBlank(curPerm.getCustomData())) {
            PipelinesPermissionCustomData permCustomData = validateAndGetCustomData(curPerm.getCustomData(), curPerm);

            if (StringUtils.isNotBlank(permCustomData.getProjectKey())) {
                target = permCustomData.getProjectKey();
            }
            targetPatternsBuilder.includePatterns(PipePermissionUtils.csvToSet(permCustomData.getIncludePattern()));
            targetPatternsBuilder.excludePatterns(PipePermissionUtils.csvToSet(permCustomData.getExcludePattern()));
        }

        permissionWithTargetBuilder
                .targetName(target)
                .targetPatterns(targetPatternsBuilder.build())
                .permission(LegacyPermission.buildFrom(curPerm).build());

        return permissionWithTargetBuilder.build();
    }

    /**
     * Only JsonSensitiveDataException is caught, and it turns into a logged warning with the raw
     * custom data plus an empty custom-data object; any other exception propagates to the caller.
     */
    protected static PipelinesPermissionCustomData validateAndGetCustomData(String customData,
                                                                            LegacyPermission permission) {
        try {
            return PipelinesPermissionCustomData.fromJson(customData);
        } catch (JsonSensitiveDataException e) {
            log.warn("invalid json format for custom data: {}. Permission name: {}, permission displayName: {}",
                    customData, permission.getName(), permission.getDisplayName());
        }
        return PipelinesPermissionCustomData.builder().build();
    }
}
