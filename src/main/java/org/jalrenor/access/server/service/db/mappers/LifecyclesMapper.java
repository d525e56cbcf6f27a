/*
 * Converts lifecycles between the service model and the stored entity. A lifecycle is a project
 * key plus categories, and each category holds an ordered list of stages. Whenever a category list
 * is non-null, both conversion directions sort it by category order. Stage order is a list
 * position in the entity but an explicit ordinal in the model. Entity-to-model numbers the stages
 * by their position, and model-to-entity sorts them by ordinal before dropping it. After-mapping
 * hooks add what a plain copy cannot: the model gets fresh timestamps, and the entity gets the
 * release stage name taken from the release category.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jalrenor.access.server.model.LifecycleCategoryEntity;
import org.jalrenor.access.server.model.LifecycleEntity;
import org.jalrenor.access.server.model.LifecycleStageEntity;
import org.jalrenor.access.server.service.lifecycles.LifecycleCategoryModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleStageModel;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.ClockUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * No shared config class is referenced, so only the options listed here apply.
 */
@Mapper(collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, // By default, checks on null
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface LifecyclesMapper {

    /**
     * Categories go through mapCategoryEntitiesToModels so that stages get ordinals. created and
     * modified are skipped here and filled by setAllTimestamps.
     */
    @Mapping(target = "categories", expression = "java(mapCategoryEntitiesToModels(entity.getCategories()))")
    @Mapping(target = "created", ignore = true)
    @Mapping(target = "modified", ignore = true)
    LifecycleModel toModel(LifecycleEntity entity);

    /**
     * releaseStageName is not copied; setReleaseStageName derives it afterwards.
     */
    @Mapping(target = "releaseStageName", ignore = true)
    @Mapping(target = "categories", expression = "java(mapCategoryModelsToEntities(model.getCategories()))")
    LifecycleEntity toEntity(LifecycleModel model);

    /**
     * A null stage projectKey becomes the literal "default". Ordinal and timestamps are left unset
     * because mapCategoryEntitiesToModels and setAllTimestamps supply them.
     */
    @Mapping(target = "projectKey", defaultValue = "default")
    @Mapping(target = "ordinal", ignore = true)
    @Mapping(target = "created", ignore = true)
    @Mapping(target = "modified", ignore = true)
    LifecycleStageModel toStageModel(LifecycleStageEntity entity);

    /**
     * Only the stage name and project key carry over, so the ordinal survives only as the stage's
     * position in the list.
     */
    LifecycleStageEntity toStageEntity(LifecycleStageModel model);

    /**
     * Returns null for a null list, which keeps null distinct from an empty list.
     */
    default List<LifecycleCategoryModel> mapCategoryEntitiesToModels(List<LifecycleCategoryEntity> categories) {
        if (categories == null) {
            return null;
        }

        // Categories are sorted by their order value in ascending order. Stream sorting of an
        // ordered stream is stable, so categories with equal order keep their input order.
        return categories.stream()
                .sorted(Comparator.comparingInt(categoryModel -> categoryModel.getCategory().getOrder()))
                .map(category -> {
                    // A category whose stages are null comes out with an empty list, not null.
                    List<LifecycleStageModel> newStages = new ArrayList<>();
                    // Safely check if stages exist before trying to iterate
                    List<LifecycleStageEntity> currentStages = category.getStages();
                    if (currentStages != null) {
                        // An index loop is used because the position i becomes the ordinal. For
                        // example, stages [A, B, C] get ordinals 0, 1 and 2.
                        for (int i = 0; i < currentStages.size(); i++) {
                            LifecycleStageEntity stageEntity = currentStages.get(i);
                            // Inject ordinal (i) into the resulting model
                            LifecycleStageModel stageModel = toStageModel(stageEntity).toBuilder()
                                    .ordinal(i)
                                    .build();
                            newStages.add(stageModel);
                        }
                    }
                    // Return a new immutable category model with the fresh stage list
                    return LifecycleCategoryModel.builder()
                            .category(category.getCategory())
                            .stages(newStages)
                            .build();
                })
                .toList();
    }

    /**
     * The inverse of mapCategoryEntitiesToModels, except that a category with null stages keeps
     * null stages here.
     */
    default List<LifecycleCategoryEntity> mapCategoryModelsToEntities(List<LifecycleCategoryModel> categories) {
        if (categories == null) {
            return null;
        }

        // Stages are sorted by ordinal before conversion, so list order in the entity reproduces
        // the model order. For example, ordinals 2, 0, 1 on stages A, B, C are stored as B, C, A,
        // and reading them back gives B=0, C=1, A=2.
        return categories.stream()
                .sorted(Comparator.comparingInt(categoryModel -> categoryModel.getCategory().getOrder()))
                .map(category -> LifecycleCategoryEntity.builder()
                        .category(category.getCategory())
                        .stages(category.getStages() != null ? category.getStages().stream()
                                .sorted(Comparator.comparingInt(LifecycleStageModel::getOrdinal))
                                .map(this::toStageEntity)
                                .toList() : null)
                        .build()
                )
                .toList();
    }

    /**
     * Runs after toEntity has put the categories on the builder. It builds a throwaway entity only
     * to read those categories back.
     */
    @AfterMapping
    default void setReleaseStageName(@MappingTarget LifecycleEntity.LifecycleEntityBuilder target, LifecycleModel source) {
        LifecycleEntity tempModel = target.build();
        if (tempModel.getCategories() == null) {
            return;
        }
        // The categories are already sorted, so the RELEASE category that comes first in category
        // order is the one used.
        LifecycleCategoryEntity releaseCategory = tempModel.getCategories().stream()
                .filter(category -> category.getCategory().equals(StageCategory.RELEASE))
                .findFirst()
                .orElse(null);

        // With no release category, or one without stages, releaseStageName stays unset. Otherwise
        // it is the name of the first stored stage, which is the one with the lowest ordinal.
        if (releaseCategory != null && releaseCategory.getStages() != null && !releaseCategory.getStages().isEmpty()) {
            // Set the value into the builder
            target.releaseStageName(releaseCategory.getStages().getFirst().getStageName());
        }
    }

    /**
     * Each conversion stamps the current time rather than any time from the entity, and one value
     * is shared by the lifecycle and all its stages. At 1000, for example, the model and every
     * stage get created and modified equal to 1000.
     */
    @AfterMapping
    default void setAllTimestamps(@MappingTarget LifecycleModel.LifecycleModelBuilder target, LifecycleEntity source) {
        long currentTimeMillis = ClockUtils.epochMillis();

        // 1. Set top-level timestamps
        target.created(currentTimeMillis);
        target.modified(currentTimeMillis);

        // 2. Access the current categories list from the builder's state
        // Note: We use the property that the builder was seeded with in toModel()
        LifecycleModel tempModel = target.build();

        // 3. Update nested stages if they exist
        if (tempModel.getCategories() != null) {
            // Every category that has stages is rebuilt with stamped copies; categories with null
            // stages pass through unchanged.
            List<LifecycleCategoryModel> updatedCategories = tempModel.getCategories().stream()
                    .map(category -> {
                        // If there are stages, we must update them immutably
                        if (category.getStages() != null) {
                            List<LifecycleStageModel> updatedStages = category.getStages().stream()
                                    .map(stage -> stage.toBuilder()
                                            .created(currentTimeMillis)
                                            .modified(currentTimeMillis)
                                            .build())
                                    .toList();

                            // Return a new category model with the updated stages list
                            return category.toBuilder()
                                    .stages(updatedStages)
                                    .build();
                        }
                        return category;
                    })
                    .toList();

            // 4. Update the builder with the new nested list
            target.categories(updatedCategories);
        }
    }
}
