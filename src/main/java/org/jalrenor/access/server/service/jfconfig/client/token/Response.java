/*
 * Immutable result of TokenProvider.createToken, built with the Lombok builder, carrying the token
 * value and an expiration timestamp.
 */
package org.jalrenor.access.server.service.jfconfig.client.token;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Response {
    /**
     * The access token value.
     */
    String tokenValue;

    Long expirationTimestampMs;
}
