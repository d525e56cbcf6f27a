/*
 * Declares MapStruct mappings between project models, entities, attributes, database rows and JDBC
 * result sets; MapStruct generates the Spring bean that implements the abstract methods. Storage
 * quota fields are flat on the model and database row but nested in StorageQuotaEntity, and the
 * email notification flag is inverted between enabled on the model and disabled on the entity.
 * Methods that take a boolean create context pass it to an after-mapping hook that stamps ids and
 * timestamps on the DbProject builder. Admin privileges and the project key come in as context
 * arguments when the source object does not provide them.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.projects.AdminPrivileges;
import org.jalrenor.access.server.service.projects.ProjectModel;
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
 * With IGNORE for null properties, a null source value leaves the target property as it was
 * instead of clearing it, which matters for update. Unmapped target properties are silently left
 * at their defaults.
 */
@Mapper(
        config = AccessCentralMapperConfig.class,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public abstract class ProjectV2Mapper {

    /**
     * Used only by the after-mapping hook to draw new project ids.
     */
    @Autowired
    protected IdGeneratorService idGeneratorService;

    /**
     * The flat storage fields of the model are folded into a nested StorageQuotaEntity by
     * buildStorageQuotaEntity.
     */
    @Mapping(target = "storageQuota", expression = "java(buildStorageQuotaEntity(model))")
    public abstract ProjectEntity toEntity(ProjectModel model);

    /**
     * Reads the nested quota values back into the flat model fields, inverting the notification
     * flag on the way.
     */
    @Mappings({
            @Mapping(target = "storageBytes", source = "projectEntity.storageQuota.storageQuotaBytes"),
            @Mapping(target = "storageSoftLimit", source = "projectEntity.storageQuota.softLimit"),
            @Mapping(target = "storageEmailNotification", expression = "java(mapStorageEmailNotification(projectEntity.getStorageQuota()))"),
    })
    public abstract ProjectModel toModel(ProjectEntity projectEntity);

    /**
     * The project key is taken from the context argument, and the model name comes from
     * displayName.
     */
    @Mappings({
            @Mapping(target = "storageBytes", source = "attributes.storageQuota.storageQuotaBytes"),
            @Mapping(target = "storageSoftLimit", source = "attributes.storageQuota.softLimit"),
            @Mapping(target = "storageEmailNotification", expression = "java(mapStorageEmailNotification(attributes.getStorageQuota()))"),
            @Mapping(target = "projectKey", expression = "java(projectKey)"),
            @Mapping(target = "name", source = "displayName")
    })
    public abstract ProjectModel toModel(ProjectAttributes attributes, @Context String projectKey);

    /**
     * A quota with disableEmailNotification true gives false, false gives true, and a null quota
     * or a null flag gives null, so "not set" is kept apart from "disabled".
     */
    protected Boolean mapStorageEmailNotification(StorageQuotaEntity storageQuota) {
        if (storageQuota != null && storageQuota.getDisableEmailNotification() != null) {
            // Email notifications enabled is the opposite of disableEmailNotification, need to invert it to be consistent
            return !storageQuota.getDisableEmailNotification();
        }
        return null;
    }

    public abstract ProjectModel toModel(DbProject dbProject);

    /**
     * Maps the list element by element into ProjectModel objects.
     */
    public abstract List<ProjectModel> toModels(List<DbProject> dbProjects);

    /**
     * Each of the ten projectAdminCan* fields is read from the privileges context and not from the
     * row.
     */
    @Mappings({
            @Mapping(target = "projectAdminCanManageMembers", expression = "java(adminPrivileges.canManageMembers())"),
            @Mapping(target = "projectAdminCanManageResources", expression = "java(adminPrivileges.canManageResources())"),
            @Mapping(target = "projectAdminCanIndexResources", expression = "java(adminPrivileges.canIndexResources())"),
            @Mapping(target = "projectAdminCanManageRemoteRepository", expression = "java(adminPrivileges.manageRemoteRepository())"),
            @Mapping(target = "projectAdminCanCreateRemoteRepository", expression = "java(adminPrivileges.canCreateRemoteRepository())"),
            @Mapping(target = "projectAdminCanDeleteRemoteRepository", expression = "java(adminPrivileges.canDeleteRemoteRepository())"),
            @Mapping(target = "projectAdminCanCreateLocalRepository", expression = "java(adminPrivileges.canCreateLocalRepository())"),
            @Mapping(target = "projectAdminCanDeleteLocalRepository", expression = "java(adminPrivileges.canDeleteLocalRepository())"),
            @Mapping(target = "projectAdminCanCreateVirtualRepository", expression = "java(adminPrivileges.canCreateVirtualRepository())"),
            @Mapping(target = "projectAdminCanDeleteVirtualRepository", expression = "java(adminPrivileges.canDeleteVirtualRepository())")
    })
    public abstract ProjectModel toModel(DbProject dbProject, @Context AdminPrivileges adminPrivileges);

    /**
     * The create flag reaches the after-mapping hook, which decides whether a new id and creation
     * time are assigned.
     */
    public abstract DbProject toDbProject(ProjectModel model,  @Context boolean create );

    /**
     * Columns are read by name, so each listed column must exist in the query. getLong and
     * getBoolean turn SQL NULL into 0 or false, so only storage_email_notification goes through
     * getObject first and keeps NULL as null.
     */
    @Mappings({
            @Mapping(target = "id", expression = "java(resultSet.getLong(\"id\"))"),
            @Mapping(target = "projectKey", expression = "java(resultSet.getString(\"project_key\"))"),
            @Mapping(target = "name", expression = "java(resultSet.getString(\"name\"))"),
            @Mapping(target = "description", expression = "java(resultSet.getString(\"description\"))"),
            @Mapping(target = "created", expression = "java(resultSet.getLong(\"created\"))"),
            @Mapping(target = "modified", expression = "java(resultSet.getLong(\"modified\"))"),
            @Mapping(target = "storageBytes", expression = "java(resultSet.getLong(\"storage_bytes\"))"),
            @Mapping(target = "storageSoftLimit", expression = "java(resultSet.getBoolean(\"storage_soft_limit\"))"),
            @Mapping(target = "storageEmailNotification", expression = "java(resultSet.getObject(\"storage_email_notification\") != null ? resultSet.getBoolean(\"storage_email_notification\") : null)"),
            @Mapping(target = "predefined", expression = "java(resultSet.getBoolean(\"predefined\"))"),
    })
    public abstract DbProject toDbProject(ResultSet resultSet) throws SQLException;

    /**
     * Fills an existing builder from the model; because null model properties are ignored, values
     * already in the builder survive where the model has nulls.
     */
    public abstract DbProject update(
            @MappingTarget DbProject.DbProjectBuilder dbProjectBuilder,
            ProjectModel model,
            @Context boolean create);

    /**
     * Runs after the properties are copied, so the id, created and modified values set here
     * replace anything taken from the model. Reading the clock once makes created and modified
     * equal on creation; on update only modified is refreshed, and the existing id and creation
     * time are kept.
     */
    @AfterMapping
    protected void create(
            @MappingTarget DbProject.DbProjectBuilder dbProjectBuilder,
            @Context boolean create
    ) {
        var now = ClockUtils.epochMillis();
        if (create) {
            dbProjectBuilder.id(idGeneratorService.nextId("projects"));
            dbProjectBuilder.created(now);
        }

        dbProjectBuilder.modified(now);
    }

    /**
     * A storageEmailNotification of true is stored as disableEmailNotification false; null stays
     * null and does not become a default.
     */
    protected StorageQuotaEntity buildStorageQuotaEntity(ProjectModel model) {
        return StorageQuotaEntity.builder()
                .storageQuotaBytes(model.storageBytes())
                .softLimit(model.storageSoftLimit())
                // Email notification enabled is always opposite to disableEmailNotification; null is kept as null
                .disableEmailNotification(model.storageEmailNotification() != null ?
                        !model.storageEmailNotification() :
                        null)
                .build();
    }
}
