/*
 * Mutable counterpart of ConfigFederationServiceIdMapping, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable.federation;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServiceIdMapping;

public interface MutableConfigFederationServiceIdMapping extends ConfigFederationServiceIdMapping {
}
