/*
 * Checks whether each known federation server can be reached through the REST handler and, on
 * success, refreshes its last-seen record. Before that refresh it reads the previous last-seen
 * time. If that time shows the server was stale, or federationService says it missed removal
 * events, the service either triggers a full sync to it or logs a warning, as the
 * auto-full-sync-recovered-servers flag decides. A failed verification leaves last-seen untouched,
 * so repeated failures let the server age into stale status. The old value must be read before
 * saveServerLastSeen overwrites it.
 */
package org.jalrenor.access.server.service.communication.sync;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ServerVerificationFailedException;
import org.jalrenor.access.server.service.communication.federation.FederationService;
import org.jalrenor.access.server.service.communication.federation.RestFederationCommunicationHandler;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.server.FederationServer;
import org.jalrenor.access.server.service.server.FederationServersService;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class KeepAliveFedServerService {

    /**
     * Appended to the server URL to form the address shown in the debug log line.
     */
    private static final String PING_PATH = "/api/v1/system/ping";

    private final FederationServersService federationServersService;
    private final FederationService federationService;
    private final AccessInternalConfigurationService configurationService;
    private final RestFederationCommunicationHandler restFederationCommunicationHandler;

    public KeepAliveFedServerService(FederationServersService federationServersService,
                                     FederationService federationService,
                                     AccessInternalConfigurationService configurationService,
                                     RestFederationCommunicationHandler restFederationCommunicationHandler) {
        this.federationServersService = federationServersService;
        this.federationService = federationService;
        this.configurationService = configurationService;
        this.restFederationCommunicationHandler = restFederationCommunicationHandler;
    }

    /**
     * Servers are checked one after another on the caller's thread; an exception other than the
     * two caught kinds escapes forEach and stops the loop for the remaining servers.
     */
    public void pingFederationServers() {
        federationServersService.findAllServers().forEach(this::pingFederationServer);
    }

    public void pingFederationServer(FederationServer server) {
        String pingUrl = server.getUrl() + PING_PATH;
        String serverName = server.getName();
        log.debug("Trying to recover target federation server {}  by pinging on url {}", serverName, pingUrl);
        try {
            restFederationCommunicationHandler.verifyServerInternal(server.getUrl());
        } catch (ServerVerificationFailedException | BadRequestException e) {
            log.debug("Attempt to recover target federation server {}, failed. Be aware, server status will be set to stale " +
                            "after consecutive failures of {} hours", serverName,
                    configurationService.getConfiguration().getFederation().getOutbound().getConsiderStaleHours());
            return;
        }
        // With no stored value the current time is used instead, which treats a never-recorded
        // server as just seen.
        long lastSeen = federationServersService.findServerLastSeen(serverName).orElseGet(ClockUtils::epochMillis);
        boolean isServerStale = !federationService.isServerAlive(lastSeen);
        // Either condition leads to the same branch; the stale case is checked first and decides
        // the log reason below.
        if (isServerStale || federationService.isServerMissedRemovedEvent(lastSeen)) {
            boolean shouldAutoFullSyncRecoveredServers = configurationService.getConfiguration()
                    .getFederation().getOutbound().getAutoFullSyncRecoveredServers();
            if (shouldAutoFullSyncRecoveredServers) {
                // Stale status wins when both conditions hold, so a stale server that also missed
                // events is logged as recovered from stale.
                String reason = isServerStale ? "server recovered from stale status" : "server missed events";
                log.info("{} {}. last seen value is updated. " +
                                "auto-full-sync-recovered-servers flag is enabled, " +
                                "Triggering full broadcast to publish events that might have been missed.",
                        serverName, reason);
                federationService.fullSync(serverName);
            } else {
                log.warn("{} server recovered from stale status. last seen value is updated. " +
                                "Some events might be missed, " +
                                "Full Broadcast revocation is suggested to publish events that might have been missed.",
                        serverName);
            }
        }
        // Reached after every successful verification, whether or not a sync was triggered, and
        // only after the stale check has used the old value.
        federationServersService.saveServerLastSeen(serverName);
    }

}
