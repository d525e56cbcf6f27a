/*
 * Expands repository-scoped legacy permissions (artifact and build) into one target for each
 * repository key listed in their custom data. The custom data of each permission is parsed with
 * the shared JsonUtils instance. On a parse failure a warning is logged and an empty custom-data
 * object is used. Every repository key then yields a PermissionWithTarget that holds the original
 * permission and the include and exclude patterns split from their comma-separated strings. The
 * results keep encounter order.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermissionCustomData;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.TargetPatterns;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

/**
 * handles repositories - BUILD and ARTIFACT
 */
@Slf4j
public abstract class CustomDataWithRepoKeysConverter {
    private static final String COMMA_SEPARATOR = ",";
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * Extract repositories from the custom data.
     */
    protected static Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return permissions.stream()
                .map(p -> Pair.of(p, validateAndGetCustomData(p.getCustomData(), p)))
                .flatMap(p -> p.getRight().getRepoKeys().stream()
                        .map(
                                repoKey -> PermissionWithTarget.builder()
                                        .targetName(repoKey)
                                        .permission(p.getLeft())
                                        .targetPatterns(toTargetPatterns(p.getRight()))
                                        .build()
                        )
                )
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Catches only JsonSensitiveDataException, logs the raw custom data with the permission name
     * and display name, and falls back to an empty custom-data object.
     */
    private static LegacyPermissionCustomData validateAndGetCustomData(String customData, LegacyPermission permission) {
        try {
            return jsonUtils.readValue(customData, LegacyPermissionCustomData.class);
        } catch (JsonSensitiveDataException e) {
            log.warn("invalid json format for custom data: {}. Permission name: {}, permission displayName: {}",
                    customData, permission.getName(), permission.getDisplayName());
        }
        return LegacyPermissionCustomData.builder().build();
    }

    private static TargetPatterns toTargetPatterns(LegacyPermissionCustomData permissionCustomData) {
        return TargetPatterns.builder()
                .includePatterns(getPatterns(permissionCustomData.getIncludePattern()))
                .excludePatterns(getPatterns(permissionCustomData.getExcludePattern()))
                .build();
    }

    /**
     * A null pattern gives an immutable empty set. Otherwise the string is split on commas without
     * trimming, so "x, y" yields "x" and " y", and trailing empty pieces such as in "x,," are
     * dropped by String.split.
     */
    private static Set<String> getPatterns(String pattern) {
        if (pattern == null) {
            return Set.of();
        }

        //   LinkedHashSet keeps the order of the patterns
        return Arrays.stream(pattern.split(COMMA_SEPARATOR))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
