/*
 * Holds the value read by the key task.clean-unused-licenses.interval-seconds.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigCleanUnusedLicenses {
    int getIntervalSeconds();
}
