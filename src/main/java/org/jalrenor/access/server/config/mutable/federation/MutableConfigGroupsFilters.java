package org.jalrenor.access.server.config.mutable.federation;

import org.jalrenor.access.server.config.immutable.federation.ConfigGroupsFilters;

public interface MutableConfigGroupsFilters extends ConfigGroupsFilters {
}
