/*
 * Maintains the service registry topology. record stores a batch of heartbeat nodes through
 * TopologyStorageService and reports how many were created and deleted. It publishes a
 * RecoverFromStaleStatusEvent when this server reports itself healthy while its stored record is
 * not. getTopology merges stored nodes with synthetic HEALTHY nodes built from the multi-tenant
 * settings in system configuration and hides nodes in REGISTERING state. Node lookup and deletion
 * delegate to storage, and onError and recordLost only format or log a failure.
 */
package org.jalrenor.access.server.service.endpoint;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.TopologyStorageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class TopologyServiceImpl implements TopologyService {

    private static final Logger log = LoggerFactory.getLogger(TopologyServiceImpl.class);
    /**
     * Used both as the nodeId of every synthetic multi-tenant node and as the suffix of its
     * instance id.
     */
    private static final String DEFAULT_NODE_ID = "multi-tenant-service";

    private final TopologyStorageService topologyStorageService;
    private final AccessNodeIdProvider nodeIdProvider;
    private final ApplicationEventPublisher publisher;
    private final InternalConfigurationServicePool pool;

    @Autowired
    public TopologyServiceImpl(TopologyStorageService topologyStorageService,
                               AccessNodeIdProvider nodeIdProvider, ApplicationEventPublisher publisher, InternalConfigurationServicePool pool) {
        this.topologyStorageService = topologyStorageService;
        this.nodeIdProvider = nodeIdProvider;
        this.publisher = publisher;
        this.pool = pool;
    }

    /**
     * A null varargs array skips storage entirely and reports zero created and zero deleted.
     */
    public HeartbeatReport record(ServiceNode... servicesList) {
        int createdCount = 0;
        int deletedCount = 0;

        if (servicesList != null) {
            try {
                // Evaluated before refreshServiceNode, so the stored state it compares against is
                // read ahead of this heartbeat's write.
                Optional<ServiceNode> recoveringNode = findRecoveringNode(servicesList);
                TopologyStorageService.RefreshResult refreshResult = topologyStorageService.refreshServiceNode(servicesList);
                createdCount += refreshResult.getCreatedCount();
                deletedCount += refreshResult.getDeleteCount();
                // The event carries the lastUpdated of the stored, previously non-healthy record,
                // not that of the incoming heartbeat.
                recoveringNode
                        .ifPresent(serviceNode -> publisher.publishEvent(new RecoverFromStaleStatusEvent(serviceNode.getLastUpdated())));
            } catch (AccessStorageException e) {
                // Rewrapped with a heartbeat-specific message; other exception types propagate
                // unchanged.
                throw new AccessStorageException("Problem recording the heartbeat", e);
            }
        }

        return new HeartbeatReport(createdCount, deletedCount);
    }

    private Optional<ServiceNode> findRecoveringNode(ServiceNode[] servicesList) {
        // Picks one incoming node that is this server reporting HEALTHY and loads its stored
        // record by formatted service name and node id. The record is kept only when its stored
        // state is not HEALTHY (ignoring case). No self entry or no stored record gives empty.
        return Arrays.stream(servicesList)
                .filter(this::amIHealthy)
                .findAny()
                .flatMap(serviceNode -> topologyStorageService.getTopologyNode(serviceNode.getServiceId().getFormattedName(), serviceNode.getNodeId()))
                .filter(existingNode -> !Serviceregistry.ServiceState.HEALTHY.name().equalsIgnoreCase(existingNode.getState()));
    }

    private boolean amIHealthy(ServiceNode serviceNode) {
        // All three must hold: state HEALTHY ignoring case, service id equal to this server's
        // access server id, and node id equal to this node's id ignoring case.
        return Serviceregistry.ServiceState.HEALTHY.name().equalsIgnoreCase(serviceNode.getState())
                && nodeIdProvider.getAccessServerId().equals(serviceNode.getServiceId())
                && nodeIdProvider.getId().equalsIgnoreCase(serviceNode.getNodeId());
    }

    public String onError(List<ServiceNode> currentHeartBeat, Throwable t) {
        // The heartbeat list is not used; only the throwable's localized message is returned.
        return "ERROR: " + t.getLocalizedMessage();
    }

    public void recordLost(List<ServiceNode> currentHeartBeat) {
        log.warn("{} records lost", currentHeartBeat.size());
    }

    public List<ServiceNode> getTopology(boolean enriched) {
        // The list returned by storage is appended to in place, so it must be mutable.
        List<ServiceNode> serviceNodes = enriched ? topologyStorageService.getTopologyEnriched() : topologyStorageService.getTopology();
        serviceNodes.addAll(buildMultiTenantServiceNodes());

        // Filtering runs after the merge, and the synthetic nodes are HEALTHY so they are never
        // removed. The REGISTERING match is exact and case-sensitive, unlike the HEALTHY checks in
        // this class.
        return serviceNodes.stream().filter(Predicate.not(isRegisteringStatePredicate())).toList();
    }

    /**
     * Matches nodes in registering status, which are filtered out of the topology nodes list.
     */
    private Predicate<ServiceNode> isRegisteringStatePredicate() {
        return node -> node.getState().equals("REGISTERING");
    }

    /**
     * Builds multi-tenant service nodes only when both {@code technicalServerName} and {@code multiTenantServiceTypes} are configured.
     * <p>
     * Blank service types are skipped. If either setting is missing, an empty list is returned
     * and a partial configuration is logged.
     */
    private List<ServiceNode> buildMultiTenantServiceNodes() {
        // One timestamp per call serves as both created and lastUpdated for every synthetic node,
        // so each getTopology call rebuilds them with the current time.
        long currentTimeMillis = System.currentTimeMillis();
        Optional<String> optionalTechnicalServerName = pool.getSystemConfiguration().getSaasTechnicalServerName();
        List<String> multiTenantServiceTypes = pool.getSystemConfiguration().getMultiTenantServiceTypes();
        boolean mtServicesProvided = !multiTenantServiceTypes.isEmpty();
        boolean technicalServerNameProvided = optionalTechnicalServerName.isPresent();

        // Having neither setting is treated as normal and returns without logging.
        if (!technicalServerNameProvided && !mtServicesProvided) {
            return List.of();
        }

        if (mtServicesProvided && technicalServerNameProvided) {
            // Example: technical server name "srv1" and types ["search", " ", "audit"] give
            // instance id "srv1-multi-tenant-service" and two nodes, ServiceId("search", ...) and
            // ServiceId("audit", ...), both with node id "multi-tenant-service"; the blank entry
            // is dropped.
            String instanceId = optionalTechnicalServerName.get() + "-" + DEFAULT_NODE_ID;
            return multiTenantServiceTypes.stream()
                    .filter(service -> !service.isBlank())
                    .map(service -> {
                        ServiceNode serviceNode = ServiceNodeImpl.builder()
                                .serviceId(new ServiceId(service, instanceId))
                                .nodeId(DEFAULT_NODE_ID)
                                .state(Serviceregistry.ServiceState.HEALTHY.name())
                                .created(currentTimeMillis)
                                .lastUpdated(currentTimeMillis)
                                .endpoints(List.of(EndpointImpl.builder().build()))
                                .build();
                        log.trace("Adding multi tenant service node to topology: {}", serviceNode);
                        return serviceNode;
                    })
                    .toList();
        }

        // Partial configurations are allowed but should trigger different logs based on what was provided.
        logMissingMultiTenantConfiguration(technicalServerNameProvided, mtServicesProvided);

        return List.of();
    }

    private void logMissingMultiTenantConfiguration(boolean technicalServerNameProvided, boolean mtServicesProvided) {
        // This is reached only when exactly one setting is present, so just one branch fires: a
        // missing server name logs a warning, while missing service types log only at debug.
        if (technicalServerNameProvided && !mtServicesProvided) {
            log.debug("Skipping MT services because technicalServiceName was provided but multiTenant service types are empty.");
        }
        if (mtServicesProvided && !technicalServerNameProvided) {
            log.warn("Skipping MT services because multiTenant service types were provided but the technicalServerName is empty.");
        }
    }

    public boolean deleteNode(ServiceId serviceId, String nodeId) {
        // Only node id and service id are set, because the node serves purely as the key for the
        // storage deletion.
        ServiceNode serviceNode = ServiceNodeImpl.builder()
                .nodeId(nodeId)
                .serviceId(serviceId)
                .build();
        return topologyStorageService.deleteServiceNode(serviceNode);
    }

    @Override
    public Optional<ServiceNode> getTopologyNode(String serviceId, String nodeId) {
        return topologyStorageService.getTopologyNode(serviceId, nodeId);
    }
}
