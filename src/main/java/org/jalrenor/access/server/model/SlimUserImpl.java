/*
 * Holds a user row as an immutable value; Lombok's generated constructor takes every field in
 * declaration order, so callers must pass the arguments in exactly that order.
 */
package org.jalrenor.access.server.model;

import java.util.Set;

import lombok.ToString;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * The columns of a user row, without groups and custom data.
 */
@Value
public class SlimUserImpl implements SlimUser {
    String username;
    String firstName;
    String lastName;
    String email;
    Realm realm;
    UserStatus status;
    long lastLoginTime;
    String lastLoginIp;
    /**
     * Kept out of toString so the password hash is not logged.
     */
    @ToString.Exclude
    String password;
    Set<String> allowedIps;
    long created;
    long modified;
    long failedLoginAttempts;
    long statusLastModified;
    long passwordLastModified;
}
