package org.jalrenor.access.token;

import lombok.Value;

/**
 * The JWS header fields of a signed token: the signing algorithm name (for example "RS256" or
 * "HS256") and the key id.
 */
@Value
public class JwsAccessTokenHeader {
    String algorithm;
    String keyId;
}
