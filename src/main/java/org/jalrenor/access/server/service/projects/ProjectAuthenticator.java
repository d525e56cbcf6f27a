/*
 * Decides whether the logged-in principal may administer a project or manage its members and
 * resources, as the primary authenticator bean, registered only when both the multi-tenant and
 * distributed-cache conditions match. When project v2 is enabled, the admin checks use the
 * ProjectAdminCache bitmask; otherwise they fall back to the qualified delegate. Member and
 * resource checks always ask the cache for one RoleActions bit, and the remaining queries pass
 * straight to the delegate.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.cache.DistributedCacheCondition;
import org.jalrenor.access.server.service.multitenant.MultiTenantCondition;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
@Conditional({MultiTenantCondition.class, DistributedCacheCondition.class})
@Slf4j
public class ProjectAuthenticator implements ProjectAdminAuthenticator {
    // Fallback implementation, selected by the projectAdminAuthenticatorImpl qualifier so that
    // this primary bean is not injected into itself.
    private final ProjectAdminAuthenticator delegate;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    private final AuthenticationService authenticationService;
    private final ProjectAdminCache projectAdminCache;
    private final AuthorizationService authorizationService;

    public ProjectAuthenticator(
            AuthenticationService authenticationService,
            AuthorizationService authorizationService,
            @Qualifier("projectAdminAuthenticatorImpl") ProjectAdminAuthenticator projectAdminAuthenticator,
            ProjectV2EnabledEntitiesUtils enabledEntities,
            ProjectAdminCache projectAdminCache) {
        this.delegate = projectAdminAuthenticator;
        this.enabledEntities = enabledEntities;
        this.authenticationService = authenticationService;
        this.projectAdminCache = projectAdminCache;
        this.authorizationService = authorizationService;
    }

    @Override
    public void assertLoggedInProjectAdmin(String projectKey) {
        if (!enabledEntities.isProjectV2Enabled()) {
            delegate.assertLoggedInProjectAdmin(projectKey);
            return;
        }
        // Authentication is asserted before the cache lookup. The cache on its own would only
        // report "no admin" when nobody is logged in.
        authorizationService.assertAuthenticated();
        if (!projectAdminCache.isLoggedInProjectAdmin(projectKey)) {
            throw new ForbiddenException("Logged in principal is not a project admin");
        }
    }

    @Override
    public boolean isLoggedInProjectAdmin(String projectKey) {
        if (!enabledEntities.isProjectV2Enabled()) {
            return delegate.isLoggedInProjectAdmin(projectKey);
        }
        return projectAdminCache.isLoggedInProjectAdmin(projectKey);
    }

    @Override
    public boolean isLoggedInSecurityAdmin() {
        return delegate.isLoggedInSecurityAdmin();
    }

    // Unlike the admin checks, this ignores the project v2 flag. A platform admin passes because
    // the cache grants every action bit, while a principal with no admin role fails because
    // canManage returns false.
    @Override
    public void assertLoggedInCanManageMembers(String projectKey) {
        if (!projectAdminCache.canManage(projectKey, RoleActions.MANAGE_MEMBERS)) {
            throw new ForbiddenException("Logged in principal is not allowed to manage members for project " +
                    projectKey);
        }
    }

    @Override
    public Set<String> getLoggedInProjectsAdmin(Set<String> projectKeys) {
        return delegate.getLoggedInProjectsAdmin(projectKeys);
    }

    // The anonymous-role check runs before the caller's own permission check, and the
    // self-demotion check runs last. Example: if the caller "alice" is in members with roles
    // ["Viewer"], the call fails even when alice has MANAGE_MEMBERS. If alice is absent from the
    // map, it passes.
    public void assertLoggedInCanManageMembers(
            String projectKey, Map<String, ProjectMembership> members, boolean isGroup) {
        // Verify that the anonymous user does not have project admin role
        if (!isGroup && hasAnonymousProjectAdmin(members)) {
            throw new ForbiddenException("Cannot assign anonymous user with project admin role");
        }
        assertLoggedInCanManageMembers(projectKey);
        // Verify that the current user is not removing their own project admin role
        String loggedInProjectAdmin = authenticationService.getLoggedInPrincipal().getName();
        ProjectMembership currentMember = members.get(loggedInProjectAdmin);
        // Members are looked up by principal name, and this role match on "Project Admin" is exact
        // and case-sensitive.
        if (currentMember != null && !currentMember.getRoles().contains("Project Admin")) {
            throw new ForbiddenException(String.format(
                    "Project `%s` admin [`%s`] cannot remove his own project admin role",
                    projectKey, loggedInProjectAdmin));
        }
    }

    // True only when the map has an "anonymous" entry whose roles include "Project Admin" in any
    // letter case. A missing entry or null roles yields an empty list, so the result is false.
    private boolean hasAnonymousProjectAdmin(Map<String, ProjectMembership> members) {
        return Optional.ofNullable(members.get("anonymous"))
                .map(ProjectMembership::getRoles)
                .orElse(Collections.emptyList())
                .stream()
                .anyMatch("Project Admin"::equalsIgnoreCase);
    }

    @Override
    public void assertLoggedInCanManageResource(String projectKey) {
        if (!projectAdminCache.canManage(projectKey, RoleActions.MANAGE_RESOURCES)) {
            throw new ForbiddenException("Logged in principal is not allowed to manage members for project " +
                    projectKey);
        }
    }

    @Override
    public void assertAnyProjectAdminWithManageMembers() {
        delegate.assertAnyProjectAdminWithManageMembers();
    }

    @Override
    public void assertAnyProjectAdmin() {
        delegate.assertAnyProjectAdmin();
    }

    @Override
    public Collection<ProjectMembershipAdmin> getLoggedInProjectMembership(Set<String> projectKeys) {
        return delegate.getLoggedInProjectMembership(projectKeys);
    }

    @Override
    public Collection<ProjectMembershipAdmin> getLoggedInAllProjectMembership() {
        return delegate.getLoggedInAllProjectMembership();
    }

    // Platform admins also pass, because the cache gives them all action bits, so no separate
    // admin check is needed.
    @Override
    public void assertAdminOrProjectAdminWithManageResource(String projectKey) {
        assertLoggedInCanManageResource(projectKey);
    }

    // Non-throwing form of the resource check: it returns false both when no admin role is found
    // and when the role lacks MANAGE_RESOURCES.
    public boolean canAdminOrProjectAdminManageResources(String projectKey) {
        return projectAdminCache.canManage(projectKey, RoleActions.MANAGE_RESOURCES);
    }

    @Override
    public Set<String> getProjectsByScopeToken(Set<String> projectKeys) {
        return delegate.getProjectsByScopeToken(projectKeys);
    }
}
