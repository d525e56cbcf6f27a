/*
 * Converts environments between the service model, the API entity and the database row object, and
 * reads a row object from a JDBC ResultSet. The subclass EnvironmentsMapperImpl supplies the
 * method bodies, following these annotations; null source properties are skipped rather than
 * copied over. Database ids and timestamps are never taken from the model: the after-mapping hook
 * create stamps them whenever a model becomes a DbEnvironment. The id comes from the injected
 * idGeneratorService, so that service must be wired before the first such conversion.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jalrenor.access.server.db.entity.DbEnvironment;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.ClockUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reference properties are null-checked before copying, and a null source property leaves the
 * target property untouched. Unmapped targets raise no warning. The StageCategory import lets the
 * expressions below call StageCategory.fromValue without a package prefix.
 */
@Mapper(config = AccessCentralMapperConfig.class, collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, // By default, checks on null
        nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE, // ignore if argument is null
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        imports = StageCategory.class,
        componentModel = "spring")
public abstract class EnvironmentsMapper {

    /**
     * Used only by create to obtain environment ids. Being field-injected, it is null until Spring
     * populates the bean.
     */
    @Autowired
    protected IdGeneratorService idGeneratorService;

    /**
     * The model's environmentKey becomes the entity id, and the reverse mappings below carry it
     * back.
     */
    @Mapping(target = "id", source = "environmentKey")
    public abstract EnvironmentEntity toEntity(EnvironmentModel env);

    public abstract List<EnvironmentEntity> toEntities(List<EnvironmentModel> env);

    @Mapping(target = "environmentKey", source = "id")
    public abstract EnvironmentModel toModel(EnvironmentEntity env);

    @Mapping(target = "environmentKey", source = "id")
    public abstract List<EnvironmentModel> toModels(List<EnvironmentEntity> environments);

    /**
     * The project key comes from the caller rather than from the row, and the stored category
     * string is resolved to a StageCategory.
     */
    @Mapping(target = "order", source = "ordinal")
    @Mapping(target = "projectKey", expression = "java(projectKey)")
    @Mapping(target = "category", expression = "java(StageCategory.fromValue(dbEnvironment.category()))")
    public abstract EnvironmentModel toModelFromDb(@Context String projectKey, DbEnvironment dbEnvironment);

    /**
     * The list form applies the same caller-supplied projectKey to every element.
     */
    @Mapping(target = "order", source = "ordinal")
    @Mapping(target = "projectKey", expression = "java(projectKey)")
    public abstract List<EnvironmentModel> toModelsFromDb(@Context String projectKey, List<DbEnvironment> dbEnvironments);

    /**
     * The id is left for create to set. Order is stored as ordinal and the category as its key
     * string, so the model must carry a category.
     */
    @Mapping(target = "id", ignore = true)
    @Mapping(target = "ordinal", source = "order")
    @Mapping(target = "projectId", expression = "java(projectId)")
    @Mapping(target = "category", expression = "java(model.getCategory().getKey())")
    public abstract DbEnvironment toDbObject(@Context long projectId, EnvironmentModel model);

    /**
     * Reads the row at the cursor's current position, by column name; moving the cursor is the
     * caller's job. The create hook does not run here because there is no EnvironmentModel source,
     * so the row keeps its stored id and timestamps.
     */
    @Mapping(target = "id", expression = "java(resultSet.getLong(\"id\"))")
    @Mapping(target = "environmentKey", expression = "java(resultSet.getString(\"environment_key\"))")
    @Mapping(target = "name", expression = "java(resultSet.getString(\"name\"))")
    @Mapping(target = "ordinal", expression = "java(resultSet.getInt(\"ordinal\"))")
    @Mapping(target = "created", expression = "java(resultSet.getLong(\"created\"))")
    @Mapping(target = "modified", expression = "java(resultSet.getLong(\"modified\"))")
    @Mapping(target = "predefined", expression = "java(resultSet.getBoolean(\"predefined\"))")
    @Mapping(target = "projectId", expression = "java(resultSet.getLong(\"project_id\"))")
    @Mapping(target = "category", expression = "java(resultSet.getString(\"category\"))")
    public abstract DbEnvironment toDbObject(ResultSet resultSet) throws SQLException;

    /**
     * Executes after the automatic mapping created all fields to ensure Id and timestamps are set
     *
     * @param environment the mapped target with all mapped fields but not the entity-id/created/modified
     * @param projectId   project db id
     * @param env         the source DTO object
     * @return final DbEnvironment object, partially completed by MapStruct call
     */
    @AfterMapping
    protected DbEnvironment create(@MappingTarget DbEnvironment.DbEnvironmentBuilder environment, @Context long projectId, EnvironmentModel env) {
        // One value is used for both fields, so a newly mapped row has created equal to modified.
        final long now = ClockUtils.epochMillis();
        // Each call asks for a new id under the name "environments", so the database id is never
        // taken from the model.
        environment.id(idGeneratorService.nextId("environments"));
        environment.created(now);
        environment.modified(now);
        // The built object is returned, so it becomes the mapper's result in place of a second
        // build of the same builder.
        return environment.build();
    }
}
