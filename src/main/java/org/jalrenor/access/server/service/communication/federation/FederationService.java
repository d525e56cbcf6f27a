package org.jalrenor.access.server.service.communication.federation;

import java.util.List;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.service.server.FederationServer;

/**
 * Federation of security entities with peer servers (circle of trust): outgoing changes are
 * published to the configured servers, incoming ones applied here.
 */
public interface FederationService {

    /**
     * Applies a batch of changes (JSON {@link FederationChanges}) received from a peer. The caller
     * must hold the internal-federation scope; the batch is applied asynchronously.
     *
     * @param forceOverride apply without comparing modification times
     */
    void applyChangeOnServer(String federationChangeJson, boolean forceOverride);

    /**
     * Saves a new server and fully syncs it when it is active.
     */
    void createServer(FederationServer server);

    void deleteServer(String serverName);

    /**
     * Sends all entities of the configured types to the server.
     *
     * @return false when nothing was sent (no licence, or nothing to sync)
     */
    boolean fullSync(@Nonnull String name);

    boolean isFullSyncRunning(String serverName);

    void replaceServiceIdMapping(List<String> serviceIds);

    void addNewServiceIdMapping(List<String> serviceIds, boolean ignorePublishError);

    /**
     * @return whether a mapping was removed
     */
    boolean deleteServiceIdMapping(String serviceId);

    /**
     * @return whether a server last seen at that time is not stale
     */
    boolean isServerAlive(long lastSeen);

    /**
     * @return whether events were removed (by the stored-events limit) after that time
     */
    boolean isServerMissedRemovedEvent(long lastSeen);
}
