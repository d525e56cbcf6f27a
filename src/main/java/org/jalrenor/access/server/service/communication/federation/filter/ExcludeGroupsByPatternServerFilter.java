/*
 * Per-server filter that limits which group changes reach a server, using regex include and
 * exclude lists. Changes of any other entity type pass, while null inputs and an unknown server
 * name fail. When the server's group filters are missing or equal the defaults, groups pass
 * without pattern matching.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.config.immutable.federation.ConfigGroupsFilters;
import org.jalrenor.access.server.config.mapping.federation.ConfigGroupsFiltersImpl;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExcludeGroupsByPatternServerFilter implements ServerFederationFilter {
    private static final Logger log = LoggerFactory.getLogger(ExcludeGroupsByPatternServerFilter.class);

    private final AccessInternalConfigurationService configurationService;

    @Autowired
    public ExcludeGroupsByPatternServerFilter(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);

        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            log.trace("shouldFederate: false, change: {}, for server: {}", federationChange, serverName);
            return false;
        }
        // Only group changes are filtered here, so every other type passes for any server.
        if (!federationChange.getEntityType().equals(FederationEntityType.groups)) {
            log.trace("shouldFederate: true, change: {}, FederationEntityType: {}", federationChange, federationChange.getEntityType());
            return true;
        }

        Optional<? extends ConfigFederationServer> serverConfig = ExcludeServerFiltersUtils.getConfigFederationServer(serverName, configurationService);
        if (serverConfig.isEmpty()) {
            return false;
        }
        ConfigGroupsFilters groupFilters = serverConfig.get().getGroupFilters();
        if (!isGroupIncludeExcludePatternApplied(groupFilters)) {
            log.trace("shouldFederate: true, isGroupIncludeExcludePatternApplied is false");
            return true;
        }
        // The change data must be a GroupImpl; any other type throws ClassCastException.
        return isGroupIncludedByPattern(((GroupImpl) federationChange.getData()).getName(), serverConfig);
    }

    /**
     * Each list is compared to its default with equals, so a custom list with the same contents as
     * the default counts as not applied.
     */
    public static boolean isGroupIncludeExcludePatternApplied(ConfigGroupsFilters groupFilters) {
        if (groupFilters == null) {
            return false;
        }
        log.trace("isGroupIncludeExcludePatternApplied excludePatterns: {}, includePatterns: {}", groupFilters.getExcludePatterns(), groupFilters.getIncludePatterns());

        return !ConfigGroupsFiltersImpl.DEFAULT_EXCLUDE_PATTERNS.equals(groupFilters.getExcludePatterns()) || !ConfigGroupsFiltersImpl.DEFAULT_INCLUDE_PATTERNS.equals(groupFilters.getIncludePatterns());
    }

    /**
     * Patterns are compiled on every call, an invalid one throws PatternSyntaxException, and a
     * pattern must match the whole name. Example: with include dev-.* and exclude dev-test.*,
     * dev-ops passes, dev-test1 is excluded, and ops is not included. An empty include list
     * rejects every group, and an empty serverConfig returns false.
     */
    public static boolean isGroupIncludedByPattern(String groupName, Optional<? extends ConfigFederationServer> serverConfig) {
        if (serverConfig.isPresent()) {
            ConfigGroupsFilters groupFilters = serverConfig.get().getGroupFilters();
            log.trace("isGroupIncludedByPattern groupFilters: {}, for server: {}", groupFilters, serverConfig.get().getName());

            List<Pattern> includePatterns = groupFilters.getIncludePatterns().stream()
                    .map(Pattern::compile)
                    .toList();
            List<Pattern> excludePatterns = groupFilters.getExcludePatterns().stream()
                    .map(Pattern::compile)
                    .toList();

            boolean isGroupIncluded = includePatterns.stream().anyMatch(pattern -> pattern.matcher(groupName).matches()) &&
                    excludePatterns.stream().noneMatch(pattern -> pattern.matcher(groupName).matches());
            log.trace("isGroupIncludedByPattern: {} ", isGroupIncluded);
            return isGroupIncluded;
        }
        return false;
    }
}
