/*
 * Declares checks of the logged-in principal's project rights. The assert methods return nothing,
 * while the is and get methods report results such as project keys or memberships.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collection;
import java.util.Set;

/**
 * Project administration checks for the logged-in principal.
 */
public interface ProjectAdminAuthenticator {

    void assertLoggedInProjectAdmin(String projectKey);

    boolean isLoggedInProjectAdmin(String projectKey);

    Set<String> getLoggedInProjectsAdmin(Set<String> projectKeys);

    Set<String> getProjectsByScopeToken(Set<String> projectKeys);

    void assertLoggedInCanManageMembers(String projectKey);

    void assertLoggedInCanManageResource(String projectKey);

    void assertAnyProjectAdminWithManageMembers();

    void assertAnyProjectAdmin();

    boolean isLoggedInSecurityAdmin();

    Collection<ProjectMembershipAdmin> getLoggedInProjectMembership(Set<String> projectKeys);

    /**
     * Takes no key set, unlike getLoggedInProjectMembership.
     */
    Collection<ProjectMembershipAdmin> getLoggedInAllProjectMembership();

    void assertAdminOrProjectAdminWithManageResource(String projectKey);
}
