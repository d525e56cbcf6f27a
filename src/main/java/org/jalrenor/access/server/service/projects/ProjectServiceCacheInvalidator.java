/*
 * Invalidates the cached data held for one project member, which is either a user or a group.
 */
package org.jalrenor.access.server.service.projects;

public interface ProjectServiceCacheInvalidator {

    void invalidateMember(String project, String member, boolean isGroup);
}
