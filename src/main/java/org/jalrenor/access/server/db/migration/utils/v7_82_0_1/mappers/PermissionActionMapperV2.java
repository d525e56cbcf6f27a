package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Action;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionActionV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Permission;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Resource;

/**
 * Mapper from permission V2 to DB permission V2 actions.
 *
 */
public class PermissionActionMapperV2 {

    /**
     * Maps from permission V2 to DB permission actions.
     * @param permission - The permission object.
     * @param permId - The permission id.
     * @return - The DB permission actions of a specified permission.
     */
    public Set<DbPermissionActionV2> permissionV2ToDbPermissionActions(Permission permission, long permId) {
        // A null permission or resource map gives an immutable empty set. Rows from all resources
        // are merged into one set, so equal rows collapse.
        if (permission == null || permission.getResources() == null) {
            return Set.of();
        }
        return permission
                .getResources()
                .entrySet()
                .stream()
                .flatMap(resourceEntry -> resourceV2ToDbPermissionActions(permId, resourceEntry.getKey(), resourceEntry.getValue()).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Maps from resource V2 to their related DB permission actions.
     * @param permId The permission id.
     * @param resourceType The resource type.
     * @param resource The resource object.
     * @return The DB permission actions of a specified resource.
     */
    private Set<DbPermissionActionV2> resourceV2ToDbPermissionActions(long permId, String resourceType, Resource resource) {
        // A null resource or null actions give no rows. User rows are built first, and group rows
        // are added to the same set.
        if (resource == null || resource.getActions() == null) {
            return Set.of();
        }
        Set<DbPermissionActionV2> membersDbPermissionActions = membersActionToDbPermissionActions(permId, resourceType, resource.getActions().getUsers(), true);
        membersDbPermissionActions.addAll(membersActionToDbPermissionActions(permId, resourceType, resource.getActions().getGroups(), false));
        return membersDbPermissionActions;
    }

    /**
     * Maps from members V2 to their related set of DB permission actions.
     * @param permId The permission id.
     * @param resourceType The resource type.
     * @param membersActions The members actions per user or group IDs.
     * @param isUser Denotes whether the provided membersActions are for a user or group IDs.
     * @return The DB permission actions of specified members.
     */
    private Set<DbPermissionActionV2> membersActionToDbPermissionActions(long permId, String resourceType, Map<Long, Set<Action>> membersActions, boolean isUser) {
        // Each user or group ID gets a single row that holds all of its actions combined.
        return membersActions
                .entrySet()
                .stream()
                .map(memberActionsEntry -> getDbPermissionActionV2(permId, resourceType, isUser, memberActionsEntry.getKey(), memberActionsEntry.getValue()))
                .collect(Collectors.toSet());
    }

    /**
     * Gets the DB permission V2 action object by permission id, resource type, member IDs, and member actions.
     * @param permId The permission id.
     * @param resourceType The resource type.
     * @param isUser Denotes whether the provided memberId is for a user or a group.
     * @param memberId The user or group id.
     * @param memberActions The member actions.
     * @return The related DB permission V2 action.
     */
    private DbPermissionActionV2 getDbPermissionActionV2(long permId, String resourceType, boolean isUser, Long memberId, Set<Action> memberActions) {
        DbPermissionActionV2.DbPermissionActionV2Builder builder = DbPermissionActionV2.builder().permId(permId).resourceType(resourceType).actions(toDbActions(memberActions));
        // Exactly one of userId and groupId is set on each row, chosen by isUser.
        if(isUser) {
            builder.userId(memberId);
        } else {
            builder.groupId(memberId);
        }
        return builder.build();
    }

    /**
     * Gets database action bit wise.
     *
     * @param actions - Actions to convert.
     * @return - Database action at bit wise.
     */
    private long toDbActions(Set<Action> actions) {
        // Null or empty actions are stored as 0.
        if (CollectionUtils.isEmpty(actions)) {
            return 0;
        }
        // The sum equals a bitwise OR only while each action value is a distinct single bit, e.g.
        // values 1 and 4 give 5. The set keeps one Action from being counted twice.
        return actions.stream().mapToLong(Action::getActionValue).sum();
    }
}
