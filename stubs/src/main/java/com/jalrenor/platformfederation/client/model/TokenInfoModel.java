// Stand-in for the platform-federation client: a token minted by the program for the client.
package com.jalrenor.platformfederation.client.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenInfoModel {
    String tokenValue;
    long expirationTimestampMs;
}
