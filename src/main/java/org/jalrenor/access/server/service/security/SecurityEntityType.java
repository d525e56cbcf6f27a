package org.jalrenor.access.server.service.security;

/**
 * The kind of entity a {@link SecurityChange} is about. The names match the federation entity
 * types, which are converted by name.
 */
public enum SecurityEntityType {
    configuration,
    users,
    groups,
    permissions,
    tokens,
    environments,
    roles,
    projects,
    projectUsers,
    projectGroups,
    projectResources,
    lifecycles
}
