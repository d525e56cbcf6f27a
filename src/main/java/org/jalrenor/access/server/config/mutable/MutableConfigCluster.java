/*
 * Narrows the sync and join sections to mutable subtypes and adds nothing else.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigCluster;

public interface MutableConfigCluster extends ConfigCluster {
    @Override
    MutableConfigSync getSync();
    @Override
    MutableConfigJoin getJoin();
}
