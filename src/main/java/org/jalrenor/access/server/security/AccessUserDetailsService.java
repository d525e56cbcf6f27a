package org.jalrenor.access.server.security;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.service.UserStorageService;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class AccessUserDetailsService implements UserDetailsService {

    @Autowired
    private UserStorageService userStorage;

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Map users from the Storage to spring-security users.
     * If a user is not found an exception is thrown.
     * The user roles are mapped as follows:
     * - if the user's scopes contain the admin scope, the user is an admin, otherwise it's a regular user.
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // The Spring user keeps the requested username, not the stored one. An empty lookup
        // becomes UsernameNotFoundException, the signal Spring Security expects for an unknown
        // user.
        return userStorage.findUserByUsername(username)
                .map(u -> org.springframework.security.core.userdetails.User.withUsername(username)
                        .password(u.getPassword())
                        .authorities(getAuthorities(u))
                        .build())
                .orElseThrow(() -> new UsernameNotFoundException(username));

    }

    /**
     * Returns exactly one role: ROLE_ADMIN when the permission-derived scopes include the admin
     * scope, otherwise ROLE_USER. An admin is never also given ROLE_USER.
     */
    private String[] getAuthorities(@Nonnull User user) {
        Collection<String> userScopes = authorizationService.getUserPermissionsAsScopes(user);
        if (authorizationService.hasAdminScope(userScopes)) {
            return new String[]{"ROLE_ADMIN"};
        }
        return new String[]{"ROLE_USER"};
    }
}
