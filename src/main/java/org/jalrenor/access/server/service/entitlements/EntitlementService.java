package org.jalrenor.access.server.service.entitlements;

/**
 * Decides whether this installation may use a feature: by its entitlement where entitlements are enforced,
 * else by its licence and subscription.
 */
public interface EntitlementService {

    Result isEntitled(Requirement requirement);

    /**
     * The token for calls to the central services; null when there is none.
     */
    String getCentralAuthToken();
}
