/*
 * Implements LifecyclesMapper as a Spring component. It copies project keys and stage names
 * through builders and hands category lists to the interface's default methods. Each top-level
 * conversion puts the categories on the builder before calling its after-mapping hook, because
 * both hooks read the categories back from that builder.
 */
package org.jalrenor.access.server.service.db.mappers;

import org.jalrenor.access.server.model.LifecycleEntity;
import org.jalrenor.access.server.model.LifecycleStageEntity;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleStageModel;
import org.springframework.stereotype.Component;

@Component
public class LifecyclesMapperImpl implements LifecyclesMapper {

    @Override
    public LifecycleModel toModel(LifecycleEntity entity) {
        if ( entity == null ) {
            return null;
        }

        LifecycleModel.LifecycleModelBuilder lifecycleModel = LifecycleModel.builder();

        if ( entity.getProjectKey() != null ) {
            lifecycleModel.projectKey( entity.getProjectKey() );
        }
        // Sorting and ordinal numbering happen inside mapCategoryEntitiesToModels, and a null list
        // stays null.
        lifecycleModel.categories( mapCategoryEntitiesToModels( entity.getCategories() ) );

        // Must come after the categories line, since it stamps the stages already on the builder.
        setAllTimestamps( lifecycleModel, entity );

        return lifecycleModel.build();
    }

    @Override
    public LifecycleEntity toEntity(LifecycleModel model) {
        if ( model == null ) {
            return null;
        }

        LifecycleEntity.LifecycleEntityBuilder lifecycleEntity = LifecycleEntity.builder();

        if ( model.getProjectKey() != null ) {
            lifecycleEntity.projectKey( model.getProjectKey() );
        }
        lifecycleEntity.categories( mapCategoryModelsToEntities( model.getCategories() ) );

        // Must come after the categories line, since the release stage name is read from them.
        setReleaseStageName( lifecycleEntity, model );

        return lifecycleEntity.build();
    }

    @Override
    public LifecycleStageModel toStageModel(LifecycleStageEntity entity) {
        if ( entity == null ) {
            return null;
        }

        LifecycleStageModel.LifecycleStageModelBuilder lifecycleStageModel = LifecycleStageModel.builder();

        // A stage with a null project key is given "default".
        if ( entity.getProjectKey() != null ) {
            lifecycleStageModel.projectKey( entity.getProjectKey() );
        }
        else {
            lifecycleStageModel.projectKey( "default" );
        }
        if ( entity.getStageName() != null ) {
            lifecycleStageModel.stageName( entity.getStageName() );
        }

        // Ordinal, created and modified stay unset here; the category and timestamp steps fill
        // them.
        return lifecycleStageModel.build();
    }

    @Override
    public LifecycleStageEntity toStageEntity(LifecycleStageModel model) {
        if ( model == null ) {
            return null;
        }

        // The entity has no ordinal, so stage order depends on the caller's list position.
        LifecycleStageEntity.LifecycleStageEntityBuilder lifecycleStageEntity = LifecycleStageEntity.builder();

        if ( model.getStageName() != null ) {
            lifecycleStageEntity.stageName( model.getStageName() );
        }
        if ( model.getProjectKey() != null ) {
            lifecycleStageEntity.projectKey( model.getProjectKey() );
        }

        return lifecycleStageEntity.build();
    }
}
