package org.jalrenor.access.server.service.apptrust;

/**
 * Constants for audit log event types and categories used by AppTrust.
 */
public class ActivityLogConstants {

    // Audit log result constants
    public static final String RESULT_SUCCESS = "success";
    /**
     * These result strings go into the audit record's result field as they are.
     */
    public static final String RESULT_FAILURE = "failure";
    
    // Audit event enums as category
    public static final String LIFECYCLE_STAGE_MANAGEMENT_CATEGORY = "lifecycle and stage management";
    
    // Lifecycle and stage management enums as eventType
    public static final String CREATE_STAGE_EVENT = "create stage";
    public static final String UPDATE_STAGE_EVENT = "update stage";
    public static final String DELETE_STAGE_EVENT = "delete stage";
    public static final String MODIFY_LIFECYCLE_EVENT = "modify lifecycle";
    
    /**
     * Subject types that go with the stage and lifecycle event types above.
     */
    public static final String STAGE_SUBJECT = "stage";
    
    public static final String LIFECYCLE_SUBJECT = "lifecycle";

    
    /**
     * Private constructor to prevent instantiation
     */
    private ActivityLogConstants() {
        // Utility class
    }
}
