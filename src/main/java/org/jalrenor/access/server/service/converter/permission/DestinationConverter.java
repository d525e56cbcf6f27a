/*
 * Converts destination permissions whose legacy custom data is a JSON list of rules, each with a
 * site name, a city name and country codes. The other side of the conversion is per-site targets
 * whose include patterns have the form "countryCode/cityName". Reading expands each rule into one
 * target named by its site, with one pattern per country code. Writing parses every pattern,
 * groups the results by site and then by city, and emits one JSON document with one rule per site
 * and city pair. The city wildcard is "**" in patterns and "*" in custom data, and each direction
 * translates between the two.
 */
package org.jalrenor.access.server.service.converter.permission;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.Strings;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.jalrenor.access.server.model.DestinationPermissionCustomDataRule;
import org.jalrenor.access.server.model.DestinationPermissionCustomDataRules;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DestinationConverter extends LegacyPermissionConverterByType {
    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * Wildcard for the city part of an include pattern.
     */
    private static final String DEFAULT_CITY_NAME_PATTERN = "**";
    /**
     * Wildcard as written in custom data. It also stands in for a missing site name or an absent
     * country code list.
     */
    private static final String DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA = "*";

    /**
     * Builds a form of the custom data that does not depend on order. Country codes are sorted
     * inside each rule, then the rules are sorted with the rule's compareTo. Unparsable JSON or a
     * null rule list returns the input unchanged.
     */
    @Override
    protected @Nonnull String getSortedCustomData(String customData) {
        try {
            DestinationPermissionCustomDataRules destinationRules = jsonUtils.readValue(customData, DestinationPermissionCustomDataRules.class);
            if (destinationRules.getDestinationRules() == null) {
                return customData;
            }
            // Country codes are sorted before the rules, so two rule lists that differ only in
            // code order produce the same string.
            DestinationPermissionCustomDataRules sortedDestinationRules = DestinationPermissionCustomDataRules.builder().destinationRules(sortDestinationRulesCountryCodes(destinationRules)
                    .getDestinationRules().stream().sorted(DestinationPermissionCustomDataRule::compareTo).toList()).build();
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
    protected List<String> toLegacyCustomData(Map<String, TargetPatterns> targetPatternsMap) {
        // A null map gives an empty list; any other map, even an empty one, gives exactly one JSON
        // string.
        if (targetPatternsMap == null) return List.of();

        List<DestinationPermissionCustomDataRule> allCustomData = targetPatternsMap.entrySet().stream()
                .flatMap(targetToPatterns -> toDestinationTargets(targetToPatterns.getKey(), targetToPatterns.getValue()).stream())
                .collect(Collectors.groupingBy(SingleDestinationTarget::getSiteName)).entrySet().stream()
                .flatMap(siteNameToDestination -> getCustomDataForSite(siteNameToDestination.getKey(), siteNameToDestination.getValue()).stream())
                .toList();
        return List.of(DestinationPermissionCustomDataRules.builder().destinationRules(allCustomData).build().toJson());
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permissions) {
        // Collectors.toSet merges equal entries across permissions and keeps no order.
        return permissions.stream().flatMap(permission -> fromSingleLegacyCustomData(permission).stream()).collect(Collectors.toSet());
    }

    @Override
    protected Optional<Action> toLegacyAction(org.jalrenor.access.common.v2.Action action, String name) {
        if (action == null) {
            // The exception names the permission, so the failing entry can be found.
            throw new PermissionConversionException(String.format("Permission %s: Action cannot be null", name));
        }
        return switch (action) {
            case WRITE -> Optional.of(Action.DEPLOY);
            case SCAN -> Optional.of(Action.MANAGE_XRAY_MD);
            case EXECUTE -> Optional.of(Action.DISTRIBUTE);
            // Any other action maps to the legacy constant with the same name. Enum.valueOf throws
            // IllegalArgumentException if no such constant exists.
            default -> Optional.of(Action.valueOf(action.name()));
        };
    }

    public Set<PermissionWithTarget> fromSingleLegacyCustomData(Permission permission) {
        // Blank custom data yields a single entry holding only the permission, with no target name
        // or patterns.
        if (StringUtils.isBlank(permission.getCustomData())) {
            return Set.of(PermissionWithTarget.builder().permission(permission).build());
        }
        // Invalid JSON, or JSON without a rule list, falls back to default-built rules instead of
        // failing.
        DestinationPermissionCustomDataRules rules = getValidDestinationRules(permission.getDisplayName(), permission.getName(), permission.getCustomData());
        return rules.getDestinationRules().stream().map(rule -> getPermissionWithTarget(permission, rule)).collect(Collectors.toSet());
    }

    private PermissionWithTarget getPermissionWithTarget(Permission permission, DestinationPermissionCustomDataRule rule) {
        // A rule whose fields are all empty becomes a target-less entry, the same shape as blank
        // custom data.
        if (isEmpty(rule)) {
            return PermissionWithTarget.builder().permission(permission).build();
        }
        // an empty site name stands for all sites
        return PermissionWithTarget.builder()
                .targetName(StringUtils.isEmpty(rule.getSiteName()) ? DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA : rule.getSiteName())
                .permission(permission)
                .targetPatterns(TargetPatterns.builder().includePatterns(getIncludePatterns(rule)).build()).build();
    }

    /**
     * Generate a "countryCode/cityName" pattern for each country code of the rule
     */
    private Set<String> getIncludePatterns(DestinationPermissionCustomDataRule rule) {
        // Example: the rule {site s, city Paris, codes [US, FR]} produces the patterns "US/Paris"
        // and "FR/Paris".
        List<String> countryCodes = rule.getCountryCodes();
        if (countryCodes == null || countryCodes.isEmpty()) {
            countryCodes = Collections.singletonList(DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA);
        }
        return countryCodes.stream().map(countryCode -> generatePattern(rule, countryCode)).filter(pattern -> !StringUtils.isBlank(pattern)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * All rule fields are empty
     */
    private boolean isEmpty(DestinationPermissionCustomDataRule rule) {
        // Null and empty strings count as empty here.
        return StringUtils.isEmpty(rule.getSiteName()) && StringUtils.isEmpty(rule.getCityName()) &&
                (rule.getCountryCodes() == null || rule.getCountryCodes().isEmpty());
    }


    private String generatePattern(DestinationPermissionCustomDataRule rule, String countryCode) {
        // if the city name is empty then the site contains all cities in the country
        String cityName = !Objects.equals(rule.getCityName(), DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA) && !StringUtils.isEmpty(rule.getCityName()) ? rule.getCityName() : DEFAULT_CITY_NAME_PATTERN;
        return countryCode + "/" + cityName;
    }

    private DestinationPermissionCustomDataRules getValidDestinationRules(String permissionDisplayName, String permissionName, String customData) {
        try {
            // The rules are returned only when parsing succeeds and the rule list is non-null.
            DestinationPermissionCustomDataRules rules = jsonUtils.readValue(customData, DestinationPermissionCustomDataRules.class);
            if (rules.getDestinationRules() != null) {
                return rules;
            }
        } catch (JsonSensitiveDataException e) {
            log.debug("Permission {} with id {} - invalid json format for custom data: {}", permissionDisplayName, permissionName, customData);
        }
        return DestinationPermissionCustomDataRules.builder().build();
    }

    /**
     * Country codes keep the order in which their patterns were met within each site and city
     * group.
     */
    private List<DestinationPermissionCustomDataRule> getCustomDataForSite(String siteName, List<SingleDestinationTarget> destinationTargets) {
        Map<String, List<SingleDestinationTarget>> destinationsByCityName = destinationTargets.stream()
                .collect(Collectors.groupingBy(SingleDestinationTarget::getCityName));
        return destinationsByCityName.entrySet().stream()
                .map(cityNameToDestinations -> generateOneCustomData(siteName, cityNameToDestinations.getKey(), cityNameToDestinations.getValue().stream().map(SingleDestinationTarget::getCountryCode).toList()))
                .toList();
    }

    private DestinationPermissionCustomDataRule generateOneCustomData(String siteName, String cityName, List<String> countryCodes) {
        // Converts the pattern wildcard "**" to the custom-data wildcard "*".
        String destinationRuleCityName = cityName.equals(DEFAULT_CITY_NAME_PATTERN) ? DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA : cityName;
        return DestinationPermissionCustomDataRule.builder().siteName(siteName).cityName(destinationRuleCityName).countryCodes(countryCodes).build();
    }

    private List<SingleDestinationTarget> toDestinationTargets(String target, TargetPatterns patterns) {
        return patterns.getIncludePatterns().stream()
                .map(pattern -> getValidDestinationTarget(target, pattern))
                .filter(singleDestinationTarget -> !StringUtils.isEmpty(singleDestinationTarget.siteName))
                .toList();
    }

    private SingleDestinationTarget getValidDestinationTarget(String target, String pattern) {
        String[] parts = Strings.split(pattern, '/');
        if (parts.length == 2 && !StringUtils.isEmpty(parts[0]) && !StringUtils.isEmpty(parts[1])) {
            String cityName = StringUtils.equals(DEFAULT_CITY_NAME_PATTERN, parts[1]) ? DEFAULT_CITY_NAME_PATTERN_IN_CUSTOM_DATA : parts[1];
            return SingleDestinationTarget.builder().siteName(target).countryCode(parts[0]).cityName(cityName).build();
        }
        log.debug("Include pattern {} for target {} doesnt conform with template 'CountryCode/CityName'. Ignoring it", pattern, target);
        // The empty builder result signals rejection to the filter in toDestinationTargets.
        return SingleDestinationTarget.builder().build();
    }

    private DestinationPermissionCustomDataRules sortDestinationRulesCountryCodes(DestinationPermissionCustomDataRules rules) {
        return DestinationPermissionCustomDataRules.builder().destinationRules(rules.getDestinationRules().stream()
                .map(rule -> rule.getCountryCodes() == null ? rule : rule.toBuilder().countryCodes(rule.getCountryCodes().stream().sorted().toList()).build())
                .toList()).build();
    }

    @Value
    @Builder
    private static class SingleDestinationTarget {
        private String siteName;
        private String countryCode;
        private String cityName;
    }
}
