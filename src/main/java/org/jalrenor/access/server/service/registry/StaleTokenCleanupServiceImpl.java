/*
 * Implements stale cleanup by delegating to topology storage and the token provider, with the
 * system configuration choosing where nodes come from. removeStaleBefore is the combined path. It
 * gathers stale nodes from either an external topology service or local storage, and removes one
 * token per stale node through removeStaleToken. It then asks the token provider to sweep tokens
 * against the set of known node ids, and returns both the token count and the node count.
 */
package org.jalrenor.access.server.service.registry;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.communication.TopologyMapper;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.TopologyStorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StaleTokenCleanupServiceImpl implements StaleTokenCleanupService {

    private final TopologyStorageService topologyStorageService;
    private final ServiceTokenProvider serviceTokenProvider;
    private final AccessInternalConfigurationService configurationService;

    @Autowired
    public StaleTokenCleanupServiceImpl(TopologyStorageService topologyStorageService,
                                        ServiceTokenProvider serviceTokenProvider,
                                        AccessInternalConfigurationService configurationService
    ) {
        this.topologyStorageService = topologyStorageService;
        this.serviceTokenProvider = serviceTokenProvider;
        this.configurationService = configurationService;
    }

    List<ServiceNode> findStaleNodes(long cutoffTime) {
        return topologyStorageService.getStaleNodes(cutoffTime);
    }

    List<ServiceNode> getTopology() {
        return topologyStorageService.getTopology();
    }

    @Override
    public int removeStaleNodes(final long cutoffTime) {
        return topologyStorageService.deleteStaleNodes(cutoffTime);
    }

    @Override
    public boolean removeStaleToken(String serviceId, String nodeId) {
        return serviceTokenProvider.removeTokenAndNode(serviceId, nodeId);
    }

    @Override
    public RemovedStaleDetails removeStaleBefore(final long cutoffTime, final List<String> serviceTypesToExclude) {
        int removedStaleNodesCount = 0;
        Set<String> nodeIds = Collections.emptySet();
        List<ServiceInfoResponse> staleNodes = Collections.emptyList();
        // Only the local branch deletes nodes; with an external topology the node count stays 0
        // and only tokens are removed.
        if (configurationService.getSystemConfiguration().getUseExternalTopology()) {
            try {
                List<ServiceInfoResponse> topology = topologyStorageService.getTopologyFromExternalService();
                // A node is stale when its last heartbeat is strictly before the cutoff: with
                // cutoff 200, heartbeats 100 and 300 give one stale node, while nodeIds below
                // keeps both ids.
                staleNodes = topology.stream().filter(service -> service.getLastHeartbeat() < cutoffTime).toList();
                nodeIds = topology.stream().map(ServiceInfoResponse::getNodeId).collect(Collectors.toSet());
            } catch (ExecutionException e) {
                log.warn("Unable to get topology", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                log.warn("Interrupted while trying to get topology", e);
            }
        } else {
            // Stale nodes are read before deleteStaleNodes runs, so their service and node ids are
            // still available for token removal.
            staleNodes = findStaleNodes(cutoffTime).stream().map(TopologyMapper.MAPPER::serviceNodeToServiceInfoResponse).toList();
            removedStaleNodesCount = removeStaleNodes(cutoffTime);
            // Read after the deletion, so this id set holds only the nodes that remain.
            nodeIds = getTopology().stream().map(ServiceNode::getNodeId).collect(Collectors.toSet());
        }
        int removedStaleTokensCount = removeStaleTokens(staleNodes);
        int staleTokensWithStaleNodeIds = serviceTokenProvider.removeTokensForStaleNodes(cutoffTime, nodeIds, serviceTypesToExclude);
        return new RemovedStaleDetails(removedStaleTokensCount + staleTokensWithStaleNodeIds, removedStaleNodesCount);
    }

    /**
     * Counts only the nodes whose removeStaleToken call returned true.
     */
    private int removeStaleTokens(List<ServiceInfoResponse> staleNodes) {
        return (int) staleNodes.stream()
                .filter(node -> removeStaleToken(node.getServiceId(), node.getNodeId()))
                .count();
    }
}
