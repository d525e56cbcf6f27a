package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;

import lombok.Value;

/**
 * The issuer (owner) of a token: a service id, optionally followed by a path.
 */
@Value
public class Issuer {
    ServiceId serviceId;

    /**
     * @throws IllegalArgumentException if the issuer does not start with a valid service id
     */
    public Issuer(@Nonnull String issuer) {
        this.serviceId = SubjectFQN.fromFullyQualifiedName(issuer).getServiceId();
    }
}
