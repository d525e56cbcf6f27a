/*
 * GitHub settings typed as mutable, adding no members of their own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigGithub;

public interface MutableConfigGithub extends ConfigGithub {
}
