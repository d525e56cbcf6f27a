package org.jalrenor.access.server.model;

/**
 * The claims of a token, as stored with the token.
 */
public interface TokenPayload {
    String getKid();

    String getTokenId();

    String getSubject();

    String getScope();

    String getAudience();

    String getExtension();

    String getVersion();

    Long getExpiry();

    String getIssuer();

    Long getIssuedAt();

    String toJsonString();
}
