// Stand-in for the platform's entitlement-connector client: a token minted by the program.
package org.jalrenor.jfconnect.client.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenInfoModel {
    String tokenValue;
    long expirationTimestampMs;
}
