/*
 * Narrows the client-login cache getter to its mutable subtype and adds nothing else.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigJfrogClientLogin;

public interface MutableConfigJfrogClientLogin extends ConfigJfrogClientLogin {
    @Override
    MutableConfigJfrogClientLoginCache getCache();
}
