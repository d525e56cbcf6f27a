package org.jalrenor.access.server.service.projects;

/**
 * Whether an entity belongs to all projects (global, held by the "default" project) or to one
 * project.
 */
public enum ProjectScope {
    GLOBAL("global"),
    PROJECT("project");

    private final String key;

    ProjectScope(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static ProjectScope fromProjectKey(String projectKey) {
        return ProjectUtils.isDefault(projectKey) ? GLOBAL : PROJECT;
    }
}
