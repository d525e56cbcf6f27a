package org.jalrenor.access.server.service.endpoint;

import com.jalrenor.commons.multitenantinfra.exception.K8sNodeDiscoveryException;
import com.jalrenor.commons.multitenantinfra.k8s.Node;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.ClusterNodeServer;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;

@Slf4j
public class K8sServerTopologyServiceImpl implements K8sServerTopologyService {

    private final SystemConfiguration systemConfiguration;
    private final K8sService k8sService;
    private final AccessClusterConfigurationService accessClusterConfigurationService;
    private final MultiTenantService multiTenantService;

    public K8sServerTopologyServiceImpl(K8sService k8sService,
                                        SystemConfiguration systemConfiguration,
                                        AccessClusterConfigurationService accessClusterConfigurationService,
                                        MultiTenantService multiTenantService) {
        this.k8sService = k8sService;
        this.systemConfiguration = systemConfiguration;
        this.accessClusterConfigurationService = accessClusterConfigurationService;
        this.multiTenantService = multiTenantService;
    }

    /**
     * False only for the server whose IP matches this node's IP, compared case-insensitively, so
     * the local node is rejected.
     */
    public boolean validateServer(ClusterNodeServer server) {
        return !systemConfiguration.getNodeIp().equalsIgnoreCase(server.getIp());
    }

    @Override
    public List<ClusterNodeServer> findAllServers() throws K8sNodeDiscoveryException {

        // When k8s sync is disabled return empty list
        if (!systemConfiguration.getSyncConfig().getK8sSyncEnabled()) {
            log.debug("K8s sync is disabled, skipping discovery of k8s nodes.");
            return Collections.emptyList();
        }

        Optional<String> mtClusterUrl = accessClusterConfigurationService.getMtClusterUrl();
        // A failure to discover MT nodes is not caught and ends the whole lookup. ST failures
        // below are only logged.
        List<ClusterNodeServer> mtClusterNodes = fetchClusterNodes(mtClusterUrl, true);

        // Collect all nodes first
        List<ClusterNodeServer> allClusterNodes = new ArrayList<>(mtClusterNodes);

        // When k8s sync is enabled, MT is enabled, and tenant context is not null also try to fetch ST server's endpoints and services.
        // Since for MT node (meta tenant) we do not want to fetch ST endpoints.
        if (multiTenantService.isEnabled() && !isMetaTenant()) {

            Optional<String> stClusterUrl = accessClusterConfigurationService.getStClusterUrl();
            // No ST cluster URL is available without a tenant context
            if (stClusterUrl.isPresent()) {
                try {
                    List<ClusterNodeServer> stClusterNodes = fetchClusterNodes(stClusterUrl, false);
                    // Merge results
                    allClusterNodes.addAll(stClusterNodes);
                } catch (K8sNodeDiscoveryException e) {
                    log.warn("ST node discovery failed, continuing with MT nodes only", e);
                }
            } else {
                log.debug("ST cluster URL is unavailable (tenant context missing?), skipping ST node discovery");
            }
        }
        log.debug("K8s topology cluster nodes : {}", allClusterNodes);

        return allClusterNodes;
    }

    /**
     * False when no meta tenant id is configured or there is no current tenant context.
     */
    private boolean isMetaTenant() {
        return multiTenantService.getMetaTenantId()
                .flatMap(metaId -> multiTenantService.getOptionalTenantContext()
                        .map(context -> metaId.equals(context.getId())))
                .orElse(false);
    }

    /**
     *
     * @param clusterUrl - headless service to fetch nodes from when no endpoint nodes are found
     * @param isMtNode - true, if MT endpoint
     * @return fetched cluster nodes
     * @throws K8sNodeDiscoveryException - when nodes can't be resolved from the endpoints nor the headless service
     */
    @Nonnull
    private List<ClusterNodeServer> fetchClusterNodes(Optional<String> clusterUrl, boolean isMtNode) throws K8sNodeDiscoveryException {
        // ST lookups pass no endpoint names, so they always resolve through the headless service
        // URL.
        Set<String> endpoints = isMtNode ? systemConfiguration.getSyncConfig().getEndpoints() : Set.of();
        String serviceName = isMtNode ? "MT service" : "ST service";

        log.debug("Fetching nodes for {} with url {}", serviceName, clusterUrl);
        Set<Node> nodes = k8sService.getNodesByEndpointOrSvc(endpoints, clusterUrl);
        log.debug("Nodes for {}: {}", serviceName, nodes);
        // Each server records whether it came from the MT or the ST lookup.
        return nodes.stream().map(node -> ClusterNodeServer.fromNode(node, isMtNode)).toList();
    }
}
