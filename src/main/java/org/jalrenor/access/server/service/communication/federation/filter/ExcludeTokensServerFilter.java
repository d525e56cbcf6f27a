/*
 * Decides, per target server, whether a token change is federated, based on the groups of the user
 * who owns the token. Non-token changes pass; null arguments and unknown servers are rejected.
 * Servers without group include or exclude patterns accept every token. When the server syncs
 * groups but not users, the owner is loaded through a short-lived cache. The token then goes out
 * only if one of the owner's groups, narrowed by the token's scope, passes the server's group
 * patterns.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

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
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.util.TokenScopeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ExcludeTokensServerFilter implements ServerFederationFilter {
    private final AccessInternalConfigurationService configurationService;
    /**
     * Holds loaded users by username, so repeated token changes for one user do not call
     * UsersService each time. Entries expire after 60 seconds without access.
     */
    private final LoadingCache<String, User> usersCache;
    private final long cacheExpiryInSeconds = 60;

    @Autowired
    public ExcludeTokensServerFilter(AccessInternalConfigurationService configurationService, UsersService usersService) {
        this.configurationService = configurationService;
        this.usersCache = CacheBuilder.newBuilder()
                .expireAfterAccess(Duration.ofSeconds(cacheExpiryInSeconds))
                .build(new CacheLoader<>() {
                    @Override
                    public User load(String userName) {
                        return usersService.findByUsername(userName);
                    }
                });
    }
    @SneakyThrows
    public User getUser(String userName) {
        return usersCache.get(userName);
    }
    /**
     * @return true if the change should be federated
     */
    @Override
    public boolean shouldFederate(FederationChange federationChange, String serverName) {
        log.trace("shouldFederate change: {}, for server: {}", federationChange, serverName);
        if (Objects.isNull(serverName) || Objects.isNull(federationChange)) {
            log.trace("shouldFederate: false, change: {}, for server: {}", federationChange, serverName);
            return false;
        }
        if (!federationChange.getEntityType().equals(FederationEntityType.tokens)) {
            log.trace("shouldFederate: true, change: {}, FederationEntityType: {}", federationChange, federationChange.getEntityType());
            return true;
        }

        Optional<? extends ConfigFederationServer> serverConfig = ExcludeServerFiltersUtils.getConfigFederationServer(
                serverName, configurationService);

        if (serverConfig.isEmpty()) {
            return false;
        }
        // If no group filters, then no need to check for users. Return true
        if (!ExcludeGroupsByPatternServerFilter.isGroupIncludeExcludePatternApplied(serverConfig.get().getGroupFilters())) {
            return true;
        }

        ImmutableSet<FederationEntityType> globalTypesToSync =
            configurationService.getConfiguration().getFederation().getOutbound().getEntityTypesToSync();
        // The server's own entityTypesToSync overrides the global outbound set; the global set
        // applies only when the server's value is null.
        ImmutableSet<FederationEntityType> entityTypesToSync =
            Optional.ofNullable(serverConfig.get().getEntityTypesToSync()).orElse(globalTypesToSync);

        Token token = (Token) federationChange.getData();
        // The single scope string is wrapped in a list and parsed into a ScopeContainer. Its
        // groups, user-permission flag and admin flag narrow which of the owner's groups count.
        ScopeContainer tokenScope = TokenScopeUtils.scopeToScopeContainer(List.of(token.getScope()));

        // The token is checked against the group filters only when groups are synced and users are not
        if (entityTypesToSync.contains(FederationEntityType.groups) && (!entityTypesToSync.contains(FederationEntityType.users))) {
            boolean shouldFederate = shouldFederateUserTokenLinkedToGroup(
                    token.getUsername(), serverConfig, tokenScope.getGroups(), tokenScope.hasUserPermission(), tokenScope.isAdmin());
            log.trace("shouldFederate: {}}, change: {}, server: {}", shouldFederate, federationChange, serverName);
            return shouldFederate;
        } else {
            // With users synced, or groups not synced, the token is federated whatever its owner's
            // groups are.
            return true;
        }
    }

    private boolean shouldFederateUserTokenLinkedToGroup(
            String username, Optional<? extends ConfigFederationServer> serverConfig, Set<String> groupNames, boolean hasUserPermission, boolean isAdmin) {
        User user = getUser(username);
        // If the token is linked to a user without a group, we will not federate
        if (user.getGroups().isEmpty()) {
            return false;
        }
        log.trace("shouldFederateUserTokenLinkedToGroup username: {}, groupNames: {}, for server: {}",
                username, groupNames, serverConfig.isPresent() ? serverConfig.get().getName() : "");
        // A group counts only if the scope grants user permission or admin, or names that group;
        // at least one counted group must then pass the server's patterns. Example: an owner in
        // dev and qa holds a scope naming only qa, and the patterns include only dev. qa is kept
        // by the scope but rejected by the pattern, so the token is held back.
        return user.getGroups().stream().map(UserGroup::getName)
                .filter(groupName -> hasUserPermission || isAdmin || groupNames.contains(groupName))
                .anyMatch(group -> ExcludeGroupsByPatternServerFilter.isGroupIncludedByPattern(group, serverConfig));
    }
}
