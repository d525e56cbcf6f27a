/*
 * Stale admin revoke task settings: two boxed Integer periods and a list of excluded service
 * types.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.List;

public interface ConfigStaleAdminRevoke {
    Integer getIntervalSeconds();
    Integer getConsiderStaleSeconds();
    List<String> getExcludedServiceTypes();
}
