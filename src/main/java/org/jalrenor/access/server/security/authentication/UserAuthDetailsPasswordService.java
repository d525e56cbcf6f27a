/*
 * Stores a newly encoded password for a user through the storage service, then returns a copy of
 * the user details that carries the new value.
 */
package org.jalrenor.access.server.security.authentication;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.db.UserStorageService;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsPasswordService;
import org.springframework.stereotype.Service;

/**
 * Service for updating the user password encoding
 */
@Service
@Slf4j
public class UserAuthDetailsPasswordService implements UserDetailsPasswordService {

    private final UserStorageService storage;

    public UserAuthDetailsPasswordService(UserStorageService storage) {
        this.storage = storage;
    }

    @Override
    public UserDetails updatePassword(UserDetails user, String newPassword) {
        // A zero result from storage is only logged, and the updated details are returned either
        // way.
        if (storage.updateUserPasswordEncoding(user.getUsername(), newPassword) == 0) {
            log.warn("Could not update user `{}` password encoding", user.getUsername());
        }

        // Copies the given user's details, replacing only the password.
        return User.withUserDetails(user).password(newPassword).build();
    }
}
