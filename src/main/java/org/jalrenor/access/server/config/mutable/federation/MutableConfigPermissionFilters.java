/*
 * Writable permission filters of a federation server, with setters for the include and exclude
 * pattern lists.
 */
package org.jalrenor.access.server.config.mutable.federation;

import java.util.List;
import org.jalrenor.access.server.config.immutable.federation.ConfigPermissionFilters;

public interface MutableConfigPermissionFilters extends ConfigPermissionFilters {
    void setIncludePatterns(List<String> includePatterns);
    void setExcludePatterns(List<String> excludePatterns);
}
