// Stand-in for the platform's entitlement-connector client: the grants held under one entitlement name.
package org.jalrenor.jfconnect.client.rest;

import java.util.List;

import lombok.Value;

@Value
public class EntitlementsResponse {
    String name;
    List<EntitlementResponse> entitlements;
}
