/*
 * Converts project data between the service-level ProjectModel, the ProjectEntity and
 * ProjectAttributes views, the DbProject persistence record and JDBC result rows. Each conversion
 * fills a builder and returns the built object, and a null source yields null. Most conversions
 * copy only non-null source values, so absent fields stay at the builder's defaults. Storage quota
 * data is nested in a StorageQuotaEntity on the entity and attribute side, but is held as flat
 * storageBytes and storageSoftLimit fields on the model and DbProject side, and the private
 * helpers bridge the two. Both DbProject writers hand their builder to the inherited create method
 * just before building, and toModels reuses the single-record DbProject conversion.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.service.projects.AdminPrivileges;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.springframework.stereotype.Component;

@Component
public class ProjectV2MapperImpl extends ProjectV2Mapper {

    /**
     * Copies each non-null model field onto a new ProjectEntity builder, so a partial model yields
     * an entity with only the supplied fields set and the rest at the builder's defaults.
     */
    @Override
    public ProjectEntity toEntity(ProjectModel projectModel) {
        if (projectModel == null) {
            return null;
        }

        ProjectEntity.ProjectEntityBuilder projectEntity = ProjectEntity.builder();

        if (projectModel.name() != null) {
            projectEntity.name(projectModel.name());
        }
        if (projectModel.description() != null) {
            projectEntity.description(projectModel.description());
        }
        if (projectModel.projectAdminCanManageMembers() != null) {
            projectEntity.projectAdminCanManageMembers(projectModel.projectAdminCanManageMembers());
        }
        if (projectModel.projectAdminCanManageResources() != null) {
            projectEntity.projectAdminCanManageResources(projectModel.projectAdminCanManageResources());
        }
        if (projectModel.projectAdminCanIndexResources() != null) {
            projectEntity.projectAdminCanIndexResources(projectModel.projectAdminCanIndexResources());
        }
        if (projectModel.projectAdminCanManageRemoteRepository() != null) {
            projectEntity.projectAdminCanManageRemoteRepository(projectModel.projectAdminCanManageRemoteRepository());
        }
        if (projectModel.projectAdminCanCreateRemoteRepository() != null) {
            projectEntity.projectAdminCanCreateRemoteRepository(projectModel.projectAdminCanCreateRemoteRepository());
        }
        if (projectModel.projectAdminCanDeleteRemoteRepository() != null) {
            projectEntity.projectAdminCanDeleteRemoteRepository(projectModel.projectAdminCanDeleteRemoteRepository());
        }
        if (projectModel.projectAdminCanCreateLocalRepository() != null) {
            projectEntity.projectAdminCanCreateLocalRepository(projectModel.projectAdminCanCreateLocalRepository());
        }
        if (projectModel.projectAdminCanDeleteLocalRepository() != null) {
            projectEntity.projectAdminCanDeleteLocalRepository(projectModel.projectAdminCanDeleteLocalRepository());
        }
        if (projectModel.projectAdminCanCreateVirtualRepository() != null) {
            projectEntity.projectAdminCanCreateVirtualRepository(projectModel.projectAdminCanCreateVirtualRepository());
        }
        if (projectModel.projectAdminCanDeleteVirtualRepository() != null) {
            projectEntity.projectAdminCanDeleteVirtualRepository(projectModel.projectAdminCanDeleteVirtualRepository());
        }
        if (projectModel.projectKey() != null) {
            projectEntity.projectKey(projectModel.projectKey());
        }
        if (projectModel.created() != null) {
            projectEntity.created(projectModel.created());
        }
        if (projectModel.modified() != null) {
            projectEntity.modified(projectModel.modified());
        }

        // The quota object comes from the inherited buildStorageQuotaEntity applied to the whole
        // model, and whatever it returns is set without a null check, even when the model carries
        // no storage values.
        projectEntity.storageQuota(buildStorageQuotaEntity(projectModel));

        return projectEntity.build();
    }

    /**
     * Reads the nested storage quota through the null-safe helpers and flattens it: the entity's
     * quota bytes become the model's storageBytes and its soft-limit flag becomes
     * storageSoftLimit, and an entity without a quota leaves both unset.
     */
    @Override
    public ProjectModel toModel(ProjectEntity projectEntity) {
        if (projectEntity == null) {
            return null;
        }

        ProjectModel.ProjectModelBuilder projectModel = ProjectModel.builder();

        Long storageQuotaBytes = projectEntityStorageQuotaStorageQuotaBytes(projectEntity);
        if (storageQuotaBytes != null) {
            projectModel.storageBytes(storageQuotaBytes);
        }
        Boolean softLimit = projectEntityStorageQuotaSoftLimit(projectEntity);
        if (softLimit != null) {
            projectModel.storageSoftLimit(softLimit);
        }
        if (projectEntity.getProjectKey() != null) {
            projectModel.projectKey(projectEntity.getProjectKey());
        }
        if (projectEntity.getName() != null) {
            projectModel.name(projectEntity.getName());
        }
        if (projectEntity.getDescription() != null) {
            projectModel.description(projectEntity.getDescription());
        }
        if (projectEntity.getCreated() != null) {
            projectModel.created(projectEntity.getCreated());
        }
        if (projectEntity.getModified() != null) {
            projectModel.modified(projectEntity.getModified());
        }

        // Unlike the descriptive fields above, the ten admin permission flags are copied without
        // null checks, so the model receives whatever value the entity reports for each of them.
        projectModel.projectAdminCanManageRemoteRepository(projectEntity.isProjectAdminCanManageRemoteRepository());
        projectModel.projectAdminCanCreateLocalRepository(projectEntity.isProjectAdminCanCreateLocalRepository());
        projectModel.projectAdminCanDeleteLocalRepository(projectEntity.isProjectAdminCanDeleteLocalRepository());
        projectModel.projectAdminCanCreateVirtualRepository(projectEntity.isProjectAdminCanCreateVirtualRepository());
        projectModel.projectAdminCanDeleteVirtualRepository(projectEntity.isProjectAdminCanDeleteVirtualRepository());
        projectModel.projectAdminCanCreateRemoteRepository(projectEntity.isProjectAdminCanCreateRemoteRepository());
        projectModel.projectAdminCanDeleteRemoteRepository(projectEntity.isProjectAdminCanDeleteRemoteRepository());
        projectModel.projectAdminCanManageMembers(projectEntity.isProjectAdminCanManageMembers());
        projectModel.projectAdminCanManageResources(projectEntity.isProjectAdminCanManageResources());
        projectModel.projectAdminCanIndexResources(projectEntity.isProjectAdminCanIndexResources());

        // The email-notification setting comes from the inherited mapStorageEmailNotification
        // applied to the entity's quota object, which can be null at this point.
        projectModel.storageEmailNotification(mapStorageEmailNotification(projectEntity.getStorageQuota()));

        return projectModel.build();
    }

    /**
     * The attributes carry no key of their own, so the caller supplies it, and the attributes'
     * display name becomes the model's name. Each permission flag is copied only when present, so
     * a partial attributes object yields a model with the other flags unset.
     */
    @Override
    public ProjectModel toModel(ProjectAttributes attributes, String projectKey) {
        if (attributes == null) {
            return null;
        }

        ProjectModel.ProjectModelBuilder projectModel = ProjectModel.builder();

        Long storageQuotaBytes = attributesStorageQuotaStorageQuotaBytes(attributes);
        if (storageQuotaBytes != null) {
            projectModel.storageBytes(storageQuotaBytes);
        }
        Boolean softLimit = attributesStorageQuotaSoftLimit(attributes);
        if (softLimit != null) {
            projectModel.storageSoftLimit(softLimit);
        }
        if (attributes.getDisplayName() != null) {
            projectModel.name(attributes.getDisplayName());
        }
        if (attributes.getDescription() != null) {
            projectModel.description(attributes.getDescription());
        }
        if (attributes.getProjectAdminCanManageRemoteRepository() != null) {
            projectModel.projectAdminCanManageRemoteRepository(attributes.getProjectAdminCanManageRemoteRepository());
        }
        if (attributes.getProjectAdminCanCreateLocalRepository() != null) {
            projectModel.projectAdminCanCreateLocalRepository(attributes.getProjectAdminCanCreateLocalRepository());
        }
        if (attributes.getProjectAdminCanDeleteLocalRepository() != null) {
            projectModel.projectAdminCanDeleteLocalRepository(attributes.getProjectAdminCanDeleteLocalRepository());
        }
        if (attributes.getProjectAdminCanCreateVirtualRepository() != null) {
            projectModel.projectAdminCanCreateVirtualRepository(attributes.getProjectAdminCanCreateVirtualRepository());
        }
        if (attributes.getProjectAdminCanDeleteVirtualRepository() != null) {
            projectModel.projectAdminCanDeleteVirtualRepository(attributes.getProjectAdminCanDeleteVirtualRepository());
        }
        if (attributes.getProjectAdminCanCreateRemoteRepository() != null) {
            projectModel.projectAdminCanCreateRemoteRepository(attributes.getProjectAdminCanCreateRemoteRepository());
        }
        if (attributes.getProjectAdminCanDeleteRemoteRepository() != null) {
            projectModel.projectAdminCanDeleteRemoteRepository(attributes.getProjectAdminCanDeleteRemoteRepository());
        }
        if (attributes.getProjectAdminCanManageMembers() != null) {
            projectModel.projectAdminCanManageMembers(attributes.getProjectAdminCanManageMembers());
        }
        if (attributes.getProjectAdminCanManageResources() != null) {
            projectModel.projectAdminCanManageResources(attributes.getProjectAdminCanManageResources());
        }
        if (attributes.getProjectAdminCanIndexResources() != null) {
            projectModel.projectAdminCanIndexResources(attributes.getProjectAdminCanIndexResources());
        }

        projectModel.storageEmailNotification(mapStorageEmailNotification(attributes.getStorageQuota()));
        // The key is set without a check, so passing null produces a model with a null key rather
        // than an error.
        projectModel.projectKey(projectKey);

        return projectModel.build();
    }

    /**
     * Copies identity, timestamps and the three flat storage fields. No admin permission flags are
     * copied here, so they stay unset in the result, and the overload taking AdminPrivileges is
     * the one that fills them.
     */
    @Override
    public ProjectModel toModel(DbProject dbProject) {
        if (dbProject == null) {
            return null;
        }

        ProjectModel.ProjectModelBuilder projectModel = ProjectModel.builder();

        if (dbProject.projectKey() != null) {
            projectModel.projectKey(dbProject.projectKey());
        }
        if (dbProject.name() != null) {
            projectModel.name(dbProject.name());
        }
        if (dbProject.description() != null) {
            projectModel.description(dbProject.description());
        }
        if (dbProject.created() != null) {
            projectModel.created(dbProject.created());
        }
        if (dbProject.modified() != null) {
            projectModel.modified(dbProject.modified());
        }
        if (dbProject.storageBytes() != null) {
            projectModel.storageBytes(dbProject.storageBytes());
        }
        if (dbProject.storageSoftLimit() != null) {
            projectModel.storageSoftLimit(dbProject.storageSoftLimit());
        }
        if (dbProject.storageEmailNotification() != null) {
            projectModel.storageEmailNotification(dbProject.storageEmailNotification());
        }

        return projectModel.build();
    }

    /**
     * Converts each record through toModel(DbProject) into a list presized to the input, keeping
     * order and size. A null element becomes a null entry, because that conversion returns null
     * for null input, and a null list returns null rather than an empty list.
     */
    @Override
    public List<ProjectModel> toModels(List<DbProject> dbProjects) {
        if (dbProjects == null) {
            return null;
        }

        List<ProjectModel> list = new ArrayList<>(dbProjects.size());
        for (DbProject dbProject : dbProjects) {
            list.add(toModel(dbProject));
        }

        return list;
    }

    /**
     * Copies the same project fields as toModel(DbProject), but takes the ten admin permission
     * flags from the supplied privileges object instead of the project record. Only the project is
     * null-checked, and the privileges argument is dereferenced directly, so it must be non-null.
     */
    @Override
    public ProjectModel toModel(DbProject dbProject, AdminPrivileges adminsPrivileges) {
        if (dbProject == null) {
            return null;
        }

        ProjectModel.ProjectModelBuilder projectModel = ProjectModel.builder();

        if (dbProject.projectKey() != null) {
            projectModel.projectKey(dbProject.projectKey());
        }
        if (dbProject.name() != null) {
            projectModel.name(dbProject.name());
        }
        if (dbProject.description() != null) {
            projectModel.description(dbProject.description());
        }
        if (dbProject.created() != null) {
            projectModel.created(dbProject.created());
        }
        if (dbProject.modified() != null) {
            projectModel.modified(dbProject.modified());
        }
        if (dbProject.storageBytes() != null) {
            projectModel.storageBytes(dbProject.storageBytes());
        }

        if (dbProject.storageSoftLimit() != null) {
            projectModel.storageSoftLimit(dbProject.storageSoftLimit());
        }
        if (dbProject.storageEmailNotification() != null) {
            projectModel.storageEmailNotification(dbProject.storageEmailNotification());
        }
        projectModel.projectAdminCanManageMembers(adminsPrivileges.canManageMembers());
        projectModel.projectAdminCanManageResources(adminsPrivileges.canManageResources());
        projectModel.projectAdminCanIndexResources(adminsPrivileges.canIndexResources());
        projectModel.projectAdminCanManageRemoteRepository(adminsPrivileges.manageRemoteRepository());
        projectModel.projectAdminCanCreateRemoteRepository(adminsPrivileges.canCreateRemoteRepository());
        projectModel.projectAdminCanDeleteRemoteRepository(adminsPrivileges.canDeleteRemoteRepository());
        projectModel.projectAdminCanCreateLocalRepository(adminsPrivileges.canCreateLocalRepository());
        projectModel.projectAdminCanDeleteLocalRepository(adminsPrivileges.canDeleteLocalRepository());
        projectModel.projectAdminCanCreateVirtualRepository(adminsPrivileges.canCreateVirtualRepository());
        projectModel.projectAdminCanDeleteVirtualRepository(adminsPrivileges.canDeleteVirtualRepository());
        return projectModel.build();
    }

    /**
     * Builds a persistence record from a possibly partial model by copying only non-null fields.
     * For example, a model carrying just a key and a name yields a record with only those two set.
     * The id, the predefined flag and the admin permission flags are not copied.
     */
    @Override
    public DbProject toDbProject(ProjectModel partialProjectModel, boolean computeUpdateField) {
        if (partialProjectModel == null) {
            return null;
        }

        DbProject.DbProjectBuilder dbProject = DbProject.builder();

        if (partialProjectModel.projectKey() != null) {
            dbProject.projectKey(partialProjectModel.projectKey());
        }
        if (partialProjectModel.name() != null) {
            dbProject.name(partialProjectModel.name());
        }
        if (partialProjectModel.description() != null) {
            dbProject.description(partialProjectModel.description());
        }
        if (partialProjectModel.created() != null) {
            dbProject.created(partialProjectModel.created());
        }
        if (partialProjectModel.modified() != null) {
            dbProject.modified(partialProjectModel.modified());
        }
        if (partialProjectModel.storageBytes() != null) {
            dbProject.storageBytes(partialProjectModel.storageBytes());
        }
        if (partialProjectModel.storageSoftLimit() != null) {
            dbProject.storageSoftLimit(partialProjectModel.storageSoftLimit());
        }
        if (partialProjectModel.storageEmailNotification() != null) {
            dbProject.storageEmailNotification(partialProjectModel.storageEmailNotification());
        }

        // create receives the builder after the model values are copied and before build, so
        // anything it sets on the builder lands in the returned record and, for the same field,
        // wins over the copied value. computeUpdateField is passed through unchanged.
        create(dbProject, computeUpdateField);

        return dbProject.build();
    }

    /**
     * Reads the row under the result set's cursor by column name, so the caller must position the
     * cursor on a row first; JDBC throws SQLException otherwise.
     */
    @Override
    public DbProject toDbProject(ResultSet rs) throws SQLException {
        if (rs == null) {
            return null;
        }

        DbProject.DbProjectBuilder dbProject = DbProject.builder();

        // JDBC getLong and getBoolean return 0 and false for SQL NULL, so a null id, timestamp,
        // byte count, soft limit or predefined column arrives as 0 or false rather than null.
        dbProject.id(rs.getLong("id"));
        dbProject.projectKey(rs.getString("project_key"));
        dbProject.name(rs.getString("name"));
        dbProject.description(rs.getString("description"));
        dbProject.created(rs.getLong("created"));
        dbProject.modified(rs.getLong("modified"));
        dbProject.storageBytes(rs.getLong("storage_bytes"));
        dbProject.storageSoftLimit(rs.getBoolean("storage_soft_limit"));
        // This column alone is checked with getObject first, so SQL NULL stays null and the record
        // keeps three states for the email notification setting: true, false and unset.
        dbProject.storageEmailNotification(rs.getObject("storage_email_notification") != null ? rs.getBoolean("storage_email_notification") : null);
        dbProject.predefined(rs.getBoolean("predefined"));

        return dbProject.build();
    }

    /**
     * Applies a partial model onto a builder the caller supplies: each non-null model field
     * overwrites the builder's value, and each null field leaves it alone. For example, a builder
     * holding name "a" and description "d", given a model with only name "b", yields a record
     * named "b" that is still described "d".
     */
    @Override
    public DbProject update(DbProject.DbProjectBuilder targetDbProject, ProjectModel partialProjectModel, boolean computeUpdateField) {
        // A null model returns the target built as is and skips create, so computeUpdateField has
        // no effect in that case.
        if (partialProjectModel == null) {
            return targetDbProject.build();
        }

        if (partialProjectModel.projectKey() != null) {
            targetDbProject.projectKey(partialProjectModel.projectKey());
        }
        if (partialProjectModel.name() != null) {
            targetDbProject.name(partialProjectModel.name());
        }
        if (partialProjectModel.description() != null) {
            targetDbProject.description(partialProjectModel.description());
        }
        if (partialProjectModel.created() != null) {
            targetDbProject.created(partialProjectModel.created());
        }
        if (partialProjectModel.modified() != null) {
            targetDbProject.modified(partialProjectModel.modified());
        }
        if (partialProjectModel.storageBytes() != null) {
            targetDbProject.storageBytes(partialProjectModel.storageBytes());
        }
        if (partialProjectModel.storageSoftLimit() != null) {
            targetDbProject.storageSoftLimit(partialProjectModel.storageSoftLimit());
        }
        if (partialProjectModel.storageEmailNotification() != null) {
            targetDbProject.storageEmailNotification(partialProjectModel.storageEmailNotification());
        }

        // As in toDbProject, create runs after the overwrites and before build, so its builder
        // changes apply last.
        create(targetDbProject, computeUpdateField);

        return targetDbProject.build();
    }

    /**
     * Reads the entity's quota bytes without failing on a missing quota; an entity with no quota
     * object gives null, which toModel treats as not set.
     */
    private Long projectEntityStorageQuotaStorageQuotaBytes(ProjectEntity projectEntity) {
        StorageQuotaEntity storageQuota = projectEntity.getStorageQuota();
        if (storageQuota == null) {
            return null;
        }
        return storageQuota.getStorageQuotaBytes();
    }

    private Boolean projectEntityStorageQuotaSoftLimit(ProjectEntity projectEntity) {
        StorageQuotaEntity storageQuota = projectEntity.getStorageQuota();
        if (storageQuota == null) {
            return null;
        }
        return storageQuota.getSoftLimit();
    }

    /**
     * Performs the same null-safe reads on ProjectAttributes, whose quota is also a
     * StorageQuotaEntity.
     */
    private Long attributesStorageQuotaStorageQuotaBytes(ProjectAttributes projectAttributes) {
        StorageQuotaEntity storageQuota = projectAttributes.getStorageQuota();
        if (storageQuota == null) {
            return null;
        }
        return storageQuota.getStorageQuotaBytes();
    }

    private Boolean attributesStorageQuotaSoftLimit(ProjectAttributes projectAttributes) {
        StorageQuotaEntity storageQuota = projectAttributes.getStorageQuota();
        if (storageQuota == null) {
            return null;
        }
        return storageQuota.getSoftLimit();
    }
}
