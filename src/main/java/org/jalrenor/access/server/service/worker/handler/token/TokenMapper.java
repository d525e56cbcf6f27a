/*
 * Declares the MapStruct conversion from the server's Token to the worker-facing token record;
 * INSTANCE is resolved through Mappers.getMapper, which loads the TokenMapperImpl class.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import java.util.List;

import org.jalrenor.access.server.model.Token;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(
    unmappedTargetPolicy = ReportingPolicy.IGNORE,
    nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
    collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED
)
public interface TokenMapper {
    TokenMapper INSTANCE = Mappers.getMapper(TokenMapper.class);
    
    @Mappings({
        // audience and scope sit in the nested payload and are pulled from there; other target
        // properties are matched by name, and any without a source are left unset.
        @Mapping(source = "payload.audience", target = "audience"),
        @Mapping(source = "payload.scope", target = "scope")
    })
    TokenWorkerModel.Token mapToken(Token token);

    List<TokenWorkerModel.Token> mapTokens(List<Token> tokens);
}
