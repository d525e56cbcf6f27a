/*
 * Sends federation change batches to remote federation servers through the shared bus adapter
 * base. getValidServerUrls picks the targets, either a caller-supplied override list or every
 * known server, and keeps only those that pass the staleness check. executeOnServer wraps each
 * send in a retryable call that uses the outbound timeout and backoff settings. Once a send
 * succeeds, it records that server as seen.
 */
package org.jalrenor.access.server.service.communication.federation;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationOutbound;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.FederationEventStorageService;
import org.jalrenor.access.server.service.server.FederationServer;
import org.jalrenor.access.server.service.server.FederationServersService;
import org.jalrenor.app.server.service.communication.BusAdapterBase;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.Retryable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class FederationBusAdapterImpl extends BusAdapterBase<FederationChanges, FederationServer> implements FederationBusAdapter {

    private final AccessInternalConfigurationService internalConfigurationService;
    private final FederationCommunicationHandler<RestResponse> federationCommunicationHandler;
    private final FederationServersService federationServersService;
    private final FederationEventStorageService federationEventStorageService;

    @Autowired
    public FederationBusAdapterImpl(AccessInternalConfigurationService internalConfigurationService,
                                    FederationCommunicationHandler<RestResponse> federationCommunicationHandler,
                                    FederationServersService federationServersService,
                                    FederationEventStorageService federationEventStorageService) {
        this.internalConfigurationService = internalConfigurationService;
        this.federationCommunicationHandler = federationCommunicationHandler;
        this.federationServersService = federationServersService;
        this.federationEventStorageService = federationEventStorageService;
    }

    @Override
    protected List<FederationServer> getValidServerUrls(List<FederationServer> serversOverride) {
        List<FederationServer> servers = serversOverride;
        // A null or empty override both fall back to the full server list, so an empty override
        // never means "send to nobody".
        if (servers == null || servers.isEmpty()) {
            servers = federationServersService.findAllServers();
        }

        List<FederationServer> validServers =  servers.stream()
                .filter(this::validateServer)
                .collect(Collectors.toList());

        // The guard skips building the name list when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Using valid servers {} {}",
                    validServers.stream().map(FederationServer::getName).collect(Collectors.toList()),
                    (serversOverride != null && !serversOverride.isEmpty() ? " from servers' override" : ""));
        }

        return validServers;
    }

    /**
     * A server counts as alive by comparing its last-seen time against considerStaleHours. A
     * server with no recorded last-seen value uses ClockUtils.epochMillis in its place.
     */
    private boolean validateServer(FederationServer server) {
        ConfigFederationOutbound config = internalConfigurationService.getConfiguration()
                .getFederation().getOutbound();

        return FederationServiceFluxSinkAdapter.isServerAlive(federationEventStorageService,
                config.getConsiderStaleHours(),
                federationServersService.findServerLastSeen(server.getName()).orElseGet(ClockUtils::epochMillis));
    }

    @Override
    protected CompletableFuture executeOnServer(FederationChanges data, FederationServer server) {
        // The server's forceOverride flag is passed with the data and URL, so each server gets its
        // own retryable request.
        Retryable<RestResponse> retryableFunc = federationCommunicationHandler.getRetryableFunc(data, server.getUrl(),
                server.getForceOverride());
        // Configuration is fetched on every call, so changed timeout or retry settings apply to
        // the next send without a restart.
        ConfigFederationOutbound config = internalConfigurationService.getConfiguration()
                .getFederation().getOutbound();

        // The liveness check goes to the base executor as a supplier rather than a fixed result.
        // thenRunAsync runs only if the send completes normally, so a failed send leaves the
        // last-seen time unchanged.
        return executeOnServer(retryableFunc,
                () -> validateServer(server),
                config.getTimeoutMillis(),
                config.getExponentialBackoffMultiplier(),
                config.getBackoffMaxDelayMillis(),
                config.getNumberOfRetries()
        ).thenRunAsync(() -> federationServersService.saveServerLastSeen(server.getName()));
    }
}
