package org.jalrenor.access.server.security.authentication;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.glassfish.jersey.internal.guava.Sets;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.db.GroupStorageService;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

/**
 * Responsible of resolving the user custom-data property keys to GrantedAuthority list
 */
@Service
public class GrantedAuthoritiesResolver {

    /**
     * Properties looked up on the user's groups. updatable_profile is absent, so it can only be
     * granted directly.
     */
    private static final Set<String> customDataPropKeys = Set.of(UsersUtil.BuiltInUserProperty.reports_manager.name(),
            UsersUtil.BuiltInUserProperty.watch_manager.name(), UsersUtil.BuiltInUserProperty.policy_manager.name(),
            UsersUtil.BuiltInUserProperty.policy_viewer.name(), UsersUtil.BuiltInUserProperty.artifactory_admin.name());

    private final GroupStorageService groupStorageService;

    public GrantedAuthoritiesResolver(GroupStorageService groupStorageService) {
        this.groupStorageService = groupStorageService;
    }

    /**
     * Resolves the admin authorities for the given user. The resolve includes direct admin capabilities granted for the
     * user,
     * as well as admin capabilities granted indirectly via the user's groups.
     *
     * @param user - The Access flavor of user details
     * @return A Set of the resolved admin roles
     */
    public Set<GrantedAuthority> resolve(LoginUser user) {
        return resolve(user, Collections.emptySet(), true);
    }

    /**
     * Resolves the admin authorities for the given user.
     *
     * @param user          - The Access flavor of user details
     * @param scope         - Collection of token scopes
     * @param resolveGroups - whether to resolve roles granted via the user's groups
     * @return A Set of the resolved admin roles and scopes
     */
    public Set<GrantedAuthority> resolve(LoginUser user, Collection<String> scope, boolean resolveGroups) {
        // Add existing authorities
        Set<GrantedAuthority> authorities = new HashSet<>(user.getAuthorities());

        // Resolve roles and scopes
        if (resolveGroups) {
            // Properties the user already holds directly are left out, so groups are queried only
            // for missing roles.
            Set<String> customDataPropKeysToSearch = customDataPropKeys.stream()
                    .filter(dataProp -> !user.getAuthorities().contains(GrantedAuthorityRole.fromName(dataProp)))
                    .collect(Collectors.toSet());
            // Group roles are added to the user's own; nothing is removed.
            authorities.addAll(resolve(user.getGroups(), customDataPropKeysToSearch));
        }
        // Each scope string becomes a GrantedAuthorityScope; scope must not be null.
        scope.stream().forEach(scopeName -> authorities.add(new GrantedAuthorityScope(scopeName)));

        return authorities;
    }

    /**
     * Looks up all group-grantable properties for the given groups, regardless of any user.
     */
    public Set<GrantedAuthority> resolve(Collection<String> groups) {
        return resolve(groups, customDataPropKeys);
    }


    private Set<GrantedAuthority> resolve(Collection<String> groups, Collection<String> customDataPropKeysToSearch) {
        // Empty groups, or nothing left to search, return an empty set without a storage query.
        if (CollectionUtils.isEmpty(groups) || CollectionUtils.isEmpty(customDataPropKeysToSearch)) {
            return Sets.newHashSet();
        }
        return groupStorageService.findGrantedPermissionActionsByGroupNames(groups, customDataPropKeysToSearch, true)
                .stream()
                .map(GrantedAuthorityRole::fromName)
                .collect(Collectors.toSet());
    }



    /**
     * Duplicate scope strings collapse into one authority, since scopes compare by value.
     */
    public Set<AccessGrantedAuthority> resolveScopes(List<String> scopes) {
        return scopes.stream().map(GrantedAuthorityScope::new).collect(Collectors.toSet());
    }
}
