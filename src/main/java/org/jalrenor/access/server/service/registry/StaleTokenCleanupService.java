/*
 * Declares removal of stale nodes and tokens by cutoff time, per service/node pair, or combined
 * with excluded service types.
 */
package org.jalrenor.access.server.service.registry;

import java.util.List;

public interface StaleTokenCleanupService {

    int removeStaleNodes(long cutoffTime);

    boolean removeStaleToken(String serviceId, String nodeId);

    RemovedStaleDetails removeStaleBefore(long cutoffTime, List<String> serviceTypesToExclude);
}
