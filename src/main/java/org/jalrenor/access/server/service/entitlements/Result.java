package org.jalrenor.access.server.service.entitlements;

/**
 * The answer to a {@link Requirement}, and which kind of check gave it.
 */
public record Result(boolean isEntitled, EntitlementType entitlementType) {
}
