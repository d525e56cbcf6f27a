package org.jalrenor.access.server.service.projects;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.springframework.stereotype.Service;

/**
 * Service for tracking project feature adoption metrics.
 */
@Slf4j
@Service
public class ProjectFeatureAdoption {

    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final ProjectV2EnabledEntitiesUtils enabledEntitiesUtils;

    /**
     * Values meant for the operation argument of the tracking methods.
     */
    public static final String CREATE = "create";
    public static final String DELETE = "delete";
    public static final String SHARE = "share";
    public static final String UNSHARE = "unshare";
    public static final String MOVE = "move";

    public ProjectFeatureAdoption(FeatureAdoptionMetricsService featureAdoptionMetricsService, ProjectV2EnabledEntitiesUtils enabledEntitiesUtils) {
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.enabledEntitiesUtils = enabledEntitiesUtils;
    }

    /**
     * Tracks a feature adoption increase metric for the specified entity type.
     *
     * @param entityType       The type of entity (e.g., ENVIRONMENT, PROJECT, etc.)
     * @param feature          The feature name
     * @param success          Whether the operation succeeded
     * @param projectKey       The project key to track
     * @param operation        The specific operation (e.g., "create", "delete", "move")
     */
    public void trackAdoptionIncrease(ProjectEntityType entityType, String feature, boolean success,
                                      String projectKey, String operation) {
        // Delegates with an empty label map, so only projectKey is attached.
        trackAdoptionIncrease(entityType, feature, success, projectKey, operation, Map.of());
    }

    /**
     * Tracks a feature adoption increase metric with additional labels for the specified entity type.
     *
     * @param entityType       The type of entity (e.g., ENVIRONMENT, PROJECT, etc.)
     * @param feature          The feature name
     * @param success          Whether the operation succeeded
     * @param projectKey       The project key to track
     * @param operation        The specific operation (e.g., "create", "delete", "move")
     * @param additionalLabels Additional labels for the metric
     */
    public void trackAdoptionIncrease(ProjectEntityType entityType, String feature, boolean success,
                                      String projectKey, String operation, Map<String, String> additionalLabels) {
        // Check if feature adoption tracking is enabled for this entity type
        if (!enabledEntitiesUtils.isEnabled(entityType, Set.of(projectKey))) {
            // Set.of throws NullPointerException for a null projectKey, so callers must supply
            // one.
            log.debug("Feature adoption tracking is disabled for entity type {}, skipping feature adoption tracking",
                    entityType);
            return;
        }
        // Build labels with project key and additional labels
        Map<String, String> labels = new HashMap<>();
        // projectKey goes in first, so an additionalLabels entry named "projectKey" overwrites it.
        labels.put("projectKey", projectKey);
        // additionalLabels must not be null; putAll would throw NullPointerException.
        labels.putAll(additionalLabels);
        // Failed operations are tracked too, with success set to false.
        featureAdoptionMetricsService.trackMetricIncreaseWithFeatureAdoption(feature, operation, success, labels);
    }

    /**
     * Tracks a feature adoption decrease metric for the specified entity type.
     *
     * @param entityType       The type of entity (e.g., ENVIRONMENT, PROJECT, etc.)
     * @param feature          The feature name
     * @param success          Whether the operation succeeded
     * @param projectKey       The project key to track
     * @param operation        The specific operation (e.g., "create", "delete", "move")
     */
    public void trackAdoptionDecrease(ProjectEntityType entityType, String feature, boolean success,
                                      String projectKey, String operation) {
        // Delegates with an empty label map, so only projectKey is attached.
        trackAdoptionDecrease(entityType, feature, success, projectKey, operation, Map.of());
    }

    /**
     * Tracks a feature adoption decrease metric with additional labels for the specified entity type.
     *
     * @param entityType       The type of entity (e.g., ENVIRONMENT, PROJECT, etc.)
     * @param feature          The feature name
     * @param success          Whether the operation succeeded
     * @param projectKey       The project key to track
     * @param operation        The specific operation (e.g., "create", "delete", "move")
     * @param additionalLabels Additional labels for the metric
     */
    public void trackAdoptionDecrease(ProjectEntityType entityType, String feature, boolean success,
                                      String projectKey, String operation, Map<String, String> additionalLabels) {
        // Same gate as the increase path; a null projectKey throws here as well.
        if (!enabledEntitiesUtils.isEnabled(entityType, Set.of(projectKey))) {
            log.debug("Feature adoption tracking is disabled for entity type {}, skipping feature adoption tracking",
                    entityType);
            return;
        }
        // Build labels with project key and additional labels
        Map<String, String> labels = new HashMap<>();
        // An additionalLabels entry named "projectKey" overwrites this value.
        labels.put("projectKey", projectKey);
        labels.putAll(additionalLabels);
        featureAdoptionMetricsService.trackMetricDecreaseWithFeatureAdoption(feature, operation, success, labels);
    }
}
