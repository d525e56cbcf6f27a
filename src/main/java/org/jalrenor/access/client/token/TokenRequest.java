package org.jalrenor.access.client.token;

import lombok.Builder;
import lombok.Value;

/**
 * A client's request for a token, handed to the program's token providers.
 */
@Value
@Builder
public class TokenRequest {
    String subject;
    String issuer;
    String scope;
    String audience;
    Long expiresIn;
}
