/*
 * Provides credential helpers. One parses a "user@ip1,ip2" string into a username with its allowed
 * IP list. The other builds an enabled internal-realm user with the given name, whose password is
 * a real hash of a fixed string.
 */
package org.jalrenor.access.util;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.security.encoder.AccessEncoder;
import org.jalrenor.access.server.security.encoder.ArgonEncoder;
import org.jalrenor.access.server.security.encoder.Pbkdf2Encoder;
import org.jalrenor.access.server.security.encoder.TypeCodedHashEncoder;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.util.FipsMode;
import org.springframework.util.CollectionUtils;

public abstract class CredsUtils {

    private CredsUtils() {
    }

    public static ScopedUsername scopedUsername(String value) {
        return ScopedUsername.valueOf(value);
    }

    public static User getDummyUser(String username) {
        // The hash encoder follows the FIPS setting: PBKDF2 when FIPS mode is on, Argon otherwise.
        // It is wrapped in a TypeCodedHashEncoder holding only that one encoder.
        AccessEncoder encoder = FipsMode.isFipsModeEnabled() ? new Pbkdf2Encoder() : new ArgonEncoder();
        return UserImpl.builder()
                .username(username)
                .password(new TypeCodedHashEncoder(Collections.singletonList(encoder)).encode("dummyPasswordForDummyUser"))
                .passwordLastModified(ClockUtils.epochMillis())
                .modified(ClockUtils.epochMillis())
                .realm(Realm.INTERNAL)
                .status(UserStatus.ENABLED)
                .build();
    }

    public static class ScopedUsername {
        private final String username;
        private final Collection<String> allowedIps;

        public ScopedUsername(@Nonnull String username, @Nullable Collection<String> allowedIps) {
            // The username is trimmed but kept in its given case
            username = Objects.requireNonNull(username, "username is required").trim();
            if (StringUtils.isBlank(username)) {
                throw new IllegalArgumentException("username must not be empty");
            }
            this.username = username;
            // A null or empty list becomes the single wildcard "*". A non-empty list is stored as
            // the same reference that was passed in.
            this.allowedIps = CollectionUtils.isEmpty(allowedIps) ? Collections.singletonList("*") : allowedIps;
        }

        @Nonnull
        public String getUsername() {
            return username;
        }

        @Nonnull
        public Collection<String> getAllowedIps() {
            return allowedIps;
        }

        @Nonnull
        public static ScopedUsername valueOf(@Nonnull String value) {
            String[] parts = value.split("@");
            if (parts.length > 2) {
                throw new IllegalArgumentException("Unexpected scoped username format: " + value);
            }
            // Only this parser lowercases the name; the constructor keeps case.
            String username = parts[0].trim().toLowerCase(Locale.ROOT);
            Collection<String> allowedIps = parts.length > 1 ? Arrays.asList(parts[1].trim().split(",")) : null;
            return new ScopedUsername(username, allowedIps);
        }
    }
}
