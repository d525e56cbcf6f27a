/*
 * Converts service-node records between the database entity forms and the in-memory model. Two
 * overloads each turn a plain DbEndpoint or a DbEnrichedEndpoint into either an EndpointImpl
 * (port, security flag and path list) or a ServiceNodeImpl (node fields with an empty endpoint
 * list). toEndpoint goes the other way, flattening one node plus one endpoint into a single
 * DbEndpoint row. Paths travel as one comma-separated string in the database and as a list in the
 * model, so the split and the join must stay in step.
 */
package org.jalrenor.access.server.model.mapping.type;

import java.util.ArrayList;
import java.util.Arrays;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.db.entity.DbEndpoint;
import org.jalrenor.access.server.db.entity.DbEnrichedEndpoint;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.springframework.stereotype.Component;

/**
 * Spring bean supplying the concrete conversions declared abstract in ServiceNodeMapper.
 */
@Component
public class ServiceNodeMapperImpl extends ServiceNodeMapper {

    @Override
    protected EndpointImpl dbEndpointToServiceNodeEndpoint(DbEndpoint dbEndpoint) {
        if (dbEndpoint == null) {
            return null;
        }

        EndpointImpl.Builder endpointImpl = EndpointImpl.builder();

        endpointImpl.port(dbEndpoint.getPort());
        endpointImpl.secure(dbEndpoint.isSecure());
        // Splits the stored string on commas, so "/a,/b" becomes ["/a", "/b"]; an empty string
        // yields a one-element list holding "", and the list from Arrays.asList is fixed-size, so
        // callers cannot add to it.
        endpointImpl.paths(Arrays.asList(dbEndpoint.getPaths().split(",")));

        return endpointImpl.build();
    }

    @Override
    protected EndpointImpl dbEndpointToServiceNodeEndpoint(DbEnrichedEndpoint dbEndpoint) {
        if (dbEndpoint == null) {
            return null;
        }

        EndpointImpl.Builder endpointImpl = EndpointImpl.builder();

        endpointImpl.port(dbEndpoint.getPort());
        endpointImpl.secure(dbEndpoint.isSecure());
        // Same comma split as the DbEndpoint overload; keep both in step with the join in
        // toEndpoint.
        endpointImpl.paths(Arrays.asList(dbEndpoint.getPaths().split(",")));

        return endpointImpl.build();
    }

    @Override
    protected ServiceNodeImpl dbEndpointToServiceNode(DbEndpoint dbEndpoint) {
        if (dbEndpoint == null) {
            return null;
        }

        ServiceNodeImpl.Builder serviceNodeImpl = ServiceNodeImpl.builder();

        serviceNodeImpl.nodeId(dbEndpoint.getNodeId());
        serviceNodeImpl.routerId(dbEndpoint.getRouterId());
        serviceNodeImpl.state(dbEndpoint.getState());
        serviceNodeImpl.created(dbEndpoint.getCreated());
        serviceNodeImpl.lastUpdated(dbEndpoint.getLastUpdated());
        serviceNodeImpl.ip(dbEndpoint.getIp());
        serviceNodeImpl.availabilityZoneId(dbEndpoint.getAvailabilityZoneId());
        // Endpoints start as a fresh, empty, mutable list because this method fills only
        // node-level fields; version and revision are not copied from this entity type.
        serviceNodeImpl.endpoints(new ArrayList<>());
        // The plain entity keeps the service id as its formatted string, so it is parsed back into
        // a ServiceId here, mirroring getFormattedName in toEndpoint.
        serviceNodeImpl.serviceId(ServiceId.fromFormattedName(dbEndpoint.getServiceId()));

        return serviceNodeImpl.build();
    }

    @Override
    protected ServiceNodeImpl dbEndpointToServiceNode(DbEnrichedEndpoint dbEndpoint) {
        if (dbEndpoint == null) {
            return null;
        }

        ServiceNodeImpl.Builder serviceNodeImpl = ServiceNodeImpl.builder();

        // Unlike the plain overload, the service id is passed through as the enriched entity
        // returns it, without parsing, and version and revision are copied as well.
        serviceNodeImpl.serviceId(dbEndpoint.getServiceId());
        serviceNodeImpl.nodeId(dbEndpoint.getNodeId());
        serviceNodeImpl.routerId(dbEndpoint.getRouterId());
        serviceNodeImpl.state(dbEndpoint.getState());
        serviceNodeImpl.created(dbEndpoint.getCreated());
        serviceNodeImpl.lastUpdated(dbEndpoint.getLastUpdated());
        serviceNodeImpl.version(dbEndpoint.getVersion());
        serviceNodeImpl.revision(dbEndpoint.getRevision());
        serviceNodeImpl.ip(dbEndpoint.getIp());
        serviceNodeImpl.availabilityZoneId(dbEndpoint.getAvailabilityZoneId());
        serviceNodeImpl.endpoints(new ArrayList<>()); //not set

        return serviceNodeImpl.build();
    }

    @Override
    protected DbEndpoint toEndpoint(ServiceNode serviceNode, ServiceNode.Endpoint endpoint) {
        // Null is returned only when both arguments are null; otherwise the builder is filled from
        // whichever side is present.
        if (serviceNode == null && endpoint == null) {
            return null;
        }

        DbEndpoint.Builder dbEndpoint = DbEndpoint.builder();

        if (serviceNode != null) {
            dbEndpoint.nodeId(serviceNode.getNodeId());
            dbEndpoint.routerId(serviceNode.getRouterId());
            dbEndpoint.state(serviceNode.getState());
            dbEndpoint.created(serviceNode.getCreated());
            dbEndpoint.availabilityZoneId(serviceNode.getAvailabilityZoneId());
            dbEndpoint.ip(serviceNode.getIp());
        }

        if (endpoint != null) {
            dbEndpoint.port(endpoint.getPort());
            dbEndpoint.isSecure(endpoint.isSecure());
        }

        dbEndpoint.serviceId(serviceNode.getServiceId().getFormattedName());
        // A lastUpdated of 0 is treated as never updated and replaced by the creation time:
        // created 5000 with lastUpdated 0 stores 5000, while lastUpdated 7000 stores 7000.
        dbEndpoint.lastUpdated(serviceNode.getLastUpdated() == 0 ? serviceNode.getCreated(): serviceNode.getLastUpdated());
        // Joins the path list with commas, the inverse of the split above: ["/a", "/b"] becomes
        // "/a,/b".
        dbEndpoint.paths(String.join(",", endpoint.getPaths()));
        return dbEndpoint.build();
    }
}
