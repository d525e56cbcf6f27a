/*
 * Narrows the SAML request getter to its mutable subtype, nothing more.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigSaml;

public interface MutableConfigSaml extends ConfigSaml {
    @Override
    MutableConfigSamlRequest getRequest();
}
