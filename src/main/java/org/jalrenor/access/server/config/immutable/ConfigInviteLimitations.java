package org.jalrenor.access.server.config.immutable;

/**
 * Invite limits, read as one section by the key security.invite-limitations.
 */
public interface ConfigInviteLimitations {
    boolean getEnabled();
    int getMaintenanceIntervalSecs();
    int getAllowedInvitationsPerDay();
}
