/*
 * Converts a ServiceNode into a ServiceInfoResponse using a MapStruct-generated implementation,
 * copying lastUpdated into lastHeartbeat.
 */
package org.jalrenor.access.server.service.communication;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper(config = AccessCentralMapperConfig.class)
public interface TopologyMapper {

    /**
     * Shared instance of the generated implementation, obtained through MapStruct's factory.
     */
    TopologyMapper MAPPER = Mappers.getMapper(TopologyMapper.class);

    /**
     * Needed because the names differ; without it, lastHeartbeat would not receive lastUpdated.
     */
    @Mapping(source = "lastUpdated", target = "lastHeartbeat")
    ServiceInfoResponse serviceNodeToServiceInfoResponse(ServiceNode serviceNode);
}
