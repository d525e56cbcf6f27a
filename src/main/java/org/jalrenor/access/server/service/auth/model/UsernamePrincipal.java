/*
 * Represents a user known only by name, with no stored user object. As for password logins, the
 * formatted name qualifies the username with the access server id under the users kind.
 */
package org.jalrenor.access.server.service.auth.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;

/**
 * A user logged in by name (basic authentication), with the scopes resolved for it.
 */
public class UsernamePrincipal implements AccessPrincipal {

    private final ServiceId accessServerId;
    private final String username;
    private final Set<String> scopes;

    public UsernamePrincipal(ServiceId accessServerId, String username, Set<String> scopes) {
        this.accessServerId = accessServerId;
        this.username = username;
        this.scopes = scopes;
    }

    @Override
    public String getName() {
        return username;
    }

    @Override
    public String getFormattedName() {
        return new SubjectFQN(accessServerId, "users", username).getFormattedName();
    }

    @Override
    public ImmutableCollection<String> getEffectiveScopes() {
        // Copied into an immutable set on each call. Unlike the password principal, no fixed scope
        // is added.
        return ImmutableSet.copyOf(scopes);
    }

    @Override
    public OriginUserInfo getOriginUserInfo() {
        // No origin user data is recorded for this kind of login, so callers get null.
        return null;
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
