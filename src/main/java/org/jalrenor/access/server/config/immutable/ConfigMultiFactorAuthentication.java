/*
 * Read-only multi-factor authentication settings: an on/off flag, the authenticator list and the
 * application name.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.List;

public interface ConfigMultiFactorAuthentication {
    List<String> getAuthenticators();
    String getApplicationName();
    boolean isEnabled();
}
