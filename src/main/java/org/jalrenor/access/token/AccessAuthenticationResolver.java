/*
 * Classifies a credential string by its shape only: a blank string first, then the reference-token
 * form, then whether the string parses as a signed JWT.
 */
package org.jalrenor.access.token;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells access tokens apart from other credentials (passwords, API keys) by their form alone.
 */
public final class AccessAuthenticationResolver {

    private AccessAuthenticationResolver() {
    }

    public static AccessTokenType getAccessTokenType(String value) {
        if (StringUtils.isBlank(value)) {
            return AccessTokenType.NOT_VALID_TOKEN;
        }
        if (ReferenceToken.isReferenceToken(value)) {
            return AccessTokenType.REFERENCE_TOKEN;
        }
        // Parsing does not check the signature; only its IllegalArgumentException is mapped to
        // NOT_VALID_TOKEN.
        try {
            JwtAccessTokenImpl.parseTokenValue(value);
            return AccessTokenType.JWT_ACCESS_TOKEN;
        } catch (IllegalArgumentException e) {
            return AccessTokenType.NOT_VALID_TOKEN;
        }
    }
}
