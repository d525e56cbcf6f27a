/*
 * Immutable carrier pairing a user with seven boolean flags for admin status and management
 * rights.
 */
package org.jalrenor.access.server.service.jfevent;

import org.jalrenor.access.server.model.User;

/**
 * Payload for user-related domain events (e.g. a user being locked).
 */
public record UserDomainEventPayload(
        User user,
        boolean effectiveAdmin,
        boolean resourcesManager,
        boolean manageWebhook,
        boolean manageAppTrustRules,
        boolean manageAppTrustTemplates,
        boolean manageAppTrustWaivers,
        boolean platformAuditor
) {

    /**
     * Only the admin flag comes from the caller; the six other flags are always false for a lock
     * event.
     */
    public static UserDomainEventPayload forLockedUser(User user, boolean effectiveAdmin) {
        return new UserDomainEventPayload(
                user, effectiveAdmin, false, false, false, false, false, false);
    }

}
