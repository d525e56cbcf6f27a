/*
 * Static helpers translate between legacy permission custom data and per-target entries that carry
 * TargetPatterns sets. Legacy custom data is a JSON object with repository keys and
 * comma-separated include and exclude pattern strings. Reading parses each permission's JSON,
 * falls back to default-built custom data when parsing fails, and emits one PermissionWithTarget
 * per repository key. Writing goes the other way: target names that share equal TargetPatterns are
 * grouped into one custom data JSON string. getSortedPatterns reduces a custom data JSON to a
 * string that does not depend on pattern order, whitespace or duplicates.
 */
package org.jalrenor.access.server.service.converter.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.permission.PermissionCustomData;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

@Slf4j
public abstract class CustomDataWithRepoKeysConverter {
    /**
     * The same separator splits patterns when reading and joins them when writing, so the pattern
     * strings round-trip.
     */
    private static final String COMMA_SEPARATOR = ",";
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();
    private static final String REPO_CACHE_SUFFIX = "-cache";

    /**
     * The LinkedHashSet keeps entries in the order of the permissions and their repository keys.
     * Example: a key "libs-cache" becomes the target "libs" with the permission's include and
     * exclude patterns.
     */
    protected static Set<PermissionWithTarget> fromLegacyCustomDataForRepoResource(Collection<Permission> permissions) {
        return permissions.stream()
                .map(p -> Pair.of(p, validateAndGetCustomData(p.getCustomData(), p)))
                .flatMap(p -> p.getRight().getRepoKeys().stream()
                        .map(repoKey -> {
                            // Only a suffix at the very end is stripped, so "a-cache-b" is left as
                            // it is.
                            if (repoKey.endsWith(REPO_CACHE_SUFFIX)) {
                                repoKey = repoKey.substring(0, repoKey.length() - REPO_CACHE_SUFFIX.length());
                            }
                            return PermissionWithTarget.builder()
                                    .targetName(repoKey)
                                    .permission(p.getLeft())
                                    .targetPatterns(toTargetPatterns(p.getRight()))
                                    .build();
                        }))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Same expansion as the repository-resource variant, except that the keys are kept exactly as
     * stored.
     */
    protected static Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permissions) {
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

    static String getSortedPatterns(String customData) {
        PermissionCustomData permissionCustomData = jsonUtils.readValue(customData, PermissionCustomData.class);
        return jsonUtils.valueToString(getPatternsAsSortedList(permissionCustomData.getIncludePattern())) +
                jsonUtils.valueToString(getPatternsAsSortedList(permissionCustomData.getExcludePattern()));
    }

    private static List<String> getPatternsAsSortedList(String permissionCustomData) {
        // A blank pattern string gives an empty list. deleteWhitespace removes every whitespace
        // character in a pattern, not only leading and trailing ones.
        return StringUtils.isBlank(permissionCustomData) ? Collections.emptyList() :
                Arrays.stream(permissionCustomData.split(COMMA_SEPARATOR)).map(StringUtils::deleteWhitespace)
                        .distinct().sorted().toList();
    }

    static List<String> toLegacyCustomData(Map<String, TargetPatterns> targetPatternsMap) {
        // A null map gives no custom data at all, which differs from an empty map.
        if (targetPatternsMap == null) return List.of();

        // Grouping depends on equality of TargetPatterns. Example: {repoA: P, repoB: P, repoC: Q}
        // gives two JSON strings, one holding repoA and repoB and one holding repoC. The order of
        // the strings, and of the keys inside each, is not fixed by groupingBy or toSet.
        Map<TargetPatterns, Set<String>> repoKeysByTargetPatterns = targetPatternsMap.entrySet().stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toSet())));

        // An empty map still produces exactly one JSON string, built from default custom data.
        if (repoKeysByTargetPatterns.isEmpty()) {
            return List.of(PermissionCustomData.builder().build().toJson());
        }
        return repoKeysByTargetPatterns.entrySet().stream()
                .map(e -> buildPermissionCustomData(e.getKey(), e.getValue()))
                .map(PermissionCustomData::toJson)
                .toList();
    }

    private static PermissionCustomData buildPermissionCustomData(TargetPatterns targetPatterns, Set<String> repoKeys) {
        PermissionCustomData.PermissionCustomDataBuilder builder = PermissionCustomData.builder().repoKeys(new ArrayList<>(repoKeys));
        // A null pattern set leaves the field unset, while an empty set is joined into an empty
        // string.
        if (targetPatterns.getIncludePatterns() != null) {
            builder.includePattern(String.join(COMMA_SEPARATOR, targetPatterns.getIncludePatterns()));
        }
        if (targetPatterns.getExcludePatterns() != null) {
            builder.excludePattern(String.join(COMMA_SEPARATOR, targetPatterns.getExcludePatterns()));
        }
        return builder.build();
    }

    /**
     * When JSON parsing fails, the raw custom data and the permission's names are logged at debug
     * level. Default-built custom data is returned instead of throwing, so conversion goes on with
     * the remaining permissions.
     */
    private static PermissionCustomData validateAndGetCustomData(String customData, Permission permission) {
        try {
            return jsonUtils.readValue(customData, PermissionCustomData.class);
        } catch (JsonSensitiveDataException e) {
            log.debug("invalid json format for custom data: {}. Permission name: {}, permission displayName: {}", customData, permission.getName(), permission.getDisplayName());
        }
        return PermissionCustomData.builder().build();
    }

    private static TargetPatterns toTargetPatterns(PermissionCustomData permissionCustomData) {
        return TargetPatterns.builder()
                .includePatterns(getPatterns(permissionCustomData.getIncludePattern()))
                .excludePatterns(getPatterns(permissionCustomData.getExcludePattern()))
                .build();
    }

    private static Set<String> getPatterns(String pattern) {
        // A blank pattern gives an immutable empty set.
        if (StringUtils.isBlank(pattern)) {
            return Set.of();
        }
        return Arrays.stream(pattern.split(COMMA_SEPARATOR))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
