/*
 * Builds audit records (ActivityLogRequestModel) for creating, deleting and updating a stage and
 * for changing a lifecycle's stage order. Each public method first picks its description from two
 * tests: whether result is exactly "success", and whether the project key counts as global. It
 * then fills the model's builder with a fixed event type, the category "lifecycle and stage
 * management", the subject fields and the current time in epoch milliseconds. The lifecycle method
 * also turns the stage collections into LifecycleUpdatedAdditionalData for the record's additional
 * data. The class keeps no state, so its static methods may be called in any order.
 */
package org.jalrenor.access.server.service.apptrust.model;

import java.time.Instant;
import java.util.Collection;

/**
 * Factory class for creating different types of activity log requests.
 * Each method handles a specific event type and its associated logic.
 */
public class ActivityLogRequestFactory {

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private ActivityLogRequestFactory() {

    }

    /**
     * Helper method to determine if this is a global operation
     */
    private static boolean isGlobalOperation(String projectKey) {
        // A null key and the literal "default" both count as global; "projecta", for example, is
        // not global, and its name appears in the description text. The key itself is stored
        // unchanged, so a global record may carry null rather than "default" as its project key.
        return projectKey == null || "default".equals(projectKey);
    }

    /**
     * Creates an activity log request for stage creation events.
     *
     * @return ActivityLogRequestModel configured for stage creation
     */
    public static ActivityLogRequestModel createStageRequest(String createdBy,
                                                             String stageName,
                                                             String stageCategory,
                                                             String projectKey,
                                                             String result) {

        String eventDescription;
        // Only the exact, case-sensitive "success" picks the success text; null, "failure" or
        // "SUCCESS" all produce the "Failed to" text. Calling equals on the literal keeps a null
        // result from throwing. The result value is stored in the record as given.
        if ("success".equals(result)) {
            eventDescription = isGlobalOperation(projectKey)
                ? String.format("Created global stage '%s'", stageName)
                : String.format("Created stage '%s' for project %s", stageName, projectKey);
        } else {
            eventDescription = isGlobalOperation(projectKey)
                ? String.format("Failed to create global stage '%s'", stageName)
                : String.format("Failed to create stage '%s' for project %s", stageName, projectKey);
        }

        // The timestamp is read from the clock when the record is built rather than taken from the
        // caller, so it marks the time of logging, and two records built in turn may differ by a
        // few milliseconds.
        return ActivityLogRequestModel.builder()
            .createdBy(createdBy)
            .timestamp(Instant.now().toEpochMilli())
            .eventType("create stage")
            .eventCategory("lifecycle and stage management")
            .eventDescription(eventDescription)
            .subjectType("stage")
            .subjectName(stageName)
            .subjectCategory(stageCategory)
            .projectKey(projectKey)
            .result(result)
            .build();
    }

    /**
     * Creates an activity log request for stage deletion events.
     *
     * @return ActivityLogRequestModel configured for stage deletion
     */
    public static ActivityLogRequestModel deleteStageRequest(String createdBy,
                                                             String stageName,
                                                             String stageCategory,
                                                             String projectKey,
                                                             String result) {

        String eventDescription;
        // This makes the same success and global choice as stage creation; the project text here
        // reads "from project" instead of "for project".
        if ("success".equals(result)) {
            eventDescription = isGlobalOperation(projectKey)
                ? String.format("Deleted global stage '%s'", stageName)
                : String.format("Deleted stage '%s' from project %s", stageName, projectKey);
        } else {
            eventDescription = isGlobalOperation(projectKey)
                ? String.format("Failed to delete global stage '%s'", stageName)
                : String.format("Failed to delete stage '%s' from project %s", stageName, projectKey);
        }

        return ActivityLogRequestModel.builder()
            .createdBy(createdBy)
            .timestamp(Instant.now().toEpochMilli())
            .eventType("delete stage")
            .eventCategory("lifecycle and stage management")
            .eventDescription(eventDescription)
            .subjectType("stage")
            .subjectName(stageName)
            .subjectCategory(stageCategory)
            .projectKey(projectKey)
            .result(result)
            .build();
    }

    /**
     * Creates an activity log request for stage update events.
     *
     * @return ActivityLogRequestModel configured for stage update
     */
    public static ActivityLogRequestModel updateStageRequest(String createdBy,
                                                             String stageName,
                                                             String stageCategory,
                                                             String projectKey,
                                                             Object additionalData,
                                                             String result) {

        String eventDescription;
        if ("success".equals(result)) {
            eventDescription = isGlobalOperation(projectKey)
                ? String.format("Updated global stage '%s'", stageName)
                : String.format("Updated stage '%s' from project %s", stageName, projectKey);
        } else {
            eventDescription = isGlobalOperation(projectKey)
                ? String.format("Failed to update global stage '%s'", stageName)
                : String.format("Failed to update stage '%s' from project %s", stageName, projectKey);
        }

        // Besides the stage fields, this record carries the caller's additionalData as given; a
        // null value is passed through to the builder unchanged.
        return ActivityLogRequestModel.builder()
            .createdBy(createdBy)
            .timestamp(Instant.now().toEpochMilli())
            .eventType("update stage")
            .eventCategory("lifecycle and stage management")
            .eventDescription(eventDescription)
            .subjectType("stage")
            .subjectName(stageName)
            .subjectCategory(stageCategory)
            .projectKey(projectKey)
            .additionalData(additionalData)
            .result(result)
            .build();
    }

    /**
     * Creates an activity log request for lifecycle modification events.
     *
     * @param createdBy user who initiated the event
     * @param projectKey project key
     * @param addedStages list of added stage names
     * @param removedStages list of removed stage names
     * @param beforeOrder stages order before the update
     * @param afterOrder stages order after the update
     * @return ActivityLogRequestModel configured for lifecycle modification
     */
    public static ActivityLogRequestModel modifyLifecycleRequest(String createdBy,
                                                                 String projectKey,
                                                                 Collection<String> addedStages,
                                                                 Collection<String> removedStages,
                                                                 Collection<String> beforeOrder,
                                                                 Collection<String> afterOrder,
                                                                 String result) {

        // The singular or plural noun follows only the removed count: removing 1 gives "removed 1
        // stage", and removing 0 or 3 gives "stages". size() is called on removedStages and
        // addedStages without a null check, so a null collection throws NullPointerException
        // before any record is built.
        String stagePlural = removedStages.size() == 1 ? "stage" : "stages";
        String eventDescription;
        if ("success".equals(result)) {
            eventDescription = isGlobalOperation(projectKey)
                ? String.format("Updated global lifecycle: added %d stages and removed %d %s",
                addedStages.size(), removedStages.size(), stagePlural)
                : String.format("Updated lifecycle for project %s: added %d stages and removed %d %s",
                projectKey, addedStages.size(), removedStages.size(), stagePlural);
        } else {
            // On failure, the same counts are reported as attempted changes, taken from the
            // collections exactly as passed.
            eventDescription = isGlobalOperation(projectKey)
                ? String.format("Failed to update global lifecycle (attempted to add %d stages and remove %d %s)",
                addedStages.size(), removedStages.size(), stagePlural)
                : String.format("Failed to update lifecycle for project %s (attempted to add %d stages and remove %d %s)",
                projectKey, addedStages.size(), removedStages.size(), stagePlural);
        }


        // The arguments are reordered here: create takes before and after first, then added and
        // removed, while this method receives added and removed before the two order lists.
        var additionalData = LifecycleUpdatedAdditionalData.create(beforeOrder, afterOrder, addedStages, removedStages);

        // subjectName is the project key, so a global call with a null key leaves the subject name
        // null; subjectCategory repeats the event category.
        return ActivityLogRequestModel.builder()
            .createdBy(createdBy)
            .timestamp(Instant.now().toEpochMilli())
            .eventType("modify lifecycle")
            .eventCategory("lifecycle and stage management")
            .eventDescription(eventDescription)
            .subjectType("lifecycle")
            .subjectName(projectKey)
            .subjectCategory("lifecycle and stage management")
            .projectKey(projectKey)
            .additionalData(additionalData)
            .result(result)
            .build();
    }
}
