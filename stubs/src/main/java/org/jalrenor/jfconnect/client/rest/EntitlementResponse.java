// Stand-in for the platform's entitlement-connector client: one grant of an entitlement.
package org.jalrenor.jfconnect.client.rest;

import lombok.Value;

@Value
public class EntitlementResponse {
    long expiryTimestampMillis;
    Long blockingQuantity;
}
