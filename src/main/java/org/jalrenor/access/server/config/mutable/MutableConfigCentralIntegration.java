/*
 * Narrows the integrations list to mutable items so entries can be edited in place. No setter
 * replaces the list.
 */
package org.jalrenor.access.server.config.mutable;

import java.util.List;
import org.jalrenor.access.server.config.immutable.ConfigCentralIntegration;

public interface MutableConfigCentralIntegration extends ConfigCentralIntegration {
    @Override
    List<? extends MutableConfigCentralIntegrationItem> getIntegrations();
}
