/*
 * Keeps a map from string keys to Permission values that several threads can share.
 */
package org.jalrenor.access.server.service.projects.permissions;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jalrenor.access.server.model.Permission;

public class ProjectMemberPermissionCache {

    /**
     * A concurrent map, so threads can read and update entries without outside locking.
     */
    private final Map<String, Permission> permissions = Maps.newConcurrentMap();

}
