/*
 * Adds one setter that replaces the list of authenticator provider names.
 */
package org.jalrenor.access.server.config.mutable;

import java.util.List;
import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;

public interface MutableConfigMultiFactorAuthentication extends ConfigMultiFactorAuthentication {
    void setAuthenticators(List<String> authenticatorProviders);
}
