/*
 * Turns legacy permissions into PermissionWithTarget values: each permission's JSON custom data
 * supplies the target name from its project key and the include and exclude pattern sets, parsed
 * by validateAndGetCustomData, which falls back to empty custom data on bad JSON.
 * getSortedPatterns builds a canonical string from the two comma-separated pattern lists, so lists
 * differing only in order, whitespace or duplicates give the same result.
 */
package org.jalrenor.access.server.service.converter.permission;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.PipelinesPermissionCustomData;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class CustomDataWithProjectKeyConverter {
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    protected static Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permissions) {
        // Results are collected into a set, so permissions mapping to equal PermissionWithTarget
        // values collapse into one.
        return permissions.stream().map(CustomDataWithProjectKeyConverter::getPermissionWithTarget).collect(Collectors.toSet());
    }

    private static PermissionWithTarget getPermissionWithTarget(Permission curPerm) {
        PermissionWithTarget.PermissionWithTargetBuilder permissionWithTargetBuilder = PermissionWithTarget.builder();
        TargetPatterns.TargetPatternsBuilder targetPatternsBuilder = TargetPatterns.builder();
        // Blank custom data or a blank project key leaves the target as "default"; blank custom
        // data also leaves the pattern sets unset.
        String target = "default";
        if (Strings.isNotBlank(curPerm.getCustomData())) {
            PipelinesPermissionCustomData permCustomData = validateAndGetCustomData(curPerm.getCustomData(), curPerm);
            if (Strings.isNotBlank(permCustomData.getProjectKey())) {
                target = permCustomData.getProjectKey();
            }
            targetPatternsBuilder.includePatterns(PipePermissionUtils.csvToSet(permCustomData.getIncludePattern()));
            targetPatternsBuilder.excludePatterns(PipePermissionUtils.csvToSet(permCustomData.getExcludePattern()));
        }
        permissionWithTargetBuilder.targetName(target).targetPatterns(targetPatternsBuilder.build())
                .permission(PermissionImpl.buildFrom(curPerm).build());
        return permissionWithTargetBuilder.build();
    }

    protected static PipelinesPermissionCustomData validateAndGetCustomData(String customData, Permission permission) {
        try {
            return PipelinesPermissionCustomData.fromJson(customData);
        } catch (JsonSensitiveDataException e) {
            log.debug("invalid json format for custom data: {}. Permission name: {}, permission displayName: {}",
                    customData, permission.getName(), permission.getDisplayName());
            // Falls back to empty custom data instead of failing, so one malformed permission
            // still converts, with the default target.
            return PipelinesPermissionCustomData.builder().build();
        }
    }

    protected static String getSortedPatterns(String customData) {
        // Unlike validateAndGetCustomData, parsing here has no fallback, so malformed JSON is not
        // caught in this method.
        PipelinesPermissionCustomData permissionCustomData =
                jsonUtils.readValue(customData, PipelinesPermissionCustomData.class);
        return jsonUtils.valueToString(getPatternsAsSortedList(permissionCustomData.getIncludePattern())) +
                jsonUtils.valueToString(getPatternsAsSortedList(permissionCustomData.getExcludePattern()));
    }

    private static List<String> getPatternsAsSortedList(String permissionCustomData) {
        if (StringUtils.isBlank(permissionCustomData)) {
            return Collections.emptyList();
        }
        // For example " b , a,a" gives [a, b]: whitespace is removed from each entry, duplicates
        // are dropped, then the rest is sorted.
        return Arrays.stream(permissionCustomData.split(","))
                .map(StringUtils::deleteWhitespace).distinct().sorted().toList();
    }

}
