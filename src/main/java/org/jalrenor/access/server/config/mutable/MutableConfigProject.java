/*
 * Narrows the project cache and V2 sections to mutable subtypes for in-place edits.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigProject;

public interface MutableConfigProject extends ConfigProject {
    @Override
    MutableConfigProjectCache getCache();
    @Override
    MutableConfigV2 getV2();
}
