package org.jalrenor.access.server.model;

import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * A token issued by this server, as stored.
 */
public interface Token extends SecurityEntity {
    String getId();

    String getSubject();

    String getOwner();

    long getCreated();

    /**
     * Epoch millis; 0 when the token does not expire.
     */
    long getExpirationTime();

    String getRefreshToken();

    String getScope();

    String getUsername();

    String getType();

    String getDescription();

    String getHashedReference();

    String getProjectKey();

    long getLastUsed();

    TokenPayload getPayload();

    /**
     * True for tokens read from or written to storage.
     */
    boolean isPersistent();
}
