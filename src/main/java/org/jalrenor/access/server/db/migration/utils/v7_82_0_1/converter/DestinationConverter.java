/*
 * Converts legacy destination permissions whose custom data holds a list of rules, each with a
 * site name, a city name and country codes. Each rule becomes one target. The site name, or "*"
 * when it is empty, is the target name, and each country code paired with the city gives a
 * "country/city" include pattern. Blank custom data, or a rule with all three fields empty,
 * produces an entry with only the permission set and no target name, which unifyTargets in the
 * base class then skips because it drops null target names. When the JSON is invalid or has no
 * rule list, an empty rules object is used instead.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.DestinationPermissionCustomDataRule;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.DestinationPermissionCustomDataRules;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.TargetPatterns;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

/**
 * Handles conversion of legacy Destination resources
 */
@Slf4j
public class DestinationConverter extends LegacyPermissionConverterByType {
    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * Wildcard written into generated patterns, while the single "*" below is the wildcard as
     * stored in legacy custom data; generatePattern translates one into the other.
     */
    private static final String DEFAULT_CITY_NAME_PATTERN = "**";
    private static final String DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA = "*";

    @Override
    public String getConverterType() {
        return "destination";
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return permissions.stream()
                .flatMap(permission -> fromSingleLegacyCustomData(permission).stream())
                .collect(Collectors.toSet());
    }

    public Set<PermissionWithTarget> fromSingleLegacyCustomData(LegacyPermission permission) {
        // Without custom data the permission still yields one entry, carrying no target name or
        // patterns.
        if (StringUtils.isBlank(permission.getCustomData())) {
            return Set.of(PermissionWithTarget.builder().permission(permission).build());
        }

        DestinationPermissionCustomDataRules rules = getValidDestinationRules(
                permission.getDisplayName(), permission.getName(), permission.getCustomData());

        // One entry per rule; rules that produce equal entries merge because the results go into a
        // set.
        return rules.getDestinationRules().stream()
                .map(rule -> getPermissionWithTarget(permission, rule))
                .collect(Collectors.toSet());
    }

    private PermissionWithTarget getPermissionWithTarget(LegacyPermission permission, DestinationPermissionCustomDataRule rule) {
        // An all-empty rule is treated the same as missing custom data.
        if (isEmpty(rule)) {
            return PermissionWithTarget.builder().permission(permission).build();
        }

        return PermissionWithTarget.builder()
                .targetName(StringUtils.isEmpty(rule.getSiteName()) ? "*" : rule.getSiteName())
                .permission(permission)
                .targetPatterns(TargetPatterns.builder()
                        .includePatterns(getIncludePatterns(rule))
                        .build())
                .build();
    }

    private Set<String> getIncludePatterns(DestinationPermissionCustomDataRule rule) {
        List<String> countryCodes = rule.getCountryCodes();
        if (countryCodes == null || countryCodes.isEmpty()) {
            countryCodes = Collections.singletonList(DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA);
        }

        return countryCodes.stream()
                .map(countryCode -> generatePattern(rule, countryCode))
                .filter(pattern -> !StringUtils.isBlank(pattern))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private boolean isEmpty(DestinationPermissionCustomDataRule rule) {
        // Emptiness here is checked with isEmpty, not isBlank, so whitespace-only names make the
        // rule non-empty.
        return StringUtils.isEmpty(rule.getSiteName()) &&
                StringUtils.isEmpty(rule.getCityName()) &&
                (rule.getCountryCodes() == null || rule.getCountryCodes().isEmpty());
    }

    private String generatePattern(DestinationPermissionCustomDataRule rule, String countryCode) {
        String cityName = !Objects.equals(rule.getCityName(), DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA) && !StringUtils.isEmpty(rule.getCityName()) ?
                rule.getCityName() : DEFAULT_CITY_NAME_PATTERN;

        return countryCode + "/" + cityName;
    }

    /**
     * Returns the parsed rules only when their rule list is non-null. A parse failure is logged
     * with the display name, the name and the raw custom data, and falls through to an empty rules
     * object.
     */
    private DestinationPermissionCustomDataRules getValidDestinationRules(
            String permissionDisplayName, String permissionName, String customData) {
        try {
            DestinationPermissionCustomDataRules rules = jsonUtils.readValue(
                    customData, DestinationPermissionCustomDataRules.class);
            if (rules.getDestinationRules() != null) {
                return rules;
            }
        } catch (JsonSensitiveDataException e) {
            log.warn("Permission {} with id {} - invalid json format for custom data: {}",
                    permissionDisplayName, permissionName, customData);
        }
        return DestinationPermissionCustomDataRules.builder().build();
    }
}
