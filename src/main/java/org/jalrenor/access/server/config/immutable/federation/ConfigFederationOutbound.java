package org.jalrenor.access.server.config.immutable.federation;

import com.google.common.collect.ImmutableSet;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;

/**
 * Outbound federation settings, read whole by the key federation.outbound: buffer, paging,
 * timeout, retry and backoff values, event retention limits, and the servers to sync. The
 * collections are Guava immutable sets, so callers cannot change them through these getters.
 */
public interface ConfigFederationOutbound {
    int getBufferMaxSize();
    long getDbPageSize();
    int getBufferWaitMillis();
    int getTimeoutMillis();
    int getSocketTimeoutMillis();
    int getConnectTimeoutMillis_2();
    int getNumberOfRetries();
    int getBackoffMaxDelayMillis();
    int getExponentialBackoffMultiplier();
    int getDelayOnErrorMillis();
    int getConsiderStaleHours();
    int getMaxStoredEvents();
    int getMaximumFutureTimeDiffMillis();
    int getInitialServerGracePeriodMillis();
    /**
     * Excluded user names, the configured servers, and the standard and experimental entity types
     * to sync.
     */
    ImmutableSet<String> getExcludeUsers();
    ImmutableSet<? extends ConfigFederationServer> getServers();
    float getDeleteStaleEventsFactor();
    boolean getAutoFullSyncRecoveredServers();
    ImmutableSet<FederationEntityType> getEntityTypesToSync();
    ImmutableSet<FederationEntityType> getExperimentalEntityTypesToSync();
}
