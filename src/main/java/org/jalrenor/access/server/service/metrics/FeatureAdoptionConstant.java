/*
 * Holds the string names used to build feature-adoption metrics: domains, features, actions, label
 * keys and label values. It also holds ready-made immutable label maps for project events.
 */
package org.jalrenor.access.server.service.metrics;

import java.util.Map;

public class FeatureAdoptionConstant {
    // Feature Adoption Metrics constant
    public static final String DOMAIN_ADOPTION = "adoption";
    public static final String DOMAIN_DURATION = "duration";
    public static final String FEATURE_EFFECTIVE_PERMISSIONS = "effective_permissions";
    public static final String FEATURE_PROJECTS = "projects";
    public static final String FEATURE_EMAIL_TOKEN_EXPIRY = "email_token_expiry";
    /**
     * Action values are not unique: both repository-share actions are "shared" and both
     * role-change actions are "changed". In the maps below, those pairs are told apart only by the
     * sub_feature and target labels.
     */
    public static final String ACTION_SCHEDULE_ENABLED = "enabled";
    public static final String ACTION_SCHEDULE_DISABLED = "disabled";
    public static final String ACTION_PROJECT_CREATED_API = "created";
    public static final String ACTION_PROJECT_REPOSITORY_ASSIGNMENT = "assigned";
    public static final String ACTION_PROJECT_REPOSITORY_SHARED = "shared";
    public static final String ACTION_PROJECT_REPOSITORY_SHARED_ALL = "shared";
    public static final String ACTION_PROJECT_USER_ROLE_CHANGE = "changed";
    public static final String ACTION_PROJECT_GROUP_ROLE_CHANGE = "changed";
    /**
     * The keys below are label names; the *_VALUE constants that follow are the values stored
     * under those keys.
     */
    public static final String LABEL_SUB_FEATURE_KEY = "sub_feature";
    public static final String LABEL_TARGET_KEY = "target";
    public static final String LABEL_ACTION_KEY = "action";
    public static final String LABEL_ADMIN_KEY = "admin";
    public static final String LABEL_API_KEY = "api";
    public static final String TRUE_VALUE = "true";
    public static final String ALL_VALUE = "all";
    public static final String REPOSITORY_VALUE = "repository";
    public static final String USER_ROLE_VALUE = "user_role";
    public static final String GROUP_USER_ROLE_VALUE = "group_user_role";

    // Convenience labels
    public static final Map<String, String> CREATE_PROJECT_LABELS = Map.of(LABEL_ACTION_KEY, ACTION_PROJECT_CREATED_API,  LABEL_ADMIN_KEY, TRUE_VALUE, LABEL_API_KEY, TRUE_VALUE);
    /**
     * Each map is built with Map.of, so it is immutable, and a repeated key would fail when the
     * class loads.
     */
    public static final Map<String, String> REPO_ASSIGNED_PROJECT_LABELS = Map.of(LABEL_SUB_FEATURE_KEY, REPOSITORY_VALUE, LABEL_ACTION_KEY, ACTION_PROJECT_REPOSITORY_ASSIGNMENT, LABEL_ADMIN_KEY, TRUE_VALUE, LABEL_API_KEY, TRUE_VALUE);
    public static final Map<String, String> REPO_SHARED_PROJECT_LABELS = Map.of(LABEL_SUB_FEATURE_KEY, REPOSITORY_VALUE, LABEL_ACTION_KEY, ACTION_PROJECT_REPOSITORY_SHARED, LABEL_ADMIN_KEY, TRUE_VALUE, LABEL_API_KEY, TRUE_VALUE);
    /**
     * Has the same pairs as the shared map plus target set to all. Both maps carry action
     * "shared", so target is the only label that separates them.
     */
    public static final Map<String, String> REPO_SHARED_ALL_PROJECT_LABELS = Map.of(LABEL_SUB_FEATURE_KEY, REPOSITORY_VALUE, LABEL_ACTION_KEY, ACTION_PROJECT_REPOSITORY_SHARED, LABEL_ADMIN_KEY, TRUE_VALUE, LABEL_API_KEY, TRUE_VALUE, LABEL_TARGET_KEY, ALL_VALUE);
    public static final Map<String, String> USER_ROLE_CHANGED_PROJECT_LABELS = Map.of(LABEL_SUB_FEATURE_KEY, USER_ROLE_VALUE, LABEL_ACTION_KEY, ACTION_PROJECT_USER_ROLE_CHANGE, LABEL_ADMIN_KEY, TRUE_VALUE, LABEL_API_KEY, TRUE_VALUE);
    /**
     * Differs from the user-role map only in its sub_feature value, group_user_role.
     */
    public static final Map<String, String> GROUP_USER_ROLE_CHANGED_PROJECT_LABELS = Map.of(LABEL_SUB_FEATURE_KEY, GROUP_USER_ROLE_VALUE, LABEL_ACTION_KEY, ACTION_PROJECT_GROUP_ROLE_CHANGE, LABEL_ADMIN_KEY, TRUE_VALUE, LABEL_API_KEY, TRUE_VALUE);

}
