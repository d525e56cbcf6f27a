package org.jalrenor.access.server.service.projects;

import java.util.Optional;

import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * Global project roles, read without an authorization check.
 */
public interface RolesService {

    RolesEntity getRolesAnonymous();

    Optional<RoleEntity> getRoleAnonymous(String roleName, boolean isEnriched);
}
