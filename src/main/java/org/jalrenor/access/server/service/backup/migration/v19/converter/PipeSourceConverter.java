/*
 * Converts legacy pipeline source permissions, turning each include pattern in a permission's
 * custom data into its own named target. The project-key helper validates the custom data. Its
 * comma-separated include and exclude patterns become the target patterns shared by every target
 * of that permission, and the target names are derived from the include patterns. Permissions with
 * blank custom data produce no entries.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.PipelinesPermissionCustomData;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.ResourceType;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.TargetPatterns;

public class PipeSourceConverter extends LegacyPermissionConverterByType {
    @Override
    @Nonnull
    protected String getSortedCustomData(String customData) {
        return CustomDataWithProjectKeyConverter.getSortedPatterns(customData);
    }

    @Override
    protected String getConverterType() {
        return ResourceType.PIPELINE_SOURCE.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return permissions.stream()
                .flatMap(this::getPermissionWithTarget)
                .collect(Collectors.toSet());
    }

    private Stream<PermissionWithTarget> getPermissionWithTarget(LegacyPermission curPerm) {
        PermissionWithTarget.PermissionWithTargetBuilder permissionWithTargetBuilder = PermissionWithTarget.builder();
        TargetPatterns.TargetPatternsBuilder targetPatternsBuilder = TargetPatterns.builder();
        // Starts empty, so blank custom data contributes nothing.
        Stream<String> targetNamesStream = Stream.of();

        if (Strings.isNotBlank(curPerm.getCustomData())) {
            PipelinesPermissionCustomData  permCustomData =
                    CustomDataWithProjectKeyConverter.validateAndGetCustomData(curPerm.getCustomData(), curPerm);
            Set<String> includePatterns = org.jalrenor.access.server.service.converter.permission.PipePermissionUtils
                    .csvToSet(permCustomData.getIncludePattern());
            targetPatternsBuilder.includePatterns(includePatterns);
            targetPatternsBuilder.excludePatterns(org.jalrenor.access.server.service.converter.permission.PipePermissionUtils
                    .csvToSet(permCustomData.getExcludePattern()));
            targetNamesStream = includePatterns.stream()
                    .filter(StringUtils::isNotBlank)
                    .map(this::removeAsterixIfExist)
                    .map(t -> t.equals("**") ? "*" : t);
            if (Strings.isNotBlank(permCustomData.getProjectKey())) {
                // The project key is appended after "@", e.g. "src" with key "proj" gives
                // "src@proj".
                targetNamesStream = targetNamesStream.map(t -> t.concat("@" + permCustomData.getProjectKey()));
            }
        }
        // The lazy stream reuses both builders, so each target gets its own name but the same
        // pattern values and a copy of the permission.
        return targetNamesStream.map(t ->
                permissionWithTargetBuilder
                        .targetName(t)
                        .targetPatterns(targetPatternsBuilder.build())
                        .permission(LegacyPermission.buildFrom(curPerm).build())
                        .build());
    }

    private String removeAsterixIfExist(String str) {
        if (str.endsWith("/**")) {
            return str.substring(0, str.lastIndexOf("/**"));
        }
        return str;
    }
}
