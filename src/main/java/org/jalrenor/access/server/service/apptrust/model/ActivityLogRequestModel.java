package org.jalrenor.access.server.service.apptrust.model;

import lombok.Builder;
import lombok.Data;

/**
 * The ActivityLogRequestModel is a public class that represents the structure of
 * an audit service request. It captures various details about the
 * user activity that needs to be logged, such as event type and timestamp.
 *
 */
@Builder
@Data
public class ActivityLogRequestModel {

    /**
     * User who created (initiated) the event.
     */
    String createdBy;

    /**
     * The Epoch Time in milliseconds at which this event occurred.
     */
    long timestamp;

    /**
     * The specific user action that occurred.
     * <p>
     * Examples:
     * - create
     * - delete
     * - promote
     */
    String eventType;

    /**
     * The type of event.
     * <p>
     * Examples:
     * - repository configuration
     * - white list
     * - lifecycle and stage management
     * - application security
     */
    String eventCategory;

    /**
     * A human-readable description of the event.
     * <p>
     * Example:
     * - "Stage 'DEV' was created"
     */
    String eventDescription;

    /**
     * The type of resource that was affected by the event.
     * <p>
     * Examples:
     * - repository
     * - stage
     * - whitelist_rule
     * - release_bundle
     */
    String subjectType;

    /**
     * The name of the resource that was affected by the event.
     * <p>
     * Examples:
     * - "demo-rc"
     * - "my-trusted-lib"
     * - "my-bundle-service"
     */
    String subjectName;

    /**
     * The category or domain of the affected resource.
     * <p>
     * Examples:
     * - repository management
     * - lifecycle and stage management
     * - release lifecycle management
     */
    String subjectCategory;

    /**
     * Key of the project where the event occurred.
     * Use "default" for global (non-project) events.
     * <p>
     * Examples:
     * - "default"
     * - "cascades"
     * - "projecta"
     */
    String projectKey;

    /**
     * Additional structured information about the event.
     * <p>
     * Example:
     * - An object containing details about the added, removed and modified
     * repositories that were added to a stage.
     */
    Object additionalData;

    /**
     * Possible values: success | failure.
     * <p>
     * This does not include the specifics of the event or what caused its failure.
     */
    String result;
}
