/*
 * Unchecked exception whose only content is a non-null message, passed straight to
 * RuntimeException.
 */
package org.jalrenor.access.server.service.communication.federation.exception;

import jakarta.annotation.Nonnull;

public class EntityMissingDependenciesException extends RuntimeException {

    public EntityMissingDependenciesException(@Nonnull String cause) {
        super(cause);
    }
}
