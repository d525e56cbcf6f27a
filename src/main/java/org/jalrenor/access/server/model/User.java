/*
 * Defines the read view of a full user. The Nonnull getters promise a value for every user;
 * UserImpl meets this for allowed IPs, custom data and groups by turning null input into empty
 * values.
 */
package org.jalrenor.access.server.model;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * A user with its groups and custom data.
 */
public interface User extends SecurityEntity {
    @Nonnull
    String getUsername();

    String getFirstName();

    String getLastName();

    String getEmail();

    Realm getRealm();

    @Nonnull
    UserStatus getStatus();

    long getLastLoginTime();

    String getLastLoginIp();

    /**
     * The password hash.
     */
    String getPassword();

    @Nonnull
    Collection<String> getAllowedIps();

    long getCreated();

    long getModified();

    long getFailedLoginAttempts();

    long getStatusLastModified();

    long getPasswordLastModified();

    @Nonnull
    CustomData getCustomData();

    /**
     * The wildcard lets an implementation return a set of its own group type; UserImpl, for
     * example, returns a Set of UserGroupImpl.
     */
    @Nonnull
    Set<? extends UserGroup> getGroups();
}
