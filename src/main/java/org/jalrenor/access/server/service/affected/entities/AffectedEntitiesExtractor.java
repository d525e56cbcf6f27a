package org.jalrenor.access.server.service.affected.entities;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * Tells which users and groups a batch of security changes touched.
 */
public final class AffectedEntitiesExtractor {

    private AffectedEntitiesExtractor() {
    }

    /**
     * Users and groups are named by their old and new state.
     *
     * @param invalidateAllUserGroupsOnUserUpdate an updated user also makes its groups (old and new) stale
     * @return the touched entities, or null when no user or group was touched
     */
    public static AffectedEntities extractAffectedEntities(SecurityChanges securityChanges,
                                                           boolean invalidateAllUserGroupsOnUserUpdate) {
        Set<String> userNames = new LinkedHashSet<>();
        Set<String> groupNames = new LinkedHashSet<>();
        for (SecurityChange change : securityChanges.getSecurityChangesList()) {
            switch (change.getEntityType()) {
                case users -> {
                    boolean withGroups = invalidateAllUserGroupsOnUserUpdate && change.getChangeType() == SecurityChangeType.update;
                    addUser(change.getOldData(), withGroups, userNames, groupNames);
                    addUser(change.getData(), withGroups, userNames, groupNames);
                }
                case groups -> {
                    addGroup(change.getOldData(), groupNames);
                    addGroup(change.getData(), groupNames);
                }
                default -> {
                    // other entities are not held by the user and group caches
                }
            }
        }
        if (userNames.isEmpty() && groupNames.isEmpty()) {
            return null;
        }
        return new AffectedEntities(AffectedEntitiesType.PARTIAL_INVALIDATION, List.copyOf(userNames), List.copyOf(groupNames));
    }

    private static void addUser(SecurityEntity entity, boolean withGroups, Set<String> userNames, Set<String> groupNames) {
        if (entity instanceof User user && user.getUsername() != null) {
            userNames.add(user.getUsername());
            if (withGroups && user.getGroups() != null) {
                user.getGroups().stream().map(UserGroup::getName).forEach(groupNames::add);
            }
        }
    }

    private static void addGroup(SecurityEntity entity, Set<String> groupNames) {
        if (entity instanceof Group group && group.getName() != null) {
            groupNames.add(group.getName());
        }
    }
}
