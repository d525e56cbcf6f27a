/*
 * Applies incoming role federation changes to local storage and lists local roles for outbound
 * sync, treating a role with a null or "default" project key as global and any other role as
 * project-scoped. One key rule, project key plus ":" plus name for scoped roles and the bare name
 * for global ones, is used both by the key function set in the constructor and by findDbEntities,
 * so incoming roles and stored roles line up. Create, update and delete each pick the global or
 * the project storage call with isGlobalRole and then write an audit entry. getBatch pages through
 * roles project by project, with an optional cursor.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.access.server.audit.security.AuditLogHelperService;
import org.jalrenor.access.server.audit.security.providers.ProjectRoleEventLogProvider;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.db.RolesStorageService;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RoleFederationProvider extends FederationProviderBase<RoleModel> {

    private static final Logger log = LoggerFactory.getLogger(RoleFederationProvider.class);
    /**
     * Joins project key and role name in the key of a project-scoped role.
     */
    private static final String KEY_SEPARATOR = ":";
    private final RolesStorageService rolesStorageService;
    private final ProjectsStorageService projectsStorageService;

    @Autowired
    public RoleFederationProvider(AccessInternalConfigurationService configurationService,
                                  RolesStorageService rolesStorageService,
                                  ProjectsStorageService projectsStorageService,
                                  ProjectRoleEventLogProvider auditLogProvider,
                                  AuditLogHelperService auditLogHelperService) {
        // Passes RoleModel for both type arguments and RoleModel::getModified as the modified-time
        // getter.
        super(configurationService, RoleModel.class, RoleModel.class, null, RoleModel::getModified,
                false, Collections.emptySet(), auditLogProvider, auditLogHelperService);
        this.rolesStorageService = rolesStorageService;
        this.projectsStorageService = projectsStorageService;

        // Example: role "reader" in project "proj1" gets key "proj1:reader", while global role
        // "admin" gets key "admin" whether its project key is null or "default".
        setKey(role -> {
            if (isGlobalRole(role)) {
                return List.of(role.getName());
            }
            return List.of(role.getProjectKey() + KEY_SEPARATOR + role.getName());
        });
    }

    /**
     * A role is global when its project key is null or the literal "default"; every create,
     * update, delete and key decision in this class branches on this test.
     */
    private boolean isGlobalRole(RoleModel role) {
        String projectKey = role.getProjectKey();
        return projectKey == null || "default".equals(projectKey);
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.roles;
    }

    @Override
    protected void deleteEntity(RoleModel entity) {
        // Global roles are removed by name alone and scoped roles by name and project; the audit
        // entry passes the empty role as the new state and the deleted role as the old one.
        boolean isGlobal = isGlobalRole(entity);
        if (isGlobal) {
            rolesStorageService.deleteGlobal(entity.getName());
        } else {
            rolesStorageService.delete(entity.getName(), entity.getProjectKey());
        }
        logChange(SecurityEntityType.roles, SecurityChangeType.delete, auditLogHelperService.getEmptyRole(), entity);
    }

    @Override
    protected void createNotExisting(List<RoleModel> notExistEntities, Map<String, RoleModel> dbEntities) {
        notExistEntities.forEach(role -> {
            log.debug("createNotExisting - Creating role: name={}, projectKey={}, created={}, modified={}",
                role.getName(), role.getProjectKey(), role.getCreated(), role.getModified());
            // Null project keys are stored as "default", so a global role is always created under
            // that key.
            String projectKey = isGlobalRole(role) ? "default" : role.getProjectKey();
            RoleModel created = rolesStorageService.createFederated(role, projectKey);
            log.debug("createNotExisting - Created role: name={}, projectKey={}, created={}, modified={}",
                created.getName(), created.getProjectKey(), created.getCreated(), created.getModified());
            // The audit entry passes the incoming role as the new state and the empty role as the
            // old one, the reverse of the order used in deleteEntity.
            logChange(SecurityEntityType.roles, SecurityChangeType.add, role, auditLogHelperService.getEmptyRole());
        });
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<RoleModel>> existEntities) {
        existEntities.forEach(change -> {
            RoleModel role = change.getEntity();
            RoleModel dbRole = change.getDbEntity();
            long changeTimestamp = change.getChange().getChangeTimestamp();
            log.debug("updateExisting - BEFORE update: role name={}, incoming modified={}, db modified={}, changeTimestamp={}",
                role.getName(), role.getModified(), dbRole.getModified(), changeTimestamp);

            // Keep the change timestamp for effective update
            RoleModel roleWithTimestamp = role.toBuilder().modified(changeTimestamp).build();

            if (isGlobalRole(roleWithTimestamp)) {
                // Global roles may have a null projectKey, so set to "default" for the update
                RoleModel normalizedRole = roleWithTimestamp.getProjectKey() == null
                    ? roleWithTimestamp.toBuilder().projectKey("default").build()
                    : roleWithTimestamp;
                RoleModel updated = rolesStorageService.updateGlobal(normalizedRole);
                log.debug("updateExisting - AFTER updateGlobal: role name={}, updated modified={}",
                    updated.getName(), updated.getModified());
            } else {
                RoleModel updated = rolesStorageService.update(roleWithTimestamp, roleWithTimestamp.getProjectKey());
                log.debug("updateExisting - AFTER update: role name={}, projectKey={}, updated modified={}",
                    updated.getName(), updated.getProjectKey(), updated.getModified());
            }
            // Audits the role carrying the change timestamp against the role read from the
            // database before the update.
            logChange(SecurityEntityType.roles, SecurityChangeType.update, roleWithTimestamp, change.getDbEntity());
        });
    }

    @Override
    protected List<RoleModel> updateExistingWithMerge(List<DbEntityWithFederationChange<RoleModel>> existEntities) {
        // No merge entities for roles
        return Collections.emptyList();
    }

    @Override
    protected Collection<RoleModel> findAll() {
        // Global roles come first, then each project's roles in the order getAllProjectKeys
        // returns the projects.
        List<RoleModel> allRoles = new ArrayList<>();

        // Find global roles
        List<RoleModel> globalRoles = rolesStorageService.findAllGlobalRoles();
        log.debug("RoleFederation: Found {} global roles", globalRoles.size());
        allRoles.addAll(globalRoles);

        // Find roles for each project
        List<String> projectKeys = projectsStorageService.getAllProjectKeys();
        log.debug("RoleFederation: Searching for project-scoped roles in {} projects", projectKeys.size());
        for (String projectKey : projectKeys) {
            List<RoleModel> projectRoles = rolesStorageService.findAllByProjectKey(projectKey, false);
            log.debug("RoleFederation: Found {} roles in project '{}'", projectRoles.size(), projectKey);
            allRoles.addAll(projectRoles);
        }
        return allRoles;
    }

    /**
     * Find existing roles in db for the given role change list, looking them up per project.
     */
    @Override
    protected Map<String, RoleModel> findDbEntities(List<RoleModel> entities) {
        // Returns an empty map at once for an empty input, with no storage calls.
        Map<String, RoleModel> result = new HashMap<>();
        if (entities.isEmpty()) {
            return result;
        }

        // Group roles by project key to minimize database calls
        Map<String, List<RoleModel>> rolesByProject = entities.stream()
            .collect(Collectors.groupingBy(role -> {
                // A null project key is grouped with "default", matching the key used for global
                // roles at creation.
                String projectKey = role.getProjectKey();
                return projectKey == null ? "default" : projectKey;
            }));

        for (Map.Entry<String, List<RoleModel>> entry : rolesByProject.entrySet()) {
            String projectKey = entry.getKey();
            // Duplicate names within one project collapse here, so each name is matched once per
            // project.
            List<String> roleNames = entry.getValue().stream()
                .map(RoleModel::getName)
                .distinct()
                .toList();

            // Fetch only roles from this specific project
            List<RoleModel> allProjectRoles = rolesStorageService.findAllByProjectKey(projectKey, false);
            for (RoleModel role : allProjectRoles) {
                if (roleNames.contains(role.getName())) {
                    // Builds the same key as the function set in the constructor, so callers can
                    // look up incoming roles by their own key.
                    String key = isGlobalRole(role)
                        ? role.getName()
                        : role.getProjectKey() + KEY_SEPARATOR + role.getName();
                    result.put(key, role);
                }
            }
        }

        return result;
    }

    @Override
    protected Collection<RoleModel> getBatch(RoleModel cursor, Long limit, boolean descendingOrder) {
        // A null cursor starts from the first project; otherwise paging resumes after the cursor
        // role.
        if (cursor == null) {
            return getBatchWithoutCursor(limit);
        } else {
            return getBatchWithCursor(cursor, limit);
        }
    }

    /**
     * Walks projects in order and stops once the collected count reaches the limit; a null limit
     * returns every role of every listed project.
     */
    private List<RoleModel> getBatchWithoutCursor(Long limit) {
        List<RoleModel> allRoles = new ArrayList<>();
        List<String> projectKeys = projectsStorageService.getAllProjectKeys();

        // Iterate through projects and collect roles
        for (String projectKey : projectKeys) {
            List<RoleModel> projectRoles = rolesStorageService.findAllByProjectKey(projectKey, false);
            allRoles.addAll(projectRoles);

            if (limit != null && allRoles.size() >= limit) {
                // Example: limit 5, project A with 3 roles and B with 4 gives 7 after B, so the
                // first 5 are returned (all of A and two of B), as a subList view of the collected
                // list.
                return allRoles.subList(0, limit.intValue());
            }
        }
        return allRoles;
    }

    /**
     * Paging starts after the first role in the cursor's project with the cursor's name and goes on
     * into later projects. It assumes findAllByProjectKey returns roles in the same order on every call.
     * A cursor name not found gives an empty list.
     */
    private List<RoleModel> getBatchWithCursor(RoleModel cursor, Long limit) {
        List<RoleModel> allRoles = new ArrayList<>();
        String cursorProjectKey = cursor.getProjectKey();
        String cursorRoleName = cursor.getName();

        // Roles of the cursor's project are read again to find where the cursor sits.
        List<RoleModel> projectRoles = rolesStorageService.findAllByProjectKey(cursorProjectKey, false);
        int cursorIndex = findCursorIndex(projectRoles, cursorRoleName);

        if (cursorIndex < 0) {
            return allRoles;
        }

        // Collect roles after the cursor position
        for (int i = cursorIndex + 1; i < projectRoles.size(); i++) {
            allRoles.add(projectRoles.get(i));
            // Roles are added one at a time, so the batch never exceeds the limit; example: cursor
            // at index 1 of 5 roles and limit 2 returns the roles at indices 2 and 3.
            if (limit != null && allRoles.size() >= limit) {
                return allRoles;
            }
        }

        // When the cursor's project runs out before the limit, the partly filled list, all project
        // keys, the cursor's project and a per-project loader go to addFromLaterProjects to
        // continue the batch.
        return addFromLaterProjects(allRoles, projectsStorageService.getAllProjectKeys(), cursorProjectKey,
                projectKey -> rolesStorageService.findAllByProjectKey(projectKey, false), limit);
    }

    /**
     * Returns the index of the first role with the given name, so with duplicate names the
     * earliest one wins, and -1 when none match.
     */
    private int findCursorIndex(List<RoleModel> projectRoles, String cursorRoleName) {
        for (int i = 0; i < projectRoles.size(); i++) {
            if (projectRoles.get(i).getName().equals(cursorRoleName)) {
                return i;
            }
        }
        return -1;
    }
}
