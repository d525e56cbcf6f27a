/*
 * Read-only lifecycle settings: an on/off flag and the names of the enabled categories.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.List;

public interface ConfigLifecycles {
    boolean getEnabled();
    List<String> getEnabledCategories();
}
