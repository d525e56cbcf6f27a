/*
 * Converts a ServiceNode into a ServiceInfoResponse, including its list of endpoints. The three
 * methods call each other top-down: the node mapper hands the endpoint list to the list mapper,
 * which maps each endpoint in turn. Every method maps a null input to a null result instead of
 * throwing.
 */
package org.jalrenor.access.server.service.communication;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.mapstruct.factory.Mappers;

public class TopologyMapperImpl implements TopologyMapper {

    private final AccessBaseMapper accessBaseMapper;

    public TopologyMapperImpl() {
        // The service id mapping comes from the MapStruct-generated AccessBaseMapper, obtained
        // once at construction.
        this.accessBaseMapper = Mappers.getMapper(AccessBaseMapper.class);
    }

    @Override
    public ServiceInfoResponse serviceNodeToServiceInfoResponse(ServiceNode service) {
        if (service == null) {
            return null;
        }

        ServiceInfoResponse.ServiceInfoResponseBuilder serviceInfoResponse = ServiceInfoResponse.builder();

        // The node's lastUpdated value becomes the response's lastHeartbeat. serviceId passes
        // through serviceIdMap, and the other fields keep their names.
        serviceInfoResponse.lastHeartbeat(service.getLastUpdated());
        serviceInfoResponse.serviceId(accessBaseMapper.serviceIdMap(service.getServiceId()));
        serviceInfoResponse.nodeId(service.getNodeId());
        serviceInfoResponse.routerId(service.getRouterId());
        serviceInfoResponse.ip(service.getIp());
        serviceInfoResponse.state(service.getState());
        serviceInfoResponse.version(service.getVersion());
        serviceInfoResponse.revision(service.getRevision());
        serviceInfoResponse.created(service.getCreated());
        serviceInfoResponse.availabilityZoneId(service.getAvailabilityZoneId());
        serviceInfoResponse.endpoints(endpointListToEndpointResponseList(service.getEndpoints()));

        return serviceInfoResponse.build();
    }

    protected ServiceInfoResponse.EndpointResponse endpointToEndpointResponse(ServiceNode.Endpoint endpoint) {
        if (endpoint == null) {
            return null;
        }

        ServiceInfoResponse.EndpointResponse.EndpointResponseBuilder endpointResponse =
                ServiceInfoResponse.EndpointResponse.builder();

        endpointResponse.port(endpoint.getPort());
        endpointResponse.secure(endpoint.isSecure());
        List<String> paths = endpoint.getPaths();
        if (paths != null) {
            // The paths are copied into a new list, so the response does not share the node's
            // list. Null paths leave the builder's paths unset.
            endpointResponse.paths(new ArrayList<String>(paths));
        }

        return endpointResponse.build();
    }

    protected List<ServiceInfoResponse.EndpointResponse> endpointListToEndpointResponseList(List<ServiceNode.Endpoint> list) {
        if (list == null) {
            return null;
        }

        // Order and size are kept, and a null element stays null, e.g. [a, null] maps to
        // [response(a), null].
        List<ServiceInfoResponse.EndpointResponse> list1 = new ArrayList<ServiceInfoResponse.EndpointResponse>(list.size());
        for (ServiceNode.Endpoint endpoint : list) {
            list1.add(endpointToEndpointResponse(endpoint));
        }

        return list1;
    }
}
