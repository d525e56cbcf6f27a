/*
 * Supplies roles for federation through the project-scoped base class. It reads roles per project
 * from the roles storage, and it reports and sorts each role under its project key. A role with no
 * project key is treated as belonging to "default" both when sorting and when the base asks for
 * its key. This keeps ordering and grouping consistent for roles that are not tied to a project.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RoleFederationProvider extends ProjectScopedFederationProviderBase<RoleModel> {

    private final RolesStorageService rolesStorageService;

    @Autowired
    public RoleFederationProvider(RolesStorageService rolesStorageService,
                                  ProjectsStorageService projectsStorageService) {
        // Roles sort by project key and then by name, with a null project key sorting as
        // "default", so roles outside any project compare without a NullPointerException.
        super(RoleModel.class, projectsStorageService, Comparator
                .comparing(RoleFederationProvider::extractProjectKey)
                .thenComparing(RoleModel::getName));
        this.rolesStorageService = rolesStorageService;
    }

    /**
     * A static copy of the fallback is needed because the comparator is built in the super call,
     * before any instance method can be used.
     */
    private static String extractProjectKey(RoleModel entity) {
        String projectKey = entity.getProjectKey();
        return projectKey != null ? projectKey : "default";
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.roles;
    }

    @Override
    protected List<RoleModel> fetchEntitiesForProject(String projectKey) {
        return rolesStorageService.findAllByProjectKey(projectKey, false);
    }

    @Override
    protected String getProjectKey(RoleModel entity) {
        // Must match extractProjectKey, so a role's sort position and its reported project agree.
        String projectKey = entity.getProjectKey();
        return projectKey != null ? projectKey : "default";
    }
}
