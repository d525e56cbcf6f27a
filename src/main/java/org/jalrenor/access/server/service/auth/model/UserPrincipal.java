/*
 * Represents a user authenticated by password, built from the stored user, the scopes already
 * resolved for it and the origin user data a calling service supplied. The short name is the plain
 * username. The formatted name qualifies the username with the access server id under the users
 * kind, and toString returns it.
 */
package org.jalrenor.access.server.service.auth.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import lombok.Getter;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.model.User;

/**
 * A user logged in with its password: its own and its groups' permissions apply
 * ({@value #APPLIED_PERMISSIONS_USER}), with the scopes of its custom data and groups.
 */
public class UserPrincipal implements AccessPrincipal {

    /**
     * Always added to the effective scopes, ahead of the scopes passed in.
     */
    private static final String APPLIED_PERMISSIONS_USER = "applied-permissions/user";

    private final ServiceId accessServerId;
    @Getter
    private final User user;
    private final Set<String> scopes;
    @Getter
    private final OriginUserInfo originUserInfo;

    public UserPrincipal(ServiceId accessServerId, User user, Set<String> scopes, String originUsername,
                         String originUserIpAddress) {
        this.accessServerId = accessServerId;
        this.user = user;
        this.scopes = scopes;
        this.originUserInfo = new OriginUserInfo(originUsername, originUserIpAddress);
    }

    @Override
    public String getName() {
        return user.getUsername();
    }

    @Override
    public String getFormattedName() {
        return new SubjectFQN(accessServerId, "users", user.getUsername()).getFormattedName();
    }

    @Override
    public ImmutableCollection<String> getEffectiveScopes() {
        // The set builder drops duplicates, so a passed-in scope equal to the fixed one appears
        // only once. Each call builds a new immutable set.
        return ImmutableSet.<String>builder().add(APPLIED_PERMISSIONS_USER).addAll(scopes).build();
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
