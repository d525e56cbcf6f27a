/*
 * Records invitations per email, checks whether another is allowed, and prunes the log.
 */
package org.jalrenor.access.server.service.db;

public interface InvitationLimitationsStorage {
    void logNewInvitation(String email);

    void assertNewInvitationAllowed(String email);

    void cleanup();
}
