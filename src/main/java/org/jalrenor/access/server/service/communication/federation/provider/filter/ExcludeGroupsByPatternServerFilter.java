/*
 * Limits which groups federate to a given server by regular-expression include and exclude lists
 * in that server's group filters. Changes that are not groups pass untouched. For a group change,
 * the named server's configuration is looked up. If its filters are absent or both lists still
 * equal the defaults, every group passes. Otherwise a group passes only when its name fully
 * matches at least one include pattern and no exclude pattern. The default check and the matching
 * live in two public static helpers.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.config.immutable.federation.ConfigGroupsFilters;
import org.jalrenor.access.server.config.mapping.federation.ConfigGroupsFiltersImpl;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This filter applies a server-level check based on the federation outbound configuration
 * and identify if the provided change type should trigger federation.
 */
@Slf4j
@Component
public class ExcludeGroupsByPatternServerFilter implements ServerFederationFilter {

    private final InternalConfigurationServicePool configurationService;

    @Autowired
    public ExcludeGroupsByPatternServerFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);
        // A null server name or change is rejected before the entity type is read.
        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            log.trace("shouldFederate: false, change: {}, for server: {}", federationChange, serverName);
            return false;
        }
        // The pattern check applies only to group changes; every other type is let through here.
        if (!federationChange.getEntityType().equals(FederationEntityType.groups)) {
            log.trace("shouldFederate: true, change: {}, FederationEntityType: {}", federationChange, federationChange.getEntityType());
            return true;
        } else {
            Optional<? extends ConfigFederationServer> serverConfig =
                    ExcludeServerFiltersUtils.getConfigFederationServer(serverName, configurationService);

            // An unknown server name excludes the group change, even though other types were
            // passed above.
            if (serverConfig.isEmpty()) return false;
            // When no filters are configured, or both lists are the defaults, pattern matching is
            // skipped and the group is federated.
            if (!isGroupIncludeExcludePatternApplied(serverConfig.get().getGroupFilters())) {
                log.trace("shouldFederate: true, isGroupIncludeExcludePatternApplied is false");
                return true;
            }
            // The data is cast to GroupImpl, so group changes must carry that class; any other
            // payload type throws ClassCastException here.
            return isGroupIncludedByPattern(
                    ((GroupImpl) federationChange.getData()).getName(),
                    serverConfig
            );
        }
    }

    /**
     * A null filters object counts as not applied, which lets every group through.
     */
    public static boolean isGroupIncludeExcludePatternApplied(ConfigGroupsFilters groupFilters) {
        if (groupFilters == null) {
            return false;
        }
        log.trace("isGroupIncludeExcludePatternApplied excludePatterns: {}, includePatterns: {}",
                groupFilters.getExcludePatterns(), groupFilters.getIncludePatterns());
        // Filters count as applied as soon as either list differs from its default under equals,
        // even if the other list is unchanged.
        return !ConfigGroupsFiltersImpl.DEFAULT_EXCLUDE_PATTERNS.equals(groupFilters.getExcludePatterns()) ||
                !ConfigGroupsFiltersImpl.DEFAULT_INCLUDE_PATTERNS.equals(groupFilters.getIncludePatterns());
    }

    /**
     * In shouldFederate this runs only after isGroupIncludeExcludePatternApplied returned true,
     * which guarantees the server's group filters are not null.
     */
    public static boolean isGroupIncludedByPattern(
            String groupName,
            Optional<? extends ConfigFederationServer> serverConfig
    ) {
        if (serverConfig.isPresent()) {
            final ConfigGroupsFilters groupFilters = serverConfig.get().getGroupFilters();
            log.trace("isGroupIncludedByPattern groupFilters: {}, for server: {}",
                    groupFilters, serverConfig.get().getName());
            // Patterns are compiled anew on every call; an invalid expression throws
            // PatternSyntaxException here.
            List<Pattern> includePatterns = groupFilters.getIncludePatterns()
                    .stream()
                    .map(Pattern::compile)
                    .toList();

            List<Pattern> excludePatterns = groupFilters.getExcludePatterns()
                    .stream()
                    .map(Pattern::compile)
                    .toList();
            // matches() requires the whole name to match, not a substring, and an empty include
            // list admits nothing. For example, include "team-.*" with exclude "team-temp" admits
            // "team-a" but not "team-temp" or "ops".
            boolean isGroupIncluded = includePatterns.stream().anyMatch(p -> p.matcher(groupName).matches())
                    && excludePatterns.stream().noneMatch(p -> p.matcher(groupName).matches());
            log.trace("isGroupIncludedByPattern: {} ", isGroupIncluded);
            return isGroupIncluded;
        }
        // An empty Optional means no server configuration, so the group is not included.
        return false;
    }

}
