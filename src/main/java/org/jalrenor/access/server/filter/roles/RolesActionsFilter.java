package org.jalrenor.access.server.filter.roles;

import java.util.Set;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.config.immutable.ConfigClientProjectApplicationAdminRolesRequiredVersions;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.projects.ProjectUtils;

/**
 * Hides project role results that the calling client is too old to understand, by the client
 * minimum versions in the configuration.
 */
public class RolesActionsFilter {

    private static final Set<ResourceType> APPLICATION_RESOURCE_TYPES = Set.of(ResourceType.APPLICATION, ResourceType.APPLICATION_VERSION);

    private final AccessClientVersionProvider accessClientVersionProvider;
    private final InternalConfigurationServicePool internalConfigurationServicePool;

    public RolesActionsFilter(AccessClientVersionProvider accessClientVersionProvider,
                              InternalConfigurationServicePool internalConfigurationServicePool) {
        this.accessClientVersionProvider = accessClientVersionProvider;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }

    /**
     * True for application and application version resources when the calling client is older than
     * the minimum version configured for application roles.
     */
    public boolean shouldFilterApplicationByResourceType(ResourceType resourceType) {
        if (!APPLICATION_RESOURCE_TYPES.contains(resourceType)) {
            return false;
        }
        ConfigClientProjectApplicationAdminRolesRequiredVersions minVersions = internalConfigurationServicePool
                .getInternalConfigurationService().getConfiguration().getClientMinVersions().getProjectApplicationAdminRoles();
        return ProjectUtils.isFilterNeeded(minVersions.getGo(), minVersions.getJava(), minVersions.getNodejs(),
                minVersions.getExcludeForAllVersions(), accessClientVersionProvider);
    }
}
