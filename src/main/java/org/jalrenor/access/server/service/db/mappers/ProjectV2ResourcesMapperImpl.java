/*
 * Carries out each conversion declared by ProjectV2ResourcesMapper by copying fields one at a time
 * into builders. Each method returns null for null input, except update, which returns the
 * untouched builder built. Reference-typed properties are copied only when non-null, so an absent
 * value leaves the builder's default in place. The sharing flags are always copied. The three
 * methods that take a create flag call the inherited create hook only after every field is copied,
 * so id and timestamp assignment sees the final values.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jalrenor.access.server.db.entity.DbProjectResource;
import org.jalrenor.access.server.db.entity.DbProjectResourceEnvironment;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, which is how the inherited idGeneratorService field gets
 * injected.
 */
@Component
public class ProjectV2ResourcesMapperImpl extends ProjectV2ResourcesMapper {

    @Override
    public DbProjectResource toDbProjectResources(ResultSet resultSet) throws SQLException {
        // A null ResultSet gives null. A non-null one must already be positioned on a row, because
        // every getter reads the current row.
        if ( resultSet == null ) {
            return null;
        }

        DbProjectResource.DbProjectResourceBuilder dbProjectResource = DbProjectResource.builder();

        dbProjectResource.id( resultSet.getLong( "id" ) );
        dbProjectResource.type( resultSet.getString( "type" ) );
        dbProjectResource.name( resultSet.getString( "name" ) );
        dbProjectResource.projectId( resultSet.getLong( "project_id" ) );
        dbProjectResource.autoShare( resultSet.getBoolean( "auto_share" ) );
        dbProjectResource.readOnlyShare( resultSet.getBoolean( "read_only_share" ) );
        // getLong returns 0 for a NULL column, so created and modified are never null on records
        // read here.
        dbProjectResource.created( resultSet.getLong( "created" ) );
        dbProjectResource.modified( resultSet.getLong( "modified" ) );

        return dbProjectResource.build();
    }

    @Override
    public ProjectResourceEntity toEntity(ProjectResourceModel model) {
        if ( model == null ) {
            return null;
        }

        ProjectResourceEntity.ProjectResourceEntityBuilder projectResourceEntity = ProjectResourceEntity.builder();

        if ( model.name() != null ) {
            projectResourceEntity.resourceName( model.name() );
        }
        // The flags have no null check and always overwrite the builder's defaults.
        projectResourceEntity.sharedReadOnly( model.readOnlyShare() );
        projectResourceEntity.sharedWithAllProjects( model.autoShare() );
        // The model's sets are copied into new ArrayLists, in the sets' iteration order, so the
        // entity's lists are separate from the model's sets.
        Set<String> set = model.environments();
        if ( set != null ) {
            projectResourceEntity.environments( new ArrayList<String>( set ) );
        }
        Set<String> set1 = model.sharedWithProjects();
        if ( set1 != null ) {
            projectResourceEntity.sharedWithProjects( new ArrayList<String>( set1 ) );
        }

        return projectResourceEntity.build();
    }

    @Override
    public DbProjectResource toDbProjectResource(ProjectResourceModel model, boolean create) {
        if ( model == null ) {
            return null;
        }

        DbProjectResource.DbProjectResourceBuilder dbProjectResource = DbProjectResource.builder();

        // Only type, name, created and modified are optional here. id and projectId are never set
        // by this method.
        if ( model.type() != null ) {
            dbProjectResource.type( model.type() );
        }
        if ( model.name() != null ) {
            dbProjectResource.name( model.name() );
        }
        dbProjectResource.autoShare( model.autoShare() );
        dbProjectResource.readOnlyShare( model.readOnlyShare() );
        // A model created value of 0 passes this check and is copied, but the create hook then
        // treats 0 as unset and may replace it.
        if ( model.created() != null ) {
            dbProjectResource.created( model.created() );
        }
        if ( model.modified() != null ) {
            dbProjectResource.modified( model.modified() );
        }

        // This runs after the copies so the hook sees the model's timestamps. If it ran earlier,
        // these copies would overwrite the id and times the hook had set.
        create( dbProjectResource, create );

        return dbProjectResource.build();
    }

    @Override
    public DbProjectResource toDbProjectResource(ProjectResourceEntity model, boolean create) {
        if ( model == null ) {
            return null;
        }

        DbProjectResource.DbProjectResourceBuilder dbProjectResource = DbProjectResource.builder();

        // The entity carries only the name and the two flags, so type, created and modified are
        // left to their defaults and the create hook.
        if ( model.getResourceName() != null ) {
            dbProjectResource.name( model.getResourceName() );
        }
        dbProjectResource.autoShare( model.isSharedWithAllProjects() );
        dbProjectResource.readOnlyShare( model.isSharedReadOnly() );

        create( dbProjectResource, create );

        return dbProjectResource.build();
    }

    @Override
    public ProjectResourceModel toModel(DbProjectResource resources) {
        if ( resources == null ) {
            return null;
        }

        ProjectResourceModel.ProjectResourceModelBuilder projectResourceModel = ProjectResourceModel.builder();

        // id and projectId are not passed to the model, and the model's environments and
        // sharedWithProjects stay unset.
        if ( resources.created() != null ) {
            projectResourceModel.created( resources.created() );
        }
        if ( resources.modified() != null ) {
            projectResourceModel.modified( resources.modified() );
        }
        if ( resources.type() != null ) {
            projectResourceModel.type( resources.type() );
        }
        if ( resources.name() != null ) {
            projectResourceModel.name( resources.name() );
        }
        projectResourceModel.autoShare( resources.autoShare() );
        projectResourceModel.readOnlyShare( resources.readOnlyShare() );

        return projectResourceModel.build();
    }

    @Override
    public ProjectResourceModel toModel(ProjectResourceEntity resourceEntity) {
        if ( resourceEntity == null ) {
            return null;
        }

        ProjectResourceModel.ProjectResourceModelBuilder projectResourceModel = ProjectResourceModel.builder();

        if ( resourceEntity.getResourceName() != null ) {
            projectResourceModel.name( resourceEntity.getResourceName() );
        }
        projectResourceModel.autoShare( resourceEntity.isSharedWithAllProjects() );
        projectResourceModel.readOnlyShare( resourceEntity.isSharedReadOnly() );
        // Copied into a LinkedHashSet, which keeps the entity's iteration order and gives the
        // model its own set.
        Set<String> set = resourceEntity.getEnvironments();
        if ( set != null ) {
            projectResourceModel.environments( new LinkedHashSet<String>( set ) );
        }
        Set<String> set1 = resourceEntity.getSharedWithProjects();
        if ( set1 != null ) {
            projectResourceModel.sharedWithProjects( new LinkedHashSet<String>( set1 ) );
        }

        return projectResourceModel.build();
    }

    @Override
    public DbProjectResourceEnvironment toDbProjectResourceEnvironment(ResultSet resultSet) throws SQLException {
        if ( resultSet == null ) {
            return null;
        }

        DbProjectResourceEnvironment.DbProjectResourceEnvironmentBuilder dbProjectResourceEnvironment = DbProjectResourceEnvironment.builder();

        // Both ids read as 0 when the column is NULL.
        dbProjectResourceEnvironment.resourceId( resultSet.getLong( "resource_id" ) );
        dbProjectResourceEnvironment.environmentId( resultSet.getLong( "environment_id" ) );

        return dbProjectResourceEnvironment.build();
    }

    @Override
    public DbProjectResource update(DbProjectResource.DbProjectResourceBuilder dbProjectBuilder, ProjectResourceModel model, boolean create) {
        // A null model returns the builder's current contents and skips the create hook, so no id
        // or timestamps are assigned even when create is true.
        if ( model == null ) {
            return dbProjectBuilder.build();
        }

        if ( model.type() != null ) {
            dbProjectBuilder.type( model.type() );
        }
        if ( model.name() != null ) {
            dbProjectBuilder.name( model.name() );
        }
        dbProjectBuilder.autoShare( model.autoShare() );
        dbProjectBuilder.readOnlyShare( model.readOnlyShare() );
        // A stored created value is replaced whenever the model carries one. A null model value
        // keeps what the row already had.
        if ( model.created() != null ) {
            dbProjectBuilder.created( model.created() );
        }
        if ( model.modified() != null ) {
            dbProjectBuilder.modified( model.modified() );
        }

        // With create false the row keeps its existing id. With create true a fresh id replaces it
        // and zero or null timestamps become now.
        create( dbProjectBuilder, create );

        return dbProjectBuilder.build();
    }
}
