/*
 * A single integration entry typed as mutable, with no added members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigCentralIntegrationItem;

public interface MutableConfigCentralIntegrationItem extends ConfigCentralIntegrationItem {
}
