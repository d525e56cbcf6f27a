/*
 * Declares one storage operation: creating a token under a caller-chosen id and subject, with a
 * non-null result.
 */
package org.jalrenor.access.server.service.db;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.model.Token;

public interface InternalTokenStorageService {

    @Nonnull
    Token internalCreateTokenWithId(@Nonnull Token token, long tokenId, String subject);
}
