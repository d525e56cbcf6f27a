// Stand-in for the platform's entitlement-connector client, entitlement part. Entitlements are
// enforced and none is granted: every entitlement answers "not entitled", there are no grants,
// no SaaS and no central token. Only a test may replace it with a client that grants something.
package org.jalrenor.jfconnect.client;

import java.util.Optional;

import org.jalrenor.jfconnect.client.rest.EntitlementsResponse;

public class EntitlementsClient {

    public Enforcement getEnforcementOn() {
        return new Enforcement(true);
    }

    public Enforcement getEnforcementOn(String productName) {
        return new Enforcement(true);
    }

    public Boolean isEntitled(String entitlementName) {
        return false;
    }

    public Optional<EntitlementsResponse> getEntitlementByName(String entitlementName) {
        return Optional.empty();
    }

    public boolean isSaas() {
        return false;
    }

    public String getCentralAuthToken(String scope) {
        return null;
    }

    public record Enforcement(boolean isEnforcementOn) {
    }
}
