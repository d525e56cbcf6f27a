/*
 * Works out admin scopes for users from two sources and merges them. A user's own custom datum
 * flags the user as admin. Membership in any group listed by PlatformAdminsCache as an admin group
 * also counts. The batch check merges both sources per user and asks TokenType whether any
 * resulting scope is an admin scope. The group lookup relies on the cache, so a newly granted
 * admin group may not count until that cache is refreshed.
 */
package org.jalrenor.access.server.service.auth;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.permission.AccessPermissionAction;
import org.jalrenor.access.token.TokenType;
import org.springframework.stereotype.Service;

@Service
public class CustomDataScopeResolverImpl implements CustomDataScopeResolver {
    private final PlatformAdminsCache platformAdminsCache;

    public CustomDataScopeResolverImpl(PlatformAdminsCache platformAdminsCache) {
        this.platformAdminsCache = platformAdminsCache;
    }

    @Override
    public Set<String> getUserCustomDataAsScopes(User user) {
        CustomDatum artifactoryAdmin = user.getCustomData().get(AuthorizationServiceImpl.ARTIFACTORY_ADMIN_CUSTOM_DATA);
        // The flag value is compared case-insensitively, so "TRUE" or "True" also grants the
        // scope, while a missing datum or any other value yields an empty set.
        if (artifactoryAdmin != null && "true".equalsIgnoreCase(artifactoryAdmin.getValue())) {
            return Set.of(AccessPermissionAction.ADMIN.getScopeActionName());
        }
        return Collections.emptySet();
    }

    @Override
    public List<String> getUserGroupsCustomDataAsEffectiveScopes(User user) {
        List<String> groupNames = user.getGroups().stream().map(UserGroup::getName).toList();
        return getGroupsCustomDataAsEffectiveScopes(groupNames);
    }

    @Override
    public List<String> getGroupsCustomDataAsEffectiveScopes(Collection<String> groupNames) {
        Set<String> adminGroupNames = platformAdminsCache.getAdminGroups();
        // One shared admin group is enough. For example, if the admin groups are {ops} and the
        // names are [dev, ops], the result is ["admin"]. With no admin groups, or an empty cache
        // after a load failure, the result is always empty.
        var isAdminByGroup = adminGroupNames.stream().anyMatch(groupNames::contains);
        return isAdminByGroup ? Collections.singletonList("admin") : Collections.emptyList();
    }

    @Override
    public Map<User, Boolean> batchIsAccessAdmin(List<User> users) {
        Map<User, List<String>> usersEffectiveScopes = getUsersEffectiveScopes(users);
        Map<User, Boolean> result = new HashMap<>(usersEffectiveScopes.size());
        usersEffectiveScopes.forEach((user, scopes) -> result.put(user, hasAdminScope(scopes)));
        return result;
    }

    @SuppressWarnings("SameParameterValue")
    private Map<User, List<String>> getUsersEffectiveScopes(Collection<User> users) {
        // Each user's own scopes are copied into an ArrayList because the Set.of returned for
        // admins cannot be modified, and the group scopes are added to it afterwards.
        // Collectors.toMap throws IllegalStateException if two users in the input are equal.
        Map<User, List<String>> result = users.stream()
                .collect(Collectors.toMap(Function.identity(), user -> new ArrayList<>(getUserCustomDataAsScopes(user))));
        Map<User, List<String>> effectiveScopes = getUsersGroupsCustomDataAsEffectiveScopes(users);
        // Both maps are keyed by the same users, so the lookup finds the list built above for
        // every user.
        effectiveScopes.forEach((user, scopes) -> result.get(user).addAll(scopes));
        return result;
    }

    private Map<User, List<String>> getUsersGroupsCustomDataAsEffectiveScopes(Collection<User> users) {
        Map<User, List<String>> result = new HashMap<>();
        users.forEach(user -> result.put(user, getGroupsCustomDataAsEffectiveScopes(user.getGroups().stream().map(UserGroup::getName).toList())));
        return result;
    }

    /**
     * Scopes from both sources are checked together, so either a custom-data flag or an admin
     * group makes the user an admin in the batch result.
     */
    private boolean hasAdminScope(@Nonnull Collection<String> scopes) {
        return scopes.stream().anyMatch(TokenType::isAdminScope);
    }
}
