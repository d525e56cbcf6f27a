/*
 * Declares the project membership conversions, whose bodies are filled in by a Spring-managed
 * subclass. JDBC rows become user-role and group-role link records. A project's member map, from
 * member name to ProjectMembership, converts to and from a list of ProjectMembershipModel. In the
 * list direction the project key and member name travel through a ProjectMembershipContext, since
 * they are not taken from the ProjectMembership, and members with no roles get a default role.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.access.server.db.entity.DbProjectGroup;
import org.jalrenor.access.server.db.entity.DbProjectUser;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.db.ProjectMembershipContext;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;
import org.mapstruct.ReportingPolicy;
import org.springframework.util.CollectionUtils;

/**
 * With these settings every source property is null-checked before assignment, null values leave
 * existing target properties untouched, collection targets are filled through adder methods when
 * they exist, and target properties with no source are ignored rather than reported.
 */
@Mapper(config = AccessCentralMapperConfig.class,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public abstract class ProjectV2MembersMapper {

    /* Db Project User Relation Mappers */
    // The columns are read explicitly by name from the result set
    @Mapping(target = "projectId", expression = "java(resultSet.getLong(\"project_id\"))")
    @Mapping(target = "userId", expression = "java(resultSet.getLong(\"user_id\"))")
    @Mapping(target = "roleId", expression = "java(resultSet.getLong(\"role_id\"))")
    public abstract DbProjectUser toDbProjectUser(ResultSet resultSet) throws SQLException;

    /* Db Project Group Relation Mappers */
    // The columns are read explicitly by name from the result set
    @Mapping(target = "projectId", expression = "java(resultSet.getLong(\"project_id\"))")
    @Mapping(target = "groupId", expression = "java(resultSet.getLong(\"group_id\"))")
    @Mapping(target = "roleId", expression = "java(resultSet.getLong(\"role_id\"))")
    public abstract DbProjectGroup toDbProjectGroup(ResultSet resultSet) throws SQLException;

    /* Project Member Mappers */

    @Mapping(target = "projectKey", expression = "java(context.projectKey())")
    @Mapping(target = "name", expression = "java(context.name())")
    @Mapping(target = "roles", expression = "java(enrichProjectMembers(projectMembership))")
    public abstract ProjectMembershipModel toProjectMembershipModel(@Context ProjectMembershipContext context, ProjectMembership projectMembership);

    /**
     * Only the roles are carried back, so the member's name and project key are not kept on the
     * result and survive only as the map key in toProjectMembershipMap.
     */
    public abstract ProjectMembership toProjectMembership(ProjectMembershipModel projectMembershipModel);

    /**
     * Each map entry yields one model named after its key and carrying the given project key.
     * Order follows the map's iteration order, and Stream.toList returns an unmodifiable list.
     */
    public List<ProjectMembershipModel> toProjectMembershipModelList(String projectKey, Map<String, ProjectMembership> users) {
        return users.entrySet().stream()
                .map(e -> toProjectMembershipModel(ProjectMembershipContext.builder().projectKey(projectKey).name(e.getKey()).build(), e.getValue()))
                .toList();
    }

    /**
     * Keys the result by member name. Two models with the same name make Collectors.toMap throw
     * IllegalStateException, so the list must hold each member at most once.
     */
    public Map<String, ProjectMembership> toProjectMembershipMap(List<ProjectMembershipModel> users) {
        return users
                .stream()
                .collect(Collectors.toMap(ProjectMembershipModel::getName, this::toProjectMembership));
    }

    // Members without roles default to the viewer role
    List<String> enrichProjectMembers(ProjectMembership projectMembership) {
        // For example, roles of null or an empty list map to the immutable list ["Viewer"], while
        // ["Developer"] is returned as it is.
        if (projectMembership == null || CollectionUtils.isEmpty(projectMembership.getRoles())) {
            return List.of("Viewer");
        }
        return projectMembership.getRoles();
    }
}
