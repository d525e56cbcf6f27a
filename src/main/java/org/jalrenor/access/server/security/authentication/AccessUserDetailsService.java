/*
 * Loads a login user for Spring Security by username. It normalises the name, maps the stored user
 * through the mapper, or fails with UsernameNotFoundException.
 */
package org.jalrenor.access.server.security.authentication;

import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class AccessUserDetailsService implements UserDetailsService {

    private final UserStorageService userStorage;
    private final UserAuthenticationMapper mapper;

    public AccessUserDetailsService(UserStorageService userStorage, UserAuthenticationMapper mapper) {
        this.userStorage = userStorage;
        this.mapper = mapper;
    }

    @Override
    public LoginUser loadUserByUsername(String username) throws UsernameNotFoundException {
        // Trimming and lowercasing make the lookup case-insensitive, so " Admin " finds "admin".
        // The exception carries the name as given, and a null username throws NullPointerException
        // before any lookup.
        return userStorage.findUserByUsername(username.trim().toLowerCase())
                .map(mapper::toLoginUser)
                        .orElseThrow(() -> new UsernameNotFoundException(username));
    }
}
