/*
 * Static helpers that turn pipelines-style legacy permissions into PermissionWithTarget values
 * keyed by project. Each permission yields exactly one target, whose project key and
 * include/exclude patterns come from the permission's customData JSON. getSortedPatterns builds a
 * separate canonical string of the patterns, sorted and without whitespace, from the same kind of
 * JSON.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.PipelinesPermissionCustomData;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.TargetPatterns;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class CustomDataWithProjectKeyConverter {

    /**
     * A shared JsonUtils instance, used only by getSortedPatterns.
     */
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private CustomDataWithProjectKeyConverter() {
        // static class
    }

    /**
     * Produces one target per permission. Collecting into a Set collapses results that are equal
     * and gives no ordering.
     */
    protected static Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return permissions.stream()
                .map(CustomDataWithProjectKeyConverter::getPermissionWithTarget)
                .collect(Collectors.toSet());
    }

    private static PermissionWithTarget getPermissionWithTarget(LegacyPermission curPerm) {
        PermissionWithTarget.PermissionWithTargetBuilder permissionWithTargetBuilder = PermissionWithTarget.builder();
        TargetPatterns.TargetPatternsBuilder targetPatternsBuilder = TargetPatterns.builder();
        // Stays "default" when customData is blank, when it has no project key, or when it fails
        // to parse.
        String target = "default";
        if (Strings.isNotBlank(curPerm.getCustomData())) {
            // A blank customData skips this block, leaving the patterns builder unset.
            PipelinesPermissionCustomData permCustomData = validateAndGetCustomData(curPerm.getCustomData(), curPerm);
            if (Strings.isNotBlank(permCustomData.getProjectKey())) {
                target = permCustomData.getProjectKey();
            }
            targetPatternsBuilder.includePatterns(PipePermissionUtils.csvToSet(permCustomData.getIncludePattern()));
            targetPatternsBuilder.excludePatterns(PipePermissionUtils.csvToSet(permCustomData.getExcludePattern()));
        }
        // The permission is copied through buildFrom rather than shared with the input.
        permissionWithTargetBuilder
                .targetName(target)
                .targetPatterns(targetPatternsBuilder.build())
                .permission(LegacyPermission.buildFrom(curPerm).build());
        return permissionWithTargetBuilder.build();
    }

    /**
     * Parse failures are logged and turned into an empty custom-data object, so one malformed
     * entry does not stop the whole conversion.
     */
    protected static PipelinesPermissionCustomData validateAndGetCustomData(String customData, LegacyPermission permission) {
        try {
            return PipelinesPermissionCustomData.fromJson(customData);
        } catch (JsonSensitiveDataException e) {
            log.warn("invalid json format for custom data: {}. Permission name: {}, permission displayName: {}", customData, permission.getName(), permission.getDisplayName());
            return PipelinesPermissionCustomData.builder().build();
        }
    }

    /**
     * Unlike the lenient path, this parses directly, so invalid JSON propagates to the caller.
     * Include " b, a,b" with a blank exclude gives the JSON of ["a","b"] followed by the JSON of
     * an empty list.
     */
    protected static String getSortedPatterns(String customData) {
        PipelinesPermissionCustomData permissionCustomData = jsonUtils.readValue(customData, PipelinesPermissionCustomData.class);

        return jsonUtils.valueToString(getPatternsAsSortedList(permissionCustomData.getIncludePattern()))
                + jsonUtils.valueToString(getPatternsAsSortedList(permissionCustomData.getExcludePattern()));
    }

    /**
     * Splits on commas, strips all whitespace from each piece, removes duplicates and sorts. "a,
     * ,b" yields ["", "a", "b"], because a blank piece becomes an empty string; trailing empty
     * pieces are dropped by split.
     */
    private static List<String> getPatternsAsSortedList(String permissionCustomData) {
        return StringUtils.isBlank(permissionCustomData) ? Collections.emptyList() :
                Arrays.stream(permissionCustomData.split(","))
                .map(StringUtils::deleteWhitespace)
                .distinct()
                .sorted()
                .toList();
    }
}
