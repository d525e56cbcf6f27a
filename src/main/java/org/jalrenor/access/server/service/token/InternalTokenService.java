package org.jalrenor.access.server.service.token;

import jakarta.annotation.Nonnull;

/**
 * Describes the internal API for managing tokens.
 */
public interface InternalTokenService {

    /**
     * Creates a token from the given spec, without authorization validation and with notification.
     *
     * @param spec The token specification to construct the token from
     * @return The created token
     */
    CreatedSignedToken createTokenInternal(@Nonnull TokenSpec spec);

    /**
     * Creates a token from the given spec.
     *
     * @param spec The token specification to construct the token from
     * @param skipAuthorization A boolean indicating if authorization validation should be skipped
     * @param allowNonServiceAdmin A boolean indicating if a non service admin may create the token
     * @return The created token
     */
    CreatedSignedToken createTokenInternal(@Nonnull TokenSpec spec, boolean skipAuthorization, boolean allowNonServiceAdmin);


    /**
     * Create an internal token without authorization validation and without notification.
     *
     * @param spec The token specification to construct the token from
     * @return The created token
     */
    CreatedSignedToken createInternalTokenWithoutAuthAndNotify(TokenSpec spec);

    /**
     * Revoke a token by its id.
     *
     * @param tokenId The id of the token to delete / revoke
     */
    void revokeTokenByIdInternal(@Nonnull String tokenId);

    /**
     * Revokes all expired tokens in the database.
     */
    void revokeAllExpiredTokens();

    /**
     * Return token expiry time for internal tokens
     *
     * @return the expiry for internal tokens
     */
    long getInternalTokenExpiry();
}
