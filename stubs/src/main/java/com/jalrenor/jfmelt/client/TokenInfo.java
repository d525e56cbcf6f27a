// Stand-in for the telemetry (JFMelt) client: a token minted by the program and its lifetime.
package com.jalrenor.jfmelt.client;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenInfo {
    String token;
    long expiresInSeconds;
}
