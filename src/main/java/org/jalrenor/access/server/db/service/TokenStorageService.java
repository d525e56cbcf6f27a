/*
 * Defines storage operations for tokens: create one, look one up by id or by refresh-token hash,
 * delete one or a group chosen by expiry and refreshability, and list those of an owner. Lookups
 * return an Optional, and failures are reported as AccessStorageException.
 */
package org.jalrenor.access.server.db.service;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.Token;

public interface TokenStorageService {

    @Nonnull
    Token createToken(@Nonnull Token token) throws AccessStorageException;

    @Nonnull
    Optional<Token> findTokenById(@Nonnull String id) throws AccessStorageException;

    @Nonnull
    Optional<Token> findTokenByRefreshTokenHash(@Nonnull String refreshTokenHash) throws AccessStorageException;

    boolean deleteTokenById(@Nonnull String tokenId) throws AccessStorageException;

    @Nonnull
    List<Token> getTokensByOwner(String owner) throws AccessStorageException;

    int deleteAllTokensByExpiryAndRefreshable(long expiry, boolean refreshable);

}
