/*
 * Immutable row of access_users. Lombok generates getters, an all-args constructor and a builder
 * class named Builder. toBuilder lets callers copy a user and change a few fields, such as the
 * login counters.
 */
package org.jalrenor.access.server.db.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A row of access_users.
 */
@Value
@AllArgsConstructor
@Builder(toBuilder = true, builderClassName = "Builder")
public class DbUser {
    long id;
    String username;
    String firstName;
    String lastName;
    String email;
    String realm;
    String status;
    long lastLoginTime;
    String lastLoginIp;
    String password;
    String allowedIps;
    long created;
    long modified;
    long failedLoginAttempts;
    long statusLastModified;
    long passwordLastModified;
}
