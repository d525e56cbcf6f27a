package org.jalrenor.access.server.service.converter.permission;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.PipelinesPermissionCustomData;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.springframework.stereotype.Component;

/**
 * The {@code PipeSourceConverter} class is responsible for converting {@link PipelinesPermissionCustomData}
 * between legacy and modern formats. It extends {@code LegacyPermissionConverterByType} to handle specific conversion scenarios
 * for pipelines sources.
 *
 * <p>This class processes legacy permissions, modern target patterns, and project-specific data,
 * ensuring compatibility during transitions in the permission schema.</p>
 *
 * @see LegacyPermissionConverterByType
 */

@Component
public class PipeSourceConverter extends LegacyPermissionConverterByType {

    /**
     * Sorts the custom data patterns for pipeline source.
     *
     * @param customData custom data to be sorted
     * @return sorted custom data
     */
    @Nonnull
    @Override
    protected String getSortedCustomData(String customData) {
        return CustomDataWithProjectKeyConverter.getSortedPatterns(customData);
    }

    /**
     * Returns the converter type for pipeline source, in lower case.
     *
     * @return converter type
     */
    @Override
    protected String getConverterType() {
        return ResourceType.PIPELINE_SOURCE.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Converts given legacy custom data to a set of {@link PermissionWithTarget} objects.
     * Each legacy custom data entry is attempted to be parsed and mapped to a permission target.
     *
     * @param permissions legacy permission models containing custom data
     * @return a set of {@link PermissionWithTarget} objects representing the converted permissions with target
     */
    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permissions) {
        // Collecting into a Set merges equal results. A permission with blank custom data adds no
        // entries.
        return permissions.stream().flatMap(this::getPermissionWithTarget)
                .collect(Collectors.toSet());
    }

    /**
     * Converts modern permission patterns into legacy custom data for pipeline sources.
     * Each entry in the provided {@code targetPatternsMap} is transformed into a {@link PipelinesPermissionCustomData} instance.
     *
     * @param targetPatternsMap mapping of target names and patterns
     * @return a list of serialized pipeline source permissions in JSON format
     */
    @Override
    protected List<String> toLegacyCustomData(Map<String, TargetPatterns> targetPatternsMap) {
        // A null map yields no legacy custom data at all.
        if (targetPatternsMap == null) {
            return List.of();
        }

        // Each target becomes one custom data JSON, in the map's iteration order.
        return targetPatternsMap.entrySet().stream()
                .map(t -> buildPermissionCustomData(t.getKey(), t.getValue()))
                .filter(Objects::nonNull)
                .map(PipelinesPermissionCustomData::toJson)
                .toList();
    }

    /**
     * Maps a modern {@link Action} to its legacy equivalent for pipeline sources.
     *
     * @param action the modern {@link Action}
     * @param name the permission name
     * @return an {@link Optional} containing the legacy {@link org.jalrenor.access.common.Action}
     */
    @Override
    protected Optional<org.jalrenor.access.common.Action> toLegacyAction(Action action, String name) {
        // For sources, EXECUTE becomes the legacy TRIGGER action. All other actions use the base
        // mapping.
        if (Action.EXECUTE.equals(action)) {
            return Optional.of(org.jalrenor.access.common.Action.TRIGGER);
        }
        return super.toLegacyAction(action, name);
    }

    /**
     * Extracts a stream of {@link PermissionWithTarget} from a given {@link Permission}.
     * Target names are derived from the include patterns, with a trailing "/**" removed, "**" turned into "*",
     * and the project key appended when present.
     *
     * @param curPerm the current legacy permission
     * @return a stream of converted {@link PermissionWithTarget} objects
     */
    private Stream<PermissionWithTarget> getPermissionWithTarget(Permission curPerm) {
        // Both builders are shared by every target of this permission. Each build() call still
        // produces a separate value.
        PermissionWithTarget.PermissionWithTargetBuilder permissionWithTargetBuilder = PermissionWithTarget.builder();
        TargetPatterns.TargetPatternsBuilder targetPatternsBuilder = TargetPatterns.builder();
        // Stays empty when custom data is blank, so such a permission yields no targets.
        Stream<String> targetNamesStream = Stream.of();
        if (Strings.isNotBlank(curPerm.getCustomData())) {
            PipelinesPermissionCustomData permCustomData = CustomDataWithProjectKeyConverter.validateAndGetCustomData(curPerm.getCustomData(), curPerm);
            Set<String> includePatterns = PipePermissionUtils.csvToSet(permCustomData.getIncludePattern());

            targetPatternsBuilder.includePatterns(includePatterns);
            targetPatternsBuilder.excludePatterns(PipePermissionUtils.csvToSet(permCustomData.getExcludePattern()));

            targetNamesStream = includePatterns.stream()
                    .map(this::removeAsterixIfExist)
                    .map(t -> t.equals("**") ? "*" : t);

            if (Strings.isNotBlank(permCustomData.getProjectKey())) {
                targetNamesStream = targetNamesStream
                        .map(t -> t.concat("@" + permCustomData.getProjectKey()));
            }
        }
        // Every target gets the permission's full include and exclude sets, not only the pattern
        // it came from. The permission is copied for each element.
        return targetNamesStream
                .map(t -> permissionWithTargetBuilder
                        .targetName(t)
                        .targetPatterns(targetPatternsBuilder.build())
                        .permission(PermissionImpl.buildFrom(curPerm).build())
                        .build());
    }

    /**
     * Removes a trailing "/**" from a string if present.
     *
     * @param str the input string
     * @return the string without the trailing "/**"
     */
    private String removeAsterixIfExist(String str) {
        if (str.endsWith("/**")) {
            return str.substring(0, str.lastIndexOf("/**"));
        }
        return str;
    }

    /**
     * Builds a {@link PipelinesPermissionCustomData} object from a target name and patterns.
     *
     * @param targetName the name of the target, optionally including a project key
     * @param targetPatterns the patterns associated with the target
     * @return a constructed {@link PipelinesPermissionCustomData} object
     */
    private static PipelinesPermissionCustomData buildPermissionCustomData(String targetName, TargetPatterns targetPatterns) {

        PipelinesPermissionCustomData.PipelinesPermissionCustomDataBuilder builder = PipelinesPermissionCustomData.builder();
        // The project key is the text after the last "@", so "src@p1" gives "p1". A bare "*"
        // carries no key, and the rest of the name is not used.
        boolean isTargetNameContainsProjectKey = !targetName.equals("*") && !StringUtils.isBlank(targetName) && targetName.contains("@");
        if (isTargetNameContainsProjectKey) {
            builder.projectKey(targetName.substring(targetName.lastIndexOf("@")+1));
        }

        // Null pattern sets leave the field unset rather than "". Joining a Set may reorder the
        // patterns.
        if (targetPatterns.getIncludePatterns() != null) {
            builder.includePattern(String.join(",", targetPatterns.getIncludePatterns()));
        }
        if (targetPatterns.getExcludePatterns() != null) {
            builder.excludePattern(String.join(",", targetPatterns.getExcludePatterns()));
        }

        return builder.build();
    }

}
