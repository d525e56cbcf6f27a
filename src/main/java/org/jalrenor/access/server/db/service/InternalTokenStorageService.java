package org.jalrenor.access.server.db.service;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.model.Token;

/**
 * Internal service to be used for Configuration Bootstrapping
 *
 * This service, unlike Token/User/Group Storage Services, will not have the same "Expected behavior"
 *
 * .Configuration files may requires resources References, it is so implicit to load resources in the same order
 * Taking Tokens and API keys as example, Token service will always generate a new value, but Bootstrapped Token should keep the Token value regardless of the ID
 */
public interface InternalTokenStorageService {

    /**
     * Create a new token using a fixedValue and an specific ID creation
     *
     * @param token token to create
     * @param id id of forced creation
     * @param fixedValue when empty, service will assign a new value similar to normal creation of a token
     * @return TokenImpl with the internal ID, and the same value provided
     */
    @Nonnull
    Token internalCreateTokenWithId(@Nonnull Token token, long id, String fixedValue);
}
