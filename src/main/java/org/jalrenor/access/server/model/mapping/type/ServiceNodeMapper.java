/*
 * Converts between service nodes, each holding a list of endpoints, and flat endpoint rows that
 * repeat the node's fields on every row. Writing fans a node out into one row per endpoint.
 * Reading groups rows by service id, node id, router id and ip, creates a node from the first row
 * of each group and appends every row's endpoint to it. Path lists are stored as one comma-joined
 * string and split back on read. MapStruct implements the abstract field mappings from their
 * annotations, while the grouping and the key building are written by hand.
 */
package org.jalrenor.access.server.model.mapping.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jalrenor.access.server.db.entity.DbEndpoint;
import org.jalrenor.access.server.db.entity.DbEnrichedEndpoint;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * Mapper for {@link ServiceNode} and {@link DbEndpoint}.
 *
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public abstract class ServiceNodeMapper {

    public List<DbEndpoint> serviceNodeToDbEndpoints(ServiceNode serviceNode) {
        // The node must be non-null because its endpoints are read directly; a node with no
        // endpoints gives an empty list.
        if (serviceNode.getEndpoints().isEmpty()) {
            return Collections.emptyList();
        }

        return serviceNode.getEndpoints().stream().map(endpoint -> toEndpoint(serviceNode, endpoint)).collect(Collectors.toList());
    }

    public List<ServiceNode> dbEndpointsToServiceNodes(List<DbEndpoint> dbEndpoints) {
        if (dbEndpoints == null) {
            return Collections.emptyList();
        }

        // Rows sharing a key collapse into one node: two rows for the same service, node, router
        // and ip, with ports 80 and 443, become one node with two endpoints. The result follows
        // HashMap iteration order, not row order.
        Map<String, ServiceNode> serviceNodes = new HashMap<>();
        for (DbEndpoint dbEndpoint : dbEndpoints) {
            convertToServiceNode(serviceNodes, getServiceNodeKey(dbEndpoint), dbEndpointToServiceNodeEndpoint(dbEndpoint),
                    () -> dbEndpointToServiceNode(dbEndpoint));
        }
        return new ArrayList<>(serviceNodes.values());
    }

    public List<ServiceNode> dbEnrichedEndpointsToServiceNodes(List<DbEnrichedEndpoint> endpoints) {
        if (endpoints == null) {
            return Collections.emptyList();
        }
        Map<String, ServiceNode> serviceNodes = new HashMap<>();
        endpoints.forEach(dbEnrichedEndpoint ->
                convertToServiceNode(serviceNodes, getServiceNodeKey(dbEnrichedEndpoint),
                        dbEndpointToServiceNodeEndpoint(dbEnrichedEndpoint),
                        () -> dbEndpointToServiceNode(dbEnrichedEndpoint)));
        return new ArrayList<>(serviceNodes.values());
    }

    private ServiceNode convertToServiceNode(Map<String, ServiceNode> serviceNodes,
                                             String serviceNodeKey, EndpointImpl endpoint,
                                             Supplier<ServiceNodeImpl> serviceNodeSupplier) {
        ServiceNode serviceNode = getServiceNode(serviceNodes, serviceNodeSupplier, serviceNodeKey);
        // The add works because the node mappings set endpoints to a fresh ArrayList instead of
        // leaving it unset.
        serviceNode.getEndpoints().add(endpoint);
        return serviceNode;
    }

    private ServiceNode getServiceNode(Map<String, ServiceNode> serviceNodes,
                                       Supplier<ServiceNodeImpl> converter, String key) {
        // computeIfAbsent calls the supplier only for the first row of each key, so the node-level
        // fields come from that row.
        return serviceNodes.computeIfAbsent(key, k -> converter.get());
    }

    /**
     * Paths are split on commas, the inverse of the join in toEndpoint, so "/a,/b" becomes ["/a",
     * "/b"].
     */
    @Mapping(expression = "java(java.util.Arrays.asList(dbEndpoint.getPaths().split(\",\")))", target = "paths")
    protected abstract EndpointImpl dbEndpointToServiceNodeEndpoint(DbEndpoint dbEndpoint);

    @Mapping(expression = "java(java.util.Arrays.asList(dbEndpoint.getPaths().split(\",\")))", target = "paths")
    protected abstract EndpointImpl dbEndpointToServiceNodeEndpoint(DbEnrichedEndpoint dbEndpoint);

    @Mappings({
            // endpoints starts as a new mutable list so that rows can be appended to it; serviceId
            // is parsed back from its formatted name, and version and revision are left unset.
            @Mapping(expression = "java(new java.util.ArrayList<>())", target = "endpoints"),
            @Mapping(expression = "java(org.jalrenor.access.common.ServiceId.fromFormattedName(dbEndpoint.getServiceId()))", target = "serviceId"),
            @Mapping(target = "version", ignore = true),
            @Mapping(target = "revision", ignore = true)
    })
    protected abstract ServiceNodeImpl dbEndpointToServiceNode(DbEndpoint dbEndpoint);

    /**
     * Unlike the plain-row version, only endpoints is mapped explicitly here, and serviceId,
     * version and revision are left to MapStruct's default mapping by property name.
     */
    @Mapping(expression = "java(new java.util.ArrayList<>())", target = "endpoints")
    protected abstract ServiceNodeImpl dbEndpointToServiceNode(DbEnrichedEndpoint dbEndpoint);

    @Mappings({
            // The row id is left unset, and lastUpdated falls back to created when it is 0:
            // created 1000 with lastUpdated 0 stores 1000.
            @Mapping(target = "id", ignore = true),
            @Mapping(expression = "java(serviceNode.getServiceId().getFormattedName())", target = "serviceId"),
            @Mapping(source = "serviceNode.nodeId", target = "nodeId"),
            @Mapping(source = "serviceNode.routerId", target = "routerId"),
            @Mapping(source = "serviceNode.state", target = "state"),
            @Mapping(source = "serviceNode.created", target = "created"),
            @Mapping(expression = "java(serviceNode.getLastUpdated() == 0 ? serviceNode.getCreated() : serviceNode.getLastUpdated())", target = "lastUpdated"),
            @Mapping(source = "serviceNode.ip", target = "ip"),
            @Mapping(source = "endpoint.port", target = "port"),
            @Mapping(source = "endpoint.secure", target = "isSecure"),
            @Mapping(expression = "java(String.join(\",\", endpoint.getPaths()))", target = "paths")
    })
    protected abstract DbEndpoint toEndpoint(ServiceNode serviceNode, ServiceNode.Endpoint endpoint);


    private String getServiceNodeKey(DbEndpoint dbEndpoint) {
        return dbEndpoint.getServiceId() + "@!@" + dbEndpoint.getNodeId() + "@!@" + dbEndpoint.getRouterId() + "@!@" + dbEndpoint.getIp();
    }

    private String getServiceNodeKey(DbEnrichedEndpoint dbEndpoint) {
        return dbEndpoint.getServiceId() + "@!@" + dbEndpoint.getNodeId() + "@!@" + dbEndpoint.getRouterId() + "@!@"
                + dbEndpoint.getIp();
    }
}
