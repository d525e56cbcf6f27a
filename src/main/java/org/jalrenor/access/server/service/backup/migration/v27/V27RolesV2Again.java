package org.jalrenor.access.server.service.backup.migration.v27;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.bootstrap.CannedRoles;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.backup.migration.ProjectsMigrationUtils;
import org.jalrenor.access.server.service.db.mappers.RolesMapper;
import org.jalrenor.common.ClockUtils;
import org.mapstruct.factory.Mappers;

/**
 * Rewrites the roles list as the global roles (scoped to the default project) followed by the roles
 * of every other project.
 */
public class V27RolesV2Again implements JsonConfigConverter {
    private static final RolesMapper mapper = Mappers.getMapper(RolesMapper.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void convert(JsonConfig config) {
        List<RoleModel> globalRoles = getGlobalRoles(config);

        // Extract all project roles during JSON traversal
        List<RoleModel> projectRoles = ProjectsMigrationUtils.extractProjectEntities(config, this::extractProjectRoles).stream()
                .flatMap(Collection::stream)
                .toList();

        // Combine global and project roles
        List<RoleModel> combinedRoles = new ArrayList<>(globalRoles);
        // Order matters for the written list: global roles first, then project roles in traversal
        // order.
        combinedRoles.addAll(projectRoles);

        List<Map> convertedCombinedRoles = combinedRoles.stream()
                .map(role -> objectMapper.convertValue(role, Map.class))
                .toList();

        // Empty only when there are no global roles and no projects, in which case "roles" is left
        // untouched.
        if (combinedRoles.isEmpty()) {
            return;
        }

        // Replaces the whole "roles" list rather than appending to it.
        config.set("roles", convertedCombinedRoles);
    }

    public List<RoleModel> getGlobalRoles(JsonConfig config) {
        // Empty means the config holds no global roles to carry over.
        List<RoleModel> globalRoles = ProjectsMigrationUtils.extractGlobalRoles(config, mapper::toModel);
        // Fall back to the legacy canned roles when the config has no global roles
        if (globalRoles.isEmpty()) {
            // Without any project there is nothing to fall back for
            if (ProjectsMigrationUtils.extractProjectEntities(config, p -> true).isEmpty()) {
                // No projects and no global roles: nothing is written, so no canned roles appear
                // in an empty config.
                return List.of();
            }
            // One timestamp for all canned roles, so they share identical created and modified
            // values.
            long now = ClockUtils.epochMillis();
            globalRoles = CannedRoles.LEGACY_CANNED_ROLES.stream()
                        .map(mapper::toModel)
                        .map(role -> role.toBuilder().created(now).modified(now).build())
                        .toList();
        }
        // Scope all global roles to the default project
        globalRoles = globalRoles.stream()
                .map(roleModel -> roleModel.toBuilder()
                        .projectKey("default")
                        .build())
                .toList();
        return globalRoles;
    }

    public List<RoleModel> extractProjectRoles(ProjectEntity project) {
        // The default project's own roles are skipped; the default scope is filled from the global
        // roles instead.
        if (project.getProjectKey().equals("default")) {
            return List.of();
        }

        List<RoleModel> roleModels = new ArrayList<>();
        Map<String, RoleEntity> roles = project.getRoles();

        // This project doesn't have any project-specific roles
        if (roles == null) {
            // A project with no roles map contributes nothing.
            return roleModels;
        }

        // Project roles take the project's created and modified dates, overriding any from the
        // mapper.
        roles.values()
                .stream()
                .map(mapper::toModel)
                .map(roleModel -> roleModel.toBuilder()
                        .projectKey(project.getProjectKey())
                        .created(project.getCreated())
                        .modified(project.getModified())
                        .build())
                .forEach(roleModels::add);

        return roleModels;
    }
}
