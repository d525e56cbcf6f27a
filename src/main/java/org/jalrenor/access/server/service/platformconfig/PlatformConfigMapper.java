/*
 * MapStruct generates a Spring bean from this interface that converts platform configuration
 * between the protobuf ConfigModel, PlatformConfigEntity, DbPlatformConfig and
 * PlatformConfigUpdate, renaming fields along the way (isSecret/secret, key/configKey,
 * configuration/config). Entities sit in the middle: models and database objects both convert to
 * and from them. Updates are built from entities or models and are always tagged as UPDATE. When
 * an update becomes an AffectedConfigsResponse, the configuration field goes through
 * mapConfigUpdate, so only UPDATE-typed updates carry their data.
 */
package org.jalrenor.access.server.service.platformconfig;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * ALWAYS means null source properties are skipped, not copied. ADDER_PREFERRED fills repeated
 * protobuf fields through their add methods. Target properties without a source are silently left
 * unset.
 */
@Mapper(uses = AccessBaseMapper.class,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface PlatformConfigMapper {

    // Entity <-> Model

    @Mapping(source = "isSecret", target = "secret")
    PlatformConfigEntity modelToEntity(ConfigModel model);

    @Mapping(source = "secret", target = "isSecret")
    ConfigModel entityToModel(PlatformConfigEntity e);

    // Entity <-> Db

    @Mappings({
            @Mapping(source = "configKey", target = "key"),
            @Mapping(source = "config", target = "configuration"),
            @Mapping(source = "secret", target = "isSecret")
    })
    DbPlatformConfig entityToDbObject(PlatformConfigEntity entity);

    @Mappings({
            @Mapping(source = "key", target = "configKey"),
            @Mapping(source = "configuration", target = "config")
    })
    PlatformConfigEntity dbObjectToEntity(DbPlatformConfig dbO);

    // Update -> Update Response

    @Mapping(target = "configuration", expression = "java(mapConfigUpdate(configUpdate))")
    AffectedConfigsResponse updateToConfigResponse(PlatformConfigUpdate configUpdate);

    // Update <-> Model

    ConfigModel updateToModel(PlatformConfigUpdate configUpdate);

    /**
     * A fixed UPDATE type lets mapConfigUpdate pass these updates through unchanged.
     */
    @Mapping(target = "type", expression = "java(org.jalrenor.access.common.PlatformConfigUpdateType.UPDATE)")
    PlatformConfigUpdate entityToUpdate(PlatformConfigEntity entity);

    @Mapping(target = "type", expression = "java(org.jalrenor.access.common.PlatformConfigUpdateType.UPDATE)")
    PlatformConfigUpdate modelToUpdate(ConfigModel model);

    // Helpers

    default ConfigModel mapConfigUpdate(PlatformConfigUpdate configUpdate) {
        // Requires a non-null type; any type other than UPDATE yields an empty model.
        if (!configUpdate.getType().equals(PlatformConfigUpdateType.UPDATE)) {
            // Uses the default instance rather than null, because protobuf message fields cannot
            // be set to null.
            return ConfigModel.getDefaultInstance();
        }
        return updateToModel(configUpdate);
    }
}
