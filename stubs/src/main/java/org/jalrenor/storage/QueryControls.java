// Stand-in for the maker's JDBC library (org.jalrenor.storage): per-statement settings.
package org.jalrenor.storage;

import lombok.Builder;
import lombok.Value;

/**
 * Settings applied to one statement: query timeout and network timeout in seconds (0 = none) and
 * whether the statement may read uncommitted data.
 */
@Value
@Builder
public class QueryControls {
    boolean allowDirtyReads;
    int queryTimeout;
    int networkTimeout;
}
