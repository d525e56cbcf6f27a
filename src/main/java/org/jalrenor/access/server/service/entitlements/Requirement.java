package org.jalrenor.access.server.service.entitlements;

import lombok.Builder;

import org.jalrenor.access.server.service.license.Product;
import org.jalrenor.common.platform.subscription.SubscriptionType;

/**
 * What a feature needs: its entitlement (blank for none) or else the lowest licence and subscription.
 */
@Builder
public record Requirement(String entitlementName, SubscriptionType minSubscriptionType, Product.Type minLicenseType) {
}
