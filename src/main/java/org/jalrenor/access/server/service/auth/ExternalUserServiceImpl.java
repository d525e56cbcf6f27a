/*
 * Refreshes a login user by picking one ExternalUserSearch bean by realm and returning whatever
 * that search's refreshUser returns.
 */
package org.jalrenor.access.server.service.auth;

import java.util.List;

import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Hands the refresh to the {@link ExternalUserSearch} whose realms include the user's realm.
 */
@Service
public class ExternalUserServiceImpl implements ExternalUserService {

    /**
     * Holds every ExternalUserSearch bean Spring injects, in list order; that order decides which
     * one is used when two list the same realm.
     */
    private final List<ExternalUserSearch> externalUserSearches;

    public ExternalUserServiceImpl(List<ExternalUserSearch> externalUserSearches) {
        this.externalUserSearches = externalUserSearches;
    }

    @Override
    public LoginUser refreshUser(LoginUser user) {
        // Only the first matching search is asked. A user whose realm no search lists gets
        // UsernameNotFoundException before any directory is called.
        return externalUserSearches.stream()
                .filter(search -> search.getRealm().contains(user.getRealm()))
                .findFirst()
                .orElseThrow(() -> new UsernameNotFoundException(
                        "No external directory serves the realm of user `%s`".formatted(user.getUsername())))
                .refreshUser(user);
    }
}
