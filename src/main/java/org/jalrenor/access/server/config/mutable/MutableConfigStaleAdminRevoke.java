/*
 * Stale admin revoke settings typed as mutable, with no added members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigStaleAdminRevoke;

public interface MutableConfigStaleAdminRevoke extends ConfigStaleAdminRevoke {
}
