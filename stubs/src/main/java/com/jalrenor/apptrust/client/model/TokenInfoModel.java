// Stand-in for the application-trust client: a token minted by the program for the client.
package com.jalrenor.apptrust.client.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenInfoModel {
    String tokenValue;
    long expirationTimestampMs;
}
