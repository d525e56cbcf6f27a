package org.jalrenor.access.server.config.immutable;

import java.util.List;

/**
 * Project V2 settings; project.v2.enabled-entities reads getEnabledEntities, and getV2Only is a
 * boxed Boolean.
 */
public interface ConfigV2 {
    List<String> getEnabledEntities();
    Boolean getV2Only();
    boolean getClientEnabled();
    boolean getV2Internal();
    boolean getClientShareWithAllEnabled();
    boolean getForceDisableV2Only();
}
