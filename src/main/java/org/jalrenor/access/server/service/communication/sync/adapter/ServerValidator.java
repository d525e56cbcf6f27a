/*
 * Decides whether a peer server should take part in cluster messaging. A server passes only if it
 * is not this node and its heartbeat is recent enough. Unless an external topology is configured,
 * the topology service must also report it healthy and recently updated. Both sync adapters use
 * this check to pick peers and again to decide whether a failing call is retried.
 */
package org.jalrenor.access.server.service.communication.sync.adapter;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Server;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.endpoint.TopologyService;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ServerValidator {

    private final AccessInternalConfigurationService internalConfigurationService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final TopologyService topologyService;

    public ServerValidator(AccessInternalConfigurationService internalConfigurationService,
                           AccessNodeIdProvider accessNodeIdProvider,
                           TopologyService topologyService) {
        this.internalConfigurationService = internalConfigurationService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.topologyService = topologyService;
    }

    public boolean validateServer(Server server) {
        // The local node matches its own record by unique name, so it never sends messages to
        // itself.
        if (accessNodeIdProvider.getId().equals(server.getUniqueName())) {
            log.debug("Skipping this server [{}]", server.getUniqueName());
            return false;
        }
        if (isStaleServer(server)) {
            log.debug("Skipping stale server [{}], last heartbeat: {}", server.getId(), server.getLastHeartbeat());
            return false;
        }
        boolean useExternalTopologyService = internalConfigurationService.getSystemConfiguration().getUseExternalTopology();
        // With an external topology, the heartbeat check above is the only liveness test.
        if (useExternalTopologyService) {
            // skip the next topology service validations
            return true;
        }
        // A server missing from the topology counts as invalid, and the state comparison ignores
        // case.
        return topologyService.getTopologyNode(accessNodeIdProvider.getAccessServerId().getFormattedName(), server.getUniqueName())
                .map(serviceNode -> {
                    String state = serviceNode.getState();
                    boolean isStale = isStaleTopologyNode(serviceNode);
                    if ((Serviceregistry.ServiceState.HEALTHY.name().equalsIgnoreCase(state)) && !isStale) {
                        log.debug("Found live server [{}]", server.getId());
                        return true;
                    }
                    log.debug("Skipping server on state: '{}', isStale: {}", state, isStale);
                    return false;
                }).orElse(false);
    }

    public boolean isStaleTopologyNode(ServiceNode serviceNode) {
        // Stale once the last update is older than the configured window: a node last updated at
        // 1000 with a 500 ms window becomes stale once the clock passes 1500.
        return serviceNode.getLastUpdated() + internalConfigurationService.getConfiguration().getSecurity().getTopologyStaleMillis() < ClockUtils.epochMillis();
    }

    private boolean isStaleServer(Server server) {
        // Ten seconds of slack are added to the configured window, so with 30 seconds configured a
        // server whose last heartbeat is more than 40000 ms old is stale.
        long staleMillis = TimeUnit.MILLISECONDS.convert(internalConfigurationService.getConfiguration().getTask().getHeartbeat().getConsiderStaleSeconds() + 10L, TimeUnit.SECONDS);
        return server.getLastHeartbeat() < ClockUtils.epochMillis() - staleMillis;
    }

}
