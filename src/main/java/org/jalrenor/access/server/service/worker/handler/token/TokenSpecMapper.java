/*
 * Declares the MapStruct conversion from the service-layer TokenSpec to the worker-facing spec
 * record, matching properties by name and ignoring target properties that have no source.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import org.jalrenor.access.server.service.token.TokenSpec;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
    unmappedTargetPolicy = ReportingPolicy.IGNORE,
    nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
    collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED
)
public interface TokenSpecMapper {
    TokenWorkerModel.TokenSpec mapTokenSpec(TokenSpec tokenSpec);
}
