/*
 * Multi-tenant settings typed as mutable, adding no members of their own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigMultiTenant;

public interface MutableConfigMultiTenant extends ConfigMultiTenant {
}
