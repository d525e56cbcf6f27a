/*
 * Decides whether a token change goes to a named server when that server filters groups by pattern
 * and receives groups but not users. In that case the token's owner is looked up through a
 * short-lived user cache. The token goes out only if one of the owner's groups within the token's
 * reach passes the server's group patterns. Other entity types pass. A null change or server, or a
 * server with no outbound configuration, blocks the change. Servers without group patterns, and
 * servers that also receive users or receive no groups, get every token.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.util.TokenScopeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Server filter for controlling which tokens should be sent to the server,
 * based on the include/exclude group patterns configured for the server.
 * Filtering is applied only when groups, but not users, are federated to the server,
 * and the filter is used to determine if a user indirectly belongs to a group which we should federate
 */
@Slf4j
@Component
public class ExcludeTokensServerFilter implements ServerFederationFilter {
    private final InternalConfigurationServicePool configurationService;
    /**
     * Users keyed by username, loaded on demand from the users service and evicted after 60
     * seconds without access, so further tokens of the same user within that time skip the lookup.
     */
    private final LoadingCache<String, User> usersCache;

    @Autowired
    public ExcludeTokensServerFilter(InternalConfigurationServicePool configurationService, UsersService usersService) {
        this.configurationService = configurationService;
        this.usersCache = CacheBuilder.newBuilder().expireAfterAccess(Duration.ofSeconds(60)).build(new CacheLoader<String, User>() {
            @Override
            public User load(String key) {
                return usersService.findByUsername(key);
            }
        });
    }

    /**
     * SneakyThrows lets the checked exception declared by LoadingCache.get escape unchecked.
     */
    @SneakyThrows
    public User getUser(String username) {
        return usersCache.get(username);
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange, String server) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, server);

        if (Objects.isNull(server) || Objects.isNull(federationChange)) {
            log.trace("shouldFederate: false, change: {}, for server: {}", federationChange, server);
            return false;
        }

        if (!federationChange.getEntityType().equals(FederationEntityType.tokens)) {
            log.trace("shouldFederate: true, change: {}, FederationEntityType: {}", federationChange, federationChange.getEntityType());
            return true;
        }

        Optional<? extends ConfigFederationServer> configFederationServer = ExcludeServerFiltersUtils.getConfigFederationServer(server, configurationService);

        if (configFederationServer.isEmpty()) {
            return false;
        }

        if (!ExcludeGroupsByPatternServerFilter.isGroupIncludeExcludePatternApplied(configFederationServer.get().getGroupFilters())) {
            // No group patterns apply to this server, so tokens are not filtered by group.
            return true;
        }

        ImmutableSet<FederationEntityType> globalEntityTypesToSync = configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound().getEntityTypesToSync();
        // A null per-server set falls back to the global entity types to sync.
        ImmutableSet<FederationEntityType> entityTypesToSync = Optional.ofNullable(configFederationServer.get().getEntityTypesToSync()).orElse(globalEntityTypesToSync);

        // The data is cast without a check, so token changes must carry a Token.
        Token token = (Token) federationChange.getData();

        // The token's single scope string is parsed into the groups and the user-permission and
        // admin flags used below.
        ScopeContainer tokenScope = TokenScopeUtils.scopeToScopeContainer(List.of(token.getScope()));

        if (entityTypesToSync.contains(FederationEntityType.groups) && !entityTypesToSync.contains(FederationEntityType.users)) {
            boolean shouldFederate = shouldFederateUserTokenLinkedToGroup(token.getUsername(), configFederationServer,
                    tokenScope.getGroups(), tokenScope.hasUserPermission(), tokenScope.isAdmin());
            log.trace("shouldFederate: {}}, change: {}, server: {}", shouldFederate, federationChange, server);
            return shouldFederate;
        }
        return true;
    }

    private boolean shouldFederateUserTokenLinkedToGroup(String username, Optional<? extends ConfigFederationServer> configFederationServer,
                                                         Set<String> groupNames, boolean hasUserPermission, boolean isAdmin) {
        User user = this.getUser(username);

        // A user with no groups never has a token sent to such a server.
        if (user.getGroups().isEmpty()) {
            return false;
        }

        log.trace("shouldFederateUserTokenLinkedToGroup username: {}, groupNames: {}, for server: {}", username, groupNames,
                configFederationServer.isPresent() ? configFederationServer.get().getName() : "");

        // A group counts when the token has user permission, is admin, or names that group in its
        // scope. The token is sent if any counted group passes the patterns. Example: a user in
        // dev and ops, with a token scoped to ops only and patterns including only dev, gives
        // false because ops fails. An admin token also counts dev, so it gives true.
        return user.getGroups().stream()
                .map(UserGroup::getName)
                .filter(groupName -> hasUserPermission || isAdmin || groupNames.contains(groupName))
                .anyMatch(group -> ExcludeGroupsByPatternServerFilter.isGroupIncludedByPattern(group, configFederationServer));
    }
}
