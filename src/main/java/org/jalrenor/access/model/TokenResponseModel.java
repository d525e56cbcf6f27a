package org.jalrenor.access.model;

import lombok.Builder;
import lombok.Value;

/**
 * A created or refreshed token as answered to its requester.
 */
@Value
@Builder
public class TokenResponseModel {
    String accessToken;
    String refreshToken;
    String referenceToken;
    Long expiresIn;
    String scope;
    String tokenType;
    String username;
    String projectKey;
    String description;
}
