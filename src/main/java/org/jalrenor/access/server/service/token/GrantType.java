package org.jalrenor.access.server.service.token;

import java.util.Arrays;

/**
 * The OAuth 2 grant types of a token request (token exchange: RFC 8693).
 */
public enum GrantType {
    ClientCredentials("client_credentials"),
    RefreshToken("refresh_token"),
    TokenExchange("urn:ietf:params:oauth:grant-type:token-exchange");

    private final String signature;

    GrantType(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * @throws UnsupportedGrantTypeException if no grant type has this signature
     */
    public static GrantType fromSignature(String signature) {
        return Arrays.stream(values())
                .filter(grantType -> grantType.signature.equals(signature))
                .findFirst()
                .orElseThrow(() -> new UnsupportedGrantTypeException("Unsupported grant_type: " + signature));
    }
}
