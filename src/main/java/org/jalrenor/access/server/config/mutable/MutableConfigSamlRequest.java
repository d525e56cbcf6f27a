/*
 * Narrows the request cache getter to its mutable subtype and adds nothing else.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigSamlRequest;

public interface MutableConfigSamlRequest extends ConfigSamlRequest {
    @Override
    MutableConfigSamlRequestCache getCache();
}
