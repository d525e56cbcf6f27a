package org.jalrenor.access.server.config.immutable.federation;

import com.google.common.collect.ImmutableList;

/**
 * Permission filters for a federation server, the same shape as the group filters: include and
 * exclude patterns.
 */
public interface ConfigPermissionFilters {
    ImmutableList<String> getExcludePatterns();
    ImmutableList<String> getIncludePatterns();
}
