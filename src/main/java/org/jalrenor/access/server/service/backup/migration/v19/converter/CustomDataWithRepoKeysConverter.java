/*
 * Static helpers that expand each legacy permission into one PermissionWithTarget per repository
 * key listed in its customData JSON. Every expanded entry carries the permission and the
 * include/exclude patterns parsed from that same customData. getSortedPatterns builds a canonical
 * string of the patterns for comparison, sorted and without whitespace, which differs from the
 * as-written patterns placed in targets.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.PermissionCustomData;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.TargetPatterns;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

@Slf4j
public abstract class CustomDataWithRepoKeysConverter {

    /**
     * Used by getPatterns; getPatternsAsSortedList splits on a literal comma instead.
     */
    private static final String COMMA_SEPARATOR = ",";
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * Being abstract with a private constructor means no instances and no subclasses outside this
     * class.
     */
    private CustomDataWithRepoKeysConverter() {
        // static class
    }

    /**
     * Each permission is paired with its parsed custom data and then fanned out per repo key. Repo
     * keys [r1, r2] give two entries sharing the permission, and a permission with no repo keys
     * contributes nothing. LinkedHashSet keeps first-seen order and drops equal entries.
     */
    protected static Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return permissions.stream()
                .map(p -> Pair.of(p, validateAndGetCustomData(p.getCustomData(), p)))
                .flatMap(p -> p.getRight().getRepoKeys().stream()
                        .map(repoKey -> PermissionWithTarget.builder()
                                .targetName(repoKey)
                                .permission(p.getLeft())
                                .targetPatterns(toTargetPatterns(p.getRight()))
                                .build()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Package-private. It gives the same canonical form as the project-key variant, and parse
     * errors here are not caught.
     */
    static String getSortedPatterns(String customData) {
        PermissionCustomData permissionCustomData = jsonUtils.readValue(customData, PermissionCustomData.class);

        return jsonUtils.valueToString(getPatternsAsSortedList(permissionCustomData.getIncludePattern()))
                + jsonUtils.valueToString(getPatternsAsSortedList(permissionCustomData.getExcludePattern()));
    }

    /**
     * Pieces are stripped of all whitespace, de-duplicated and sorted, so "b, a,b" gives
     * ["a","b"].
     */
    private static List<String> getPatternsAsSortedList(String permissionCustomData) {
        return StringUtils.isBlank(permissionCustomData) ? Collections.emptyList() :
                Arrays.stream(permissionCustomData.split(","))
                        .map(StringUtils::deleteWhitespace)
                        .distinct()
                        .sorted()
                        .toList();
    }

    /**
     * Any JsonSensitiveDataException is logged, and the permission continues with empty custom
     * data instead of failing the migration.
     */
    private static PermissionCustomData validateAndGetCustomData(String customData, LegacyPermission permission) {
        try {
            return jsonUtils.readValue(customData, PermissionCustomData.class);
        } catch (JsonSensitiveDataException e) {
            log.warn("invalid json format for custom data: {}. Permission name: {}, permission displayName: {}", customData, permission.getName(), permission.getDisplayName());
            return PermissionCustomData.builder().build();
        }
    }

    private static TargetPatterns toTargetPatterns(PermissionCustomData permissionCustomData) {
        return TargetPatterns.builder()
                .includePatterns(getPatterns(permissionCustomData.getIncludePattern()))
                .excludePatterns(getPatterns(permissionCustomData.getExcludePattern()))
                .build();
    }

    /**
     * Unlike the sorted list, patterns stay as written, with no trimming or sorting, in first-seen
     * order. "b, a,b" gives {"b", " a"}, and a blank pattern gives an empty immutable set.
     */
    private static Set<String> getPatterns(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            return Set.of();
        }
        return Arrays.stream(pattern.split(COMMA_SEPARATOR))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
