/*
 * Converts legacy destination permissions whose custom data is JSON holding destination rules,
 * each with a site name, a city name and country codes. Each rule becomes one target named after
 * its site, with "country/city" include patterns. Blank custom data and all-empty rules keep the
 * permission but give it no target name, so the base class drops them from the target map.
 * getSortedCustomData normalizes the same JSON by sorting country codes inside each rule and then
 * the rules themselves. Unparseable JSON does not abort the conversion: sorting returns the input
 * unchanged, and conversion logs a warning and falls back to an empty-built rules object.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.DestinationPermissionCustomDataRule;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.DestinationPermissionCustomDataRules;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.ResourceType;
import org.jalrenor.access.server.service.backup.migration.v19.model.v2.TargetPatterns;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class DestinationConverter extends LegacyPermissionConverterByType {
    private final JsonUtils jsonUtils = JsonUtils.getInstance();

    private static final String DEFAULT_CITY_NAME_PATTERN = "**";
    /**
     * Custom data writes "any city" as a single "*", which generatePattern rewrites to "**".
     */
    private static final String DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA = "*";

    @Override
    @Nonnull
    protected String getSortedCustomData(String customData) {
        try {
            DestinationPermissionCustomDataRules destinationRules = jsonUtils.readValue(customData, DestinationPermissionCustomDataRules.class);
            // Valid JSON without a rules list has nothing to sort and is returned exactly as
            // given.
            if (destinationRules.getDestinationRules() == null) {
                return customData;
            }
            // Country codes are sorted before the rules are ordered, so two rules differing only
            // in code order normalize to the same JSON.
            DestinationPermissionCustomDataRules sortedDestinationRules = DestinationPermissionCustomDataRules.builder()
                    .destinationRules(sortDestinationRulesCountryCodes(destinationRules).getDestinationRules().stream()
                            .sorted(DestinationPermissionCustomDataRule::compareTo).toList()).build();
            return sortedDestinationRules.toJson();
        } catch (JsonSensitiveDataException ignored) {
            return customData;
        }
    }

    @Override
    protected String getConverterType() {
        return ResourceType.DESTINATION.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        // Entries from all permissions merge into one set, and equal entries collapse.
        return permissions.stream().flatMap(curPerm -> fromSingleLegacyCustomData(curPerm).stream())
                .collect(Collectors.toSet());

    }

    public Set<PermissionWithTarget> fromSingleLegacyCustomData(LegacyPermission permission) {
        // Blank custom data gives one entry with no target name, which adds no target in the base
        // class.
        if (StringUtils.isBlank(permission.getCustomData())) {
            return Set.of(PermissionWithTarget.builder().permission(permission).build());
        }
        DestinationPermissionCustomDataRules rules = getValidDestinationRules(permission.getDisplayName(), permission.getName(), permission.getCustomData());
        return rules.getDestinationRules().stream()
                .map(rule -> getPermissionWithTarget(permission, rule))
                .collect(Collectors.toSet());
    }

    private PermissionWithTarget getPermissionWithTarget(LegacyPermission permission, DestinationPermissionCustomDataRule rule) {
        // A rule with no site, city or country codes is treated like blank custom data.
        if (isEmpty(rule)) {
            return PermissionWithTarget.builder().permission(permission).build();
        }
        // An empty site name becomes target "*"; e.g. site "", city "Paris", codes ["FR"] gives
        // target "*" with pattern "FR/Paris".
        return PermissionWithTarget.builder().targetName(StringUtils.isEmpty(rule.getSiteName()) ? "*" : rule.getSiteName())
                .permission(permission)
                .targetPatterns(TargetPatterns.builder().includePatterns(getIncludePatterns(rule)).build())
                .build();

    }

    private Set<String> getIncludePatterns(DestinationPermissionCustomDataRule rule) {
        List<String> countryCodes = rule.getCountryCodes();
        if (countryCodes == null || countryCodes.isEmpty()) {
            countryCodes = Collections.singletonList("*");
        }
        // LinkedHashSet keeps the codes' order and drops repeated patterns.
        return countryCodes.stream().map(countryCode -> generatePattern(rule, countryCode))
                .filter(pattern -> !StringUtils.isBlank(pattern))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private boolean isEmpty(DestinationPermissionCustomDataRule rule) {
        return StringUtils.isEmpty(rule.getSiteName())
                && StringUtils.isEmpty(rule.getCityName())
                && (rule.getCountryCodes() == null || rule.getCountryCodes().isEmpty());
    }

    private String generatePattern(DestinationPermissionCustomDataRule rule, String countryCode) {
        String cityName = Objects.equals(rule.getCityName(), DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA)
                || StringUtils.isEmpty(rule.getCityName()) ? DEFAULT_CITY_NAME_PATTERN : rule.getCityName();

        return countryCode + "/" + cityName;
    }

    private DestinationPermissionCustomDataRules getValidDestinationRules(String permissionDisplayName, String permissionName, String customData) {
        try {
            DestinationPermissionCustomDataRules rules = jsonUtils.readValue(customData, DestinationPermissionCustomDataRules.class);
            if (rules.getDestinationRules() != null) {
                return rules;
            }
        } catch (JsonSensitiveDataException e) {
            // The log names the permission and the raw custom data, and the method falls through
            // to the empty-built rules object.
            log.warn("Permission {} with id {} - invalid json format for custom data: {}", permissionDisplayName, permissionName, customData);
        }
        return DestinationPermissionCustomDataRules.builder().build();
    }

    private DestinationPermissionCustomDataRules sortDestinationRulesCountryCodes(DestinationPermissionCustomDataRules rules) {
        // Rules without codes pass through; the others are copied through toBuilder with a sorted
        // list.
        return DestinationPermissionCustomDataRules.builder()
                .destinationRules(rules.getDestinationRules().stream()
                        .map(rule -> rule.getCountryCodes() == null ? rule : rule.toBuilder()
                                .countryCodes(rule.getCountryCodes().stream().sorted().toList())
                                .build())
                        .toList())
                .build();
    }
}
