/*
 * Mutable counterpart of ConfigUserLockPolicyCache, adding no members of its own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicyCache;

public interface MutableConfigUserLockPolicyCache extends ConfigUserLockPolicyCache {
}
