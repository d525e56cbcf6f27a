/*
 * Writable view of the V2 settings that adds a setter for the V2-only flag.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigV2;

public interface MutableConfigV2 extends ConfigV2 {
    void setV2Only(boolean isV2only);
}
