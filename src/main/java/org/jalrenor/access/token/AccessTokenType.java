package org.jalrenor.access.token;

/**
 * The kind of access token a credential string holds.
 */
public enum AccessTokenType {
    JWT_ACCESS_TOKEN,
    REFERENCE_TOKEN,
    NOT_VALID_TOKEN
}
