/*
 * Immutable value holding a failed-attempt count and a last-access value; Lombok generates
 * getters, equality, toString and a builder whose toBuilder copies it for changes.
 */
package org.jalrenor.access.server.security.authentication;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The property names must stay in field order, since they map the package-private constructor's
 * arguments for bean-aware tools.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = { @ConstructorProperties({ "failedAttempts", "lastAccess" }) })
@Getter
@ToString
@EqualsAndHashCode
@Builder(toBuilder = true)
public final class UserLoginDetails {
    private final int failedAttempts;
    private final long lastAccess;
}
