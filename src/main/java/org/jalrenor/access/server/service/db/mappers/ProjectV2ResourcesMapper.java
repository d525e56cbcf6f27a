/*
 * Converts a project resource between three shapes: the database record DbProjectResource, the
 * service model ProjectResourceModel and the API entity ProjectResourceEntity. It also reads
 * resource rows and resource-to-environment link rows from a JDBC ResultSet.
 * ProjectV2ResourcesMapperImpl supplies the bodies of the abstract methods. The three conversions
 * that take a create flag all finish by passing their builder to the create hook, so that flag
 * decides whether an id and timestamps are assigned. Spring injects the id generator, and only
 * that hook uses it.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrenor.access.server.db.entity.DbProjectResource;
import org.jalrenor.access.server.db.entity.DbProjectResourceEnvironment;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.jalrenor.common.ClockUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * NullValuePropertyMappingStrategy.IGNORE makes update leave a builder field untouched when the
 * matching model property is null, rather than clearing it.
 */
@Mapper(
        config = AccessCentralMapperConfig.class,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring"
)
public abstract class ProjectV2ResourcesMapper {

    /**
     * The create hook dereferences this field, so it must be injected before any call that passes
     * create as true.
     */
    @Autowired
    protected IdGeneratorService idGeneratorService;

    @Mappings({
            // Each column is read by name from the current row. JDBC getLong and getBoolean return
            // 0 or false for SQL NULL, so a NULL created or modified column arrives as 0, not
            // null.
            @Mapping(target = "id", expression = "java(resultSet.getLong(\"id\"))"),
            @Mapping(target = "type", expression = "java(resultSet.getString(\"type\"))"),
            @Mapping(target = "name", expression = "java(resultSet.getString(\"name\"))"),
            @Mapping(target = "projectId", expression = "java(resultSet.getLong(\"project_id\"))"),
            @Mapping(target = "autoShare", expression = "java(resultSet.getBoolean(\"auto_share\"))"),
            @Mapping(target = "readOnlyShare", expression = "java(resultSet.getBoolean(\"read_only_share\"))"),
            @Mapping(target = "created", expression = "java(resultSet.getLong(\"created\"))"),
            @Mapping(target = "modified", expression = "java(resultSet.getLong(\"modified\"))")
    })
    public abstract DbProjectResource toDbProjectResources(ResultSet resultSet) throws SQLException;

    @Mappings({
            // The model and the entity name the same three values differently, and these renames
            // are the only link between them. The model's type, created and modified are not
            // carried into the entity.
            @Mapping(target = "resourceName", source = "model.name"),
            @Mapping(target = "sharedReadOnly", source = "model.readOnlyShare"),
            @Mapping(target = "sharedWithAllProjects", source = "model.autoShare"),
    })
    public abstract ProjectResourceEntity toEntity(ProjectResourceModel model);

    /**
     * No id or projectId is taken from the model. The id comes only from the create hook, when
     * create is true.
     */
    public abstract DbProjectResource toDbProjectResource(ProjectResourceModel model, @Context boolean create);

    @Mappings({
            @Mapping(target = "name", source = "resourceName"),
            @Mapping(target = "autoShare", source = "sharedWithAllProjects"),
            @Mapping(target = "readOnlyShare", source = "sharedReadOnly")
    })
    public abstract DbProjectResource toDbProjectResource(ProjectResourceEntity model, @Context boolean create);

    /**
     * The row's id and projectId are not carried into the model.
     */
    @Mappings({
            @Mapping(target = "created", source = "created"),
            @Mapping(target = "modified", source = "modified"),
    })
    public abstract ProjectResourceModel toModel(DbProjectResource resources);

    @Mappings({
            @Mapping(target = "name", source = "resourceName"),
            @Mapping(target = "autoShare", source = "sharedWithAllProjects"),
            @Mapping(target = "readOnlyShare", source = "sharedReadOnly")
    })
    public abstract ProjectResourceModel toModel(ProjectResourceEntity resourceEntity);

    /**
     * Reads one link row between a resource and an environment. Both ids read as 0 when the column
     * is NULL.
     */
    @Mappings({
            @Mapping(target = "resourceId", expression = "java(resultSet.getLong(\"resource_id\"))"),
            @Mapping(target = "environmentId", expression = "java(resultSet.getLong(\"environment_id\"))")
    })
    public abstract DbProjectResourceEnvironment toDbProjectResourceEnvironment(ResultSet resultSet) throws SQLException;

    @AfterMapping
    protected void create(@MappingTarget DbProjectResource.DbProjectResourceBuilder dbProjectResourcesBuilder,
                          @Context boolean create) {
        // With create false the builder is left exactly as the mapping filled it, so update keeps
        // the row's existing id and timestamps.
        if (create) {
            // A new id is drawn even when the builder already holds one, so calling update with
            // create true replaces the row's id.
            dbProjectResourcesBuilder.id(idGeneratorService.nextId("project_resources"));
            long now = ClockUtils.epochMillis();
            // Building a throwaway instance is how the hook reads the builder's current values.
            // The builder itself is kept, and the caller builds it again afterwards.
            DbProjectResource temp = dbProjectResourcesBuilder.build();
            // Zero counts as unset, just like null. Example: created 1200, modified null and now
            // 5000 give created 1200 and modified 5000.
            if (temp.created() == null || temp.created() == 0L) {
                dbProjectResourcesBuilder.created(now);
            }
            if (temp.modified() == null || temp.modified() == 0L) {
                dbProjectResourcesBuilder.modified(now);
            }
        }
    }

    /**
     * Overlays the model onto an existing row's builder. The builder is changed in place and is
     * also returned in built form.
     */
    public abstract DbProjectResource update(@MappingTarget DbProjectResource.DbProjectResourceBuilder dbProjectBuilder,
                                             ProjectResourceModel model, @Context boolean create);

}
