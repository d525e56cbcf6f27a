/*
 * Implements the environment conversions as a Spring component, copying fields through each target
 * type's builder. A null source gives null, and a null list gives null. A non-null list is
 * converted element by element into a new list of the same size and order. Reference fields are
 * copied only when non-null, while order, ordinal and the timestamps are copied without checks.
 * Converting a model to a database object ends in the parent's create, which assigns the id and
 * the created and modified times.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.db.entity.DbEnvironment;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.springframework.stereotype.Component;

/**
 * Registered as a component so that Spring injects the idGeneratorService field declared in the
 * parent.
 */
@Component
public class EnvironmentsMapperImpl extends EnvironmentsMapper {

    @Override
    public EnvironmentEntity toEntity(EnvironmentModel env) {
        if ( env == null ) {
            return null;
        }

        EnvironmentEntity.EnvironmentEntityBuilder environmentEntity = EnvironmentEntity.builder();

        // The model's environmentKey is stored as the entity's id.
        if ( env.getEnvironmentKey() != null ) {
            environmentEntity.id( env.getEnvironmentKey() );
        }
        if ( env.getName() != null ) {
            environmentEntity.name( env.getName() );
        }
        if ( env.getProjectKey() != null ) {
            environmentEntity.projectKey( env.getProjectKey() );
        }
        // Copied without a null check, unlike the reference fields around it.
        environmentEntity.order( env.getOrder() );
        if ( env.getCategory() != null ) {
            environmentEntity.category(env.getCategory());
        }
        if ( env.getCustomData() != null ) {
            environmentEntity.customData( env.getCustomData() );
        }
        // Timestamps pass through unchanged. This path stamps no new times, unlike toDbObject.
        environmentEntity.created(env.getCreated());
        environmentEntity.modified(env.getModified());

        return environmentEntity.build();
    }

    @Override
    public List<EnvironmentEntity> toEntities(List<EnvironmentModel> env) {
        if ( env == null ) {
            return null;
        }

        // The list is presized to the input. A null element maps to a null entry rather than being
        // dropped.
        List<EnvironmentEntity> list = new ArrayList<EnvironmentEntity>( env.size() );
        for ( EnvironmentModel environmentModel : env ) {
            list.add( toEntity( environmentModel ) );
        }

        return list;
    }

    @Override
    public EnvironmentModel toModel(EnvironmentEntity env) {
        if ( env == null ) {
            return null;
        }

        EnvironmentModel.EnvironmentModelBuilder environmentModel = EnvironmentModel.builder();

        if ( env.getId() != null ) {
            environmentModel.environmentKey( env.getId() );
        }
        if ( env.getName() != null ) {
            environmentModel.name( env.getName() );
        }
        environmentModel.created( env.getCreated() );
        environmentModel.modified( env.getModified() );
        environmentModel.order( env.getOrder() );
        if ( env.getProjectKey() != null ) {
            environmentModel.projectKey( env.getProjectKey() );
        }
        if ( env.getCategory() != null ) {
            environmentModel.category( env.getCategory() );
        }
        if ( env.getCustomData() != null ) {
            environmentModel.customData( env.getCustomData() );
        }

        return environmentModel.build();
    }

    @Override
    public List<EnvironmentModel> toModels(List<EnvironmentEntity> environments) {
        if ( environments == null ) {
            return null;
        }

        List<EnvironmentModel> list = new ArrayList<EnvironmentModel>( environments.size() );
        for ( EnvironmentEntity environmentEntity : environments ) {
            list.add( toModel( environmentEntity ) );
        }

        return list;
    }

    @Override
    public EnvironmentModel toModelFromDb(String projectKey, DbEnvironment dbEnvironment) {
        if ( dbEnvironment == null ) {
            return null;
        }

        EnvironmentModel.EnvironmentModelBuilder environmentModel = EnvironmentModel.builder();

        // The row's ordinal becomes the model's order.
        environmentModel.order( dbEnvironment.ordinal() );
        if ( dbEnvironment.environmentKey() != null ) {
            environmentModel.environmentKey( dbEnvironment.environmentKey() );
        }
        if ( dbEnvironment.name() != null ) {
            environmentModel.name( dbEnvironment.name() );
        }
        if ( dbEnvironment.description() != null ) {
            environmentModel.description( dbEnvironment.description() );
        }
        environmentModel.created( dbEnvironment.created() );
        environmentModel.modified( dbEnvironment.modified() );
        // projectKey is a context value, not a source property, so it is set even when null.
        environmentModel.projectKey( projectKey );
        // The stored category string is resolved through StageCategory.fromValue.
        environmentModel.category(StageCategory.fromValue(dbEnvironment.category()));

        return environmentModel.build();
    }

    @Override
    public List<EnvironmentModel> toModelsFromDb(String projectKey, List<DbEnvironment> dbEnvironments) {
        if ( dbEnvironments == null ) {
            return null;
        }

        // Every element gets the same projectKey, so all resulting models carry one project key.
        List<EnvironmentModel> list = new ArrayList<EnvironmentModel>( dbEnvironments.size() );
        for ( DbEnvironment dbEnvironment : dbEnvironments ) {
            list.add( toModelFromDb( projectKey, dbEnvironment ) );
        }

        return list;
    }

    @Override
    public DbEnvironment toDbObject(long projectId, EnvironmentModel model) {
        if ( model == null ) {
            return null;
        }

        DbEnvironment.DbEnvironmentBuilder dbEnvironment = DbEnvironment.builder();

        dbEnvironment.ordinal( model.getOrder() );
        if ( model.getEnvironmentKey() != null ) {
            dbEnvironment.environmentKey( model.getEnvironmentKey() );
        }
        if ( model.getName() != null ) {
            dbEnvironment.name( model.getName() );
        }
        if ( model.getDescription() != null ) {
            dbEnvironment.description( model.getDescription() );
        }
        // The model's timestamps are copied here, but create overwrites them a few steps below.
        dbEnvironment.created( model.getCreated() );
        dbEnvironment.modified( model.getModified() );
        // projectId is the caller's database id for the owning project.
        dbEnvironment.projectId( projectId );
        // getCategory() is read without a null check, so the model must carry a category. Its key
        // is the value stored.
        dbEnvironment.category(model.getCategory().getKey());

        // create sets a new id, stamps created and modified with the current time and builds the
        // final object. For example, if the time is 1000, both timestamps become 1000 whatever the
        // model held.
        DbEnvironment target = create( dbEnvironment, projectId, model );
        if ( target != null ) {
            return target;
        }

        return dbEnvironment.build();
    }

    @Override
    public DbEnvironment toDbObject(ResultSet resultSet) throws SQLException {
        // A null ResultSet gives null rather than an exception.
        if ( resultSet == null ) {
            return null;
        }

        DbEnvironment.DbEnvironmentBuilder dbEnvironment = DbEnvironment.builder();

        // getLong, getInt and getBoolean return 0 or false for SQL NULL, so on these columns a
        // NULL cannot be told apart from zero or false.
        dbEnvironment.id( resultSet.getLong( "id" ) );
        dbEnvironment.environmentKey( resultSet.getString( "environment_key" ) );
        dbEnvironment.name( resultSet.getString( "name" ) );
        dbEnvironment.ordinal( resultSet.getInt( "ordinal" ) );
        dbEnvironment.created( resultSet.getLong( "created" ) );
        dbEnvironment.modified( resultSet.getLong( "modified" ) );
        dbEnvironment.predefined( resultSet.getBoolean( "predefined" ) );
        dbEnvironment.projectId( resultSet.getLong( "project_id" ) );
        // getString returns null for a NULL column, unlike the primitive getters above.
        dbEnvironment.category( resultSet.getString( "category" ) );

        // No id or timestamps are generated on this path; the row's stored values are kept.
        return dbEnvironment.build();
    }
}
