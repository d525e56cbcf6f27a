package org.jalrenor.access.server.service.converter.permission;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.permission.PermissionCustomData;
import org.springframework.stereotype.Component;

/**
 * A converter for pipeline node pool permissions, extending the functionality of {@link LegacyPermissionConverterByType}.
 *
 * <p>Provides mechanisms for converting custom data between legacy and modern formats.</p>
 */
@Component
@Slf4j
public class PipeNodePoolConverter extends LegacyPermissionConverterByType {

    /**
     * Sorts the custom data patterns for pipeline node pool.
     *
     * @param customData custom data to be sorted
     * @return sorted custom data
     */
    @Nonnull
    @Override
    protected String getSortedCustomData(String customData) {
        // Uses the same pattern sorting as the other project-key based pipeline converters.
        return CustomDataWithProjectKeyConverter.getSortedPatterns(customData);
    }

    /**
     * Returns the converter type for pipeline node pool, in lower case.
     *
     * @return converter type
     */
    @Override
    protected String getConverterType() {
        // Gives "pipeline_node_pool", the key LegacyPermissionConverterImpl matches against
        // lowercase ResourceType names.
        return ResourceType.PIPELINE_NODE_POOL.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permissions) {
        // Parsing is shared through CustomDataWithProjectKeyConverter.
        return CustomDataWithProjectKeyConverter.fromLegacyCustomData(permissions);
    }

    /**
     * Converts modern permission patterns into legacy custom data for pipeline node pool.<br>
     * Legacy support in API only.
     *
     * <p>This operation is unsupported: a warning is logged and empty custom data is returned.</p>
     *
     * @param targetPatternsMap mapping of target names and patterns
     * @return a list holding a single empty custom data JSON
     */
    @Override
    protected List<String> toLegacyCustomData(Map<String, TargetPatterns> targetPatternsMap) {
        log.warn("Conversion is not supported for resource type pipelines_node_pool");
        // Returns one empty custom data entry rather than an empty list, whatever targets are
        // passed in.
        return List.of(PermissionCustomData.builder().build().toJson());
    }
}
