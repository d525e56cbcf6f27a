/*
 * Removes this node's traces from shared storage when the Spring context closes: its HA server
 * record, the license, its access-node entry and its topology service node. Every step uses the
 * node id from AccessNodeIdProvider, and the last two also use the formatted access server id.
 * Only license removal is guarded. An exception from any other step leaves the listener and skips
 * the steps after it.
 */
package org.jalrenor.access.server.service;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.db.AccessNodesStorage;
import org.jalrenor.access.server.service.db.ServerStorageService;
import org.jalrenor.access.server.service.db.TopologyStorageService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CloseDownTomcat implements ApplicationListener<ContextClosedEvent> {
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final ServerStorageService serverStorageService;
    private final AccessNodesStorage accessNodesStorage;
    private final LegacyLicenseService licenseService;
    private final TopologyStorageService topologyStorageService;

    public CloseDownTomcat(AccessNodeIdProvider accessNodeIdProvider, ServerStorageService serverStorageService,
                           AccessNodesStorage accessNodesStorage, LegacyLicenseService licenseService,
                           TopologyStorageService topologyStorageService) {
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.serverStorageService = serverStorageService;
        this.accessNodesStorage = accessNodesStorage;
        this.licenseService = licenseService;
        this.topologyStorageService = topologyStorageService;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent contextClosedEvent) {
        String serverName = accessNodeIdProvider.getId();
        // The boolean from deleteServer only picks the log message, and shutdown cleanup goes on
        // whether or not a record was found.
        if (serverStorageService.deleteServer(serverName)) {
            log.info("Server Shutting down, removed server from HA: {}",serverName);
        } else {
            log.info("Server Shutting down. Could not find server {} in HA",serverName);
        }
        // remove license on shutdown same as the server if any
        try {
            // Exceptions are caught and logged at warn level so that a license failure does not
            // stop the access-node and topology cleanup below.
            licenseService.removeLicense();
        } catch (Exception e) {
            log.warn("Failed to remove license during cleanup: {}", e.getMessage());
        }

        accessNodesStorage.delete(serverName, accessNodeIdProvider.getAccessServerId().getFormattedName());
        deleteServiceNodeFromTopology(serverName);
    }

    private void deleteServiceNodeFromTopology(String serverName) {
        // The topology node is looked up by access server id plus node id. An absent node is only
        // logged at debug level and is not treated as an error.
        Optional<ServiceNode> topologyNode = topologyStorageService.getTopologyNode(accessNodeIdProvider.getAccessServerId().getFormattedName(), serverName);
        if (topologyNode.isPresent()) {
            topologyStorageService.deleteServiceNode(topologyNode.get());
            log.debug("Successfully deleted service node from topology");
        } else {
            log.debug("Service node with node id: {}, not found", serverName);
        }
    }
}
