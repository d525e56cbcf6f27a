package org.jalrenor.access.server.service.auth;

import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.auth.model.LoginUser;

/**
 * A directory of external users (LDAP, Crowd) for the realms it serves.
 */
public interface ExternalUserSearch {

    /**
     * Reads the user again from the directory and syncs it (and its groups) into this server.
     */
    LoginUser refreshUser(LoginUser user);

    boolean exist(String username);

    Set<Realm> getRealm();
}
