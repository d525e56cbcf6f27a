/*
 * Declares conversions between role models and role entities, between environment-level role
 * models and entities, and from a project record to its lite view. RolesMapperImpl supplies the
 * bodies and is registered as a Spring component.
 */
package org.jalrenor.access.server.service.db.mappers;

import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.EnvironmentRoleModel;
import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring"
)
public interface RolesMapper {

    RoleEntity toEntity(RoleModel roleModel);

    RoleModel toModel(RoleEntity roleEntity);

    /**
     * The context argument is written straight into the model's projectKey, so one entity can be
     * tagged with whichever project the caller is working in.
     */
    @Mapping(target = "projectKey", expression = "java(projectKey)")
    RoleModel toModel(RoleEntity roleEntity, @Context String projectKey);

    /**
     * The environment role's id on the entity side becomes its key on the model side. The method
     * below does the reverse.
     */
    @Mapping(target = "key", source = "id")
    EnvironmentRoleModel toModel(EnvironmentRoleEntity environmentRoleEntity);

    @Mapping(target = "id", source = "key")
    EnvironmentRoleEntity toEntity(EnvironmentRoleModel environmentRoleModel);

    ProjectLiteModal toLiteModel(DbProject dbProject);
}
