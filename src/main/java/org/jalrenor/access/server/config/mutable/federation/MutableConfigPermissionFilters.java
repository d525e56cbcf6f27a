package org.jalrenor.access.server.config.mutable.federation;

import org.jalrenor.access.server.config.immutable.federation.ConfigPermissionFilters;

public interface MutableConfigPermissionFilters extends ConfigPermissionFilters {
}
