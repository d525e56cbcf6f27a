package org.jalrenor.access.server.service.token;

import lombok.Value;

import org.jalrenor.access.server.model.Token;

/**
 * A created token with the secrets shown only once: its refresh token and its reference token
 * (null when it has none).
 */
@Value
public class CreatedToken {
    TokenSpec tokenSpec;
    Token token;
    String refreshToken;
    String referenceToken;
}
