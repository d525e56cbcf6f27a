/*
 * Invite limitation settings typed as mutable, adding no members here.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigInviteLimitations;

public interface MutableConfigInviteLimitations extends ConfigInviteLimitations {
}
