/*
 * Reads a project's lifecycle from storage and replaces it, turning the stored models into
 * entities through the mapper. An update first takes a snapshot of the current lifecycle and then
 * writes the new categories. After that it sends a backoffice metric and an activity-log entry
 * that lists the stage names added or removed. Activity logging compares the sets of stage names
 * in the old and new entities and swallows its own errors. Errors from the write are logged as a
 * failure and then rethrown.
 */
package org.jalrenor.access.server.service.lifecycles;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.LifecycleCategoryEntity;
import org.jalrenor.access.server.model.LifecycleEntity;
import org.jalrenor.access.server.model.LifecycleStageEntity;
import org.jalrenor.access.server.service.apptrust.ApptrustService;
import org.jalrenor.access.server.service.apptrust.model.ActivityLogRequestFactory;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.db.LifecycleStorage;
import org.jalrenor.access.server.service.db.mappers.LifecyclesMapper;
import org.jalrenor.access.server.service.lifecycle.LifecycleService;
import org.jalrenor.access.server.service.metrics.backoffice.AccessBackofficeMetricsService;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.metrics.backoffice.utils.MetricsUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class LifecycleServiceImpl implements LifecycleService {

    /**
     * Metric name and action label for lifecycle updates; update is the only action this class
     * reports.
     */
    private static final String BACKOFFICE_METRIC_NAME = "jfac_lifecycle_action";
    private static final String BACKOFFICE_METRIC_ACTION_UPDATE = "update";

    private final LifecyclesMapper lifecyclesMapper;

    private final LifecycleStorage lifecycleStorage;
    private final AccessBackofficeMetricsService accessBackofficeMetricsService;
    private final ApptrustService apptrustService;
    private final AuthorizationService authorizationService;

    public LifecycleServiceImpl(LifecyclesMapper lifecyclesMapper,
                                LifecycleStorage lifecycleStorage,
                                AccessBackofficeMetricsService accessBackofficeMetricsService,
                                ApptrustService apptrustService,
                                AuthorizationService authorizationService) {
        this.lifecyclesMapper = lifecyclesMapper;
        this.lifecycleStorage = lifecycleStorage;
        this.accessBackofficeMetricsService = accessBackofficeMetricsService;
        this.apptrustService = apptrustService;
        this.authorizationService = authorizationService;
    }

    /**
     * Loads the stored model for the key and converts it; updateLifecycle calls this first to
     * capture the state before the write.
     */
    @Override
    public LifecycleEntity getLifecycle(String projectKey) {
        LifecycleModel lifecycleModel = lifecycleStorage.getLifecycle(projectKey);
        return lifecyclesMapper.toEntity(lifecycleModel);
    }

    /**
     * Returns the entity built from the model that storage hands back, so callers and both logs
     * see the stored result, not the request input.
     */
    @Override
    public LifecycleEntity updateLifecycle(String projectKey, List<LifecycleCategoryEntity> categories) {
        // Get old lifecycle before updating for comparison
        LifecycleEntity oldLifecycle = getLifecycle(projectKey);

        try {
            LifecycleModel lifecycleModel = lifecycleStorage.updateLifecycle(projectKey,
                    lifecyclesMapper.mapCategoryEntitiesToModels(categories));
            LifecycleEntity lifecycleEntity = lifecyclesMapper.toEntity(lifecycleModel);

            logBackofficeMetric(lifecycleModel);
            logApptrustModifyLifecycle(oldLifecycle, lifecycleEntity, projectKey, "success");

            return lifecycleEntity;
        } catch (Exception e) {
            // Log the failed attempt with old lifecycle comparison
            logApptrustModifyLifecycle(oldLifecycle, oldLifecycle, projectKey, "failure");
            // The original exception is rethrown unchanged after the failure entry is attempted,
            // so callers see the storage or mapping error itself.
            throw e;
        }
    }

    /**
     * Labels start as a mutable copy because Map.of is immutable and a label per category is added
     * below; Map.of also throws if the project key is null.
     */
    private void logBackofficeMetric(LifecycleModel lifecycleModel) {
        Map<String, String> labels = new HashMap<>(Map.of(
                "project_key", lifecycleModel.getProjectKey(),
                "scope", ProjectScope.fromProjectKey(lifecycleModel.getProjectKey()).getKey(),
                "action", BACKOFFICE_METRIC_ACTION_UPDATE
        ));
        // Every category from getLifecycleCategories gets a "<key>_stages" label, even one with no
        // stored stages, which gets an empty string; stages dev and qa in a category give
        // anonymize(dev) + "," + anonymize(qa).
        StageCategory.getLifecycleCategories().forEach(stageCategory -> {
            List<String> stageNames = lifecycleModel.getCategories().stream()
                    .filter(category -> category.getCategory().equals(stageCategory))
                    .flatMap(category -> category.getStages().stream().map(stage -> MetricsUtils.anonymize(stage.getStageName())))
                    .toList();
            labels.put(stageCategory.getKey() + "_stages", String.join(",", stageNames));

        });
        // All the data travels in the labels; the numeric value sent is always zero.
        accessBackofficeMetricsService.logMetric(BACKOFFICE_METRIC_NAME, 0L, labels);
    }

    /**
     * Finds added and removed names as set differences: old {dev, qa} and new {qa, prod} give
     * added [prod] and removed [dev]. An entry, with both full name sets and the result string, is
     * sent only when a list is non-empty. Any exception, including one from the user lookup or the
     * activity service, is logged at debug level and dropped, so it never changes the update's
     * outcome.
     */
    private void logApptrustModifyLifecycle(LifecycleEntity oldLifecycle, LifecycleEntity newLifecycle, String projectKey, String result) {
        try {
            Map<String, Boolean> oldStageNamesMap = extractStageNames(oldLifecycle);
            Map<String, Boolean> newStageNamesMap = extractStageNames(newLifecycle);

            // Calculate added and removed stages
            List<String> addedStages = newStageNamesMap.keySet().stream()
                    .filter(stage -> !oldStageNamesMap.containsKey(stage))
                    .toList();
            List<String> removedStages = oldStageNamesMap.keySet().stream()
                    .filter(stage -> !newStageNamesMap.containsKey(stage))
                    .toList();

            // Only log if there are changes
            if (!addedStages.isEmpty() || !removedStages.isEmpty()) {
                apptrustService.addActivityLog(
                        ActivityLogRequestFactory.modifyLifecycleRequest(
                                getCurrentUser(),
                                projectKey,
                                addedStages,
                                removedStages,
                                oldStageNamesMap.keySet(),
                                newStageNamesMap.keySet(),
                                result));
            }
        } catch (Exception e) {
            // Log error but continue
            log.debug("Failed to log apptrust modify lifecycle activity", e);
        }
    }

    /**
     * Flattens stages across all categories into an insertion-ordered map used as a set; a
     * repeated name keeps its first position, so [dev, qa, dev] gives dev, qa.
     */
    private Map<String, Boolean> extractStageNames(LifecycleEntity lifecycle) {
        // Use LinkedHashMap to preserve order of unique stages
        return lifecycle.getCategories().stream()
                .flatMap(category -> category.getStages().stream())
                .map(LifecycleStageEntity::getStageName)
                .collect(Collectors.toMap(
                        stageName -> stageName,
                        stageName -> true,
                        (existing, replacement) -> existing, // Keep first value if duplicate
                        LinkedHashMap::new
                ));
    }

    /**
     * Falls back to "unknown" when no logged-in name is present, so each activity entry names some
     * user.
     */
    private String getCurrentUser() {
        return authorizationService.getLoggedInName().orElse("unknown");
    }
}
