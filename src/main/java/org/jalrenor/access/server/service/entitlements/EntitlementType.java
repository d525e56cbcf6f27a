package org.jalrenor.access.server.service.entitlements;

/**
 * The check that decided an entitlement {@link Result}.
 */
public enum EntitlementType {
    ENTITLEMENT,
    LICENSE,
    SUBSCRIPTION
}
