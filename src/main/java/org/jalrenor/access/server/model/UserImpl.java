/*
 * Stores a full user as an immutable value. Jackson and the Lombok Builder both create it through
 * the private constructor, so every instance goes through the same normalization: collections and
 * custom data are never null and hold immutable or Impl-typed values. buildFrom copies any User
 * into a builder for edits, and emptyUser hands out one shared blank instance.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * A user with its groups and custom data, as stored in the database.
 */
@Value
@GenerateDiffFunction
public class UserImpl implements User {
    /**
     * Built with no builder field set: strings and realm are null, numbers are zero, allowedIps
     * and groups are empty sets, and custom data is CustomDataImpl.emptyCustomData().
     */
    private static final UserImpl EMPTY = new Builder().build();

    @Auditable(includeData = true)
    String username;
    @Auditable(includeData = true)
    String firstName;
    @Auditable(includeData = true)
    String lastName;
    @Auditable(includeData = true)
    String email;
    @Auditable(includeData = true)
    Realm realm;
    @Auditable(includeData = true)
    UserStatus status;
    long lastLoginTime;
    String lastLoginIp;
    @Auditable
    String password;
    @Auditable(includeData = true)
    Set<String> allowedIps;
    long created;
    long modified;
    long failedLoginAttempts;
    long statusLastModified;
    long passwordLastModified;
    @Auditable(includeData = true, customData = true)
    CustomDataImpl customData;
    @Auditable(includeData = true)
    Set<UserGroupImpl> groups;

    /**
     * Null collections become empty ones; custom data and groups are copied into their Impl types.
     */
    @JsonCreator
    @lombok.Builder(toBuilder = true, builderClassName = "Builder")
    private UserImpl(String username, String firstName, String lastName, String email, Realm realm,
            UserStatus status, long lastLoginTime, String lastLoginIp, String password, Collection<String> allowedIps,
            long created, long modified, long failedLoginAttempts, long statusLastModified, long passwordLastModified,
            CustomData customData, Collection<? extends UserGroup> groups) {
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.realm = realm;
        this.status = status;
        this.lastLoginTime = lastLoginTime;
        this.lastLoginIp = lastLoginIp;
        this.password = password;
        this.allowedIps = allowedIps == null ? ImmutableSet.of() : ImmutableSet.copyOf(allowedIps);
        this.created = created;
        this.modified = modified;
        this.failedLoginAttempts = failedLoginAttempts;
        this.statusLastModified = statusLastModified;
        this.passwordLastModified = passwordLastModified;
        // Rebuilt through CustomDataImpl.buildFrom, so the field holds a CustomDataImpl even when
        // the caller passed another CustomData type.
        this.customData = customData == null ? CustomDataImpl.emptyCustomData() :
                CustomDataImpl.buildFrom(customData).build();
        // Groups that are already UserGroupImpl are kept as they are, and others are copied by
        // name and realm. Equal groups collapse into one set entry, and a null entry throws
        // NullPointerException at getName.
        this.groups = groups == null ? ImmutableSet.of() : groups.stream()
                .map(group -> group instanceof UserGroupImpl impl ? impl : new UserGroupImpl(group.getName(), group.getRealm()))
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * A user with no fields set, used as the "before" side of a creation diff.
     */
    @Nonnull
    public static UserImpl emptyUser() {
        // Returns the same instance on every call.
        return EMPTY;
    }

    @Nonnull
    public static Builder buildFrom(@Nonnull User user) {
        // Calling build on the returned builder runs the constructor again, so its null-to-empty
        // rules also apply to any field changed in between.
        return BuilderUtils.castTo(user, UserImpl.class).toBuilder();
    }

    /**
     * Prints the username only, so the password hash and custom data stay out of logs.
     */
    @Override
    public String toString() {
        return username;
    }

    /**
     * Lombok fills in the rest of this builder; because a method named allowedIps is declared
     * here, the Collection overload below takes the place of the generated setter.
     */
    public static class Builder {
        public Builder allowedIps(Collection<String> allowedIps) {
            this.allowedIps = allowedIps;
            return this;
        }

        public Builder allowedIps(String... allowedIps) {
            this.allowedIps = Arrays.stream(allowedIps).collect(Collectors.toSet());
            return this;
        }
    }
}
