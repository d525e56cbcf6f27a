package org.jalrenor.access.server.service.db.mappers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.service.IdGeneratorService;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;

/**
 * Maps DB permission action entities to Access models.
 * Also maps permission resources to DB permission actions.
 */
@Slf4j
public class PermissionActionMapper {
    private final IdGeneratorService idGenerator;

    public PermissionActionMapper(IdGeneratorService idGenerator) {
        this.idGenerator = idGenerator;
    }

    // From DB entities to model:
    // ----------------------------

    /**
     * @param permId           Id of the permission on which the actions belongs to, also used in exception messages.
     * @param resourceType     Resource of the permission on which the actions belongs to, also used in exception messages.
     * @param permissionActions DB permission actions the belongs to a {@link org.jalrenor.access.server.model.v2.permission.Resource}
     * @param involvedUsersMap The involved users in a request id to name map.
     * @param involvedGroupsMap The involved groups in a request id to name map.
     * @return permission's DB actions to set of Access permission action for the API model.
     */
    public Actions dbPermissionActionsToPermissionActions(final long permId, final String resourceType, final List<DbPermissionAction> permissionActions, final Map<Long, String> involvedUsersMap, final Map<Long, String> involvedGroupsMap) {
        // A null or empty list returns empty Actions without validation, so no users or groups
        // maps are set on the result.
        if (CollectionUtils.isEmpty(permissionActions)) {
            return Actions.builder().build();
        }
        // Every row must match permId and resourceType before any mapping starts, so one stray row
        // rejects the whole list with IllegalStateException.
        assertValidActions(permId, resourceType, permissionActions);
        // If actions are valid then map users and groups to actions
        final Map<String, Set<Action>> userActions = new HashMap<>();
        final Map<String, Set<Action>> groupActions = new HashMap<>();
        for (DbPermissionAction dbAction : permissionActions) {
            // A row counts as a user action whenever its user id is non-null. Only otherwise is
            // its group id read.
            boolean isUserAction = (dbAction.getUserId() != null);
            Set<Action> curActions = convertActionsToSet(dbAction.getActions());
            // A mask that matches no known Action still produces an entry with an empty set; it is
            // only logged, not dropped.
            if (curActions.isEmpty()) {
                log.debug("Found a permission action with invalid actions (no actions), permId {}, resourceType {}, actionId {}, actions {}",
                        dbAction.getPermId(), dbAction.getResourceType(), dbAction.getActionId(), dbAction.getActions());
            }
            if (isUserAction) {
                // The key is the name looked up by id, so an id missing from the map gives a null
                // key. When two rows resolve to the same name, the later row's set replaces the
                // earlier one.
                userActions.put(involvedUsersMap.get(dbAction.getUserId()), curActions);
                continue;
            }
            groupActions.put(involvedGroupsMap.get(dbAction.getGroupId()), curActions);
        }
        return Actions.builder()
                .groups(groupActions)
                .users(userActions)
                .build();
    }

    /**
     * A row with a null resource type throws NullPointerException here rather than
     * IllegalStateException, because equals is called on the row's value.
     */
    private static void assertValidActions(long permId, String resourceType, List<DbPermissionAction> permissionActions) {
        permissionActions.forEach(action -> {
            if (action.getPermId() != permId || !action.getResourceType().equals(resourceType)) {
                throw new IllegalStateException("Cannot map actions from permission id: "
                        + action.getPermId() + " and resource type: " + action.getResourceType()
                        + ", they is different from the requested permission id: "
                        + permId + " and resource type: + " + resourceType);
            }
        });
    }

    // Parse number to Actions by their bit values
    private Set<Action> convertActionsToSet(final long allActions) {
        // Each Action is included when its value shares any bit with the mask. Bits that match no
        // Action are ignored, and a mask of 0 gives an empty set.
        final Set<Action> actionsSet = new HashSet<>();
        for (Action actionVal : Action.values()) {
            if ((allActions & actionVal.getActionValue()) > 0) {
                actionsSet.add(actionVal);
            }
        }
        return actionsSet;
    }

    // From model to DB entities:
    // ----------------------------

    /**
     * @param permId            Permission unique ID.
     * @param permission        Permission V2 domain.
     * @param involvedUsersMap  The involved users name to id map.
     * @param involvedGroupsMap The involved groups name to id map.
     * @return set of DB permission actions that derived from {@link org.jalrenor.access.server.model.v2.permission.Resource} in the Permission atom.
     */
    public Set<DbPermissionAction> permissionToDbPermissionActions(final long permId, final Permission permission, final Map<String, Long> involvedUsersMap, final Map<String, Long> involvedGroupsMap) {
        // A null permission or null resources gives an immutable empty set, so callers must not
        // add to the result.
        if (permission == null || permission.getResources() == null) {
            return Set.of();
        }
        return resourcesToDbPermissionActions(permId, permission.getResources().values(), involvedUsersMap, involvedGroupsMap);
    }

    /**
     * @param permId            Permission unique ID.
     * @param resources         Permission V2 resources.
     * @param involvedUsersMap  The involved users name to id map.
     * @param involvedGroupsMap The involved groups name to id map.
     * @return set of DB permission actions derived from {@link org.jalrenor.access.server.model.v2.permission.Resource}s.
     */
    public Set<DbPermissionAction> resourcesToDbPermissionActions(final long permId, final Collection<Resource> resources, final Map<String, Long> involvedUsersMap, final Map<String, Long> involvedGroupsMap) {
        if (resources == null) {
            return Set.of();
        }
        // Rows from all resources go into one set, and each resource supplies its own type. Map
        // lookups are unboxed to long, so a name missing from a map throws NullPointerException.
        return resources.stream()
                .flatMap(resource -> resourceToDbPermissionActions(permId, resource.getResourceType(), resource, involvedUsersMap::get, involvedGroupsMap::get).stream())
                .collect(Collectors.toSet());
    }

    /**
     * @param permId            Permission unique ID.
     * @param resourceType      Resource type.
     * @param resource          Resource to map.
     * @param getUserId         Function to get user ID, use a map for it.
     * @param getGroupId        Function to get group ID, use a map for it.
     * @return set of DB permission actions that derived from the {@link Resource} in the Permission atom of V2.
     */
    private Set<DbPermissionAction> resourceToDbPermissionActions(final long permId, final String resourceType, final Resource resource, ToLongFunction<String> getUserId, ToLongFunction<String> getGroupId) {
        // A null resource or null actions yields no rows. The resource's targets are not checked
        // here.
        if (resource == null || resource.getActions() == null) {
            return Set.of();
        }
        // If there are users of the permission action then create a permission action and add to collection
        Set<DbPermissionAction> membersDbPermissionActions = new HashSet<>(membersActionToDbPermissionActions(permId, resourceType, resource.getActions().getUsers(), true, getUserId));
        // User rows and group rows share one mutable set, users first.
        membersDbPermissionActions.addAll(membersActionToDbPermissionActions(permId, resourceType, resource.getActions().getGroups(), false, getGroupId));
        return membersDbPermissionActions;
    }

    /**
     * @param permId         Id of the permission to which the action to create belongs.
     * @param resourceType   Resource type of the permission to which the action to create belongs.
     * @param membersActions Set of members to get DB actions for.
     * @param isUser         True if the members are users false if it groups.
     * @param nameToId       Function to get member id by its name.
     * @return set of DB actions derived from the members' actions in the Permission atom.
     */
    public Set<DbPermissionAction> membersActionToDbPermissionActions(final long permId, String resourceType, Map<String, Set<Action>> membersActions, boolean isUser, ToLongFunction<String> nameToId) {
        // A null members map gives no rows. Members with an empty action set are skipped below.
        if (membersActions == null) {
            return Set.of();
        }
        Set<DbPermissionAction> dbPermissionsActions = new HashSet<>();
        for (Map.Entry<String, Set<Action>> memberAction : membersActions.entrySet()) {
            // User names are lowercased with the default locale before the id lookup, so the user
            // map must be keyed by lower-case names. Group names are looked up as given.
            String member = isUser ? memberAction.getKey().toLowerCase() : memberAction.getKey();
            if (memberAction.getValue().isEmpty()) {
                continue;
            }
            dbPermissionsActions.add(generateDbPermissionAction(permId, resourceType, isUser, member, memberAction.getValue(), nameToId));
        }
        return dbPermissionsActions;
    }

    /**
     * Each built row sets exactly one of userId or groupId.
     */
    private DbPermissionAction generateDbPermissionAction(final long permId, String resourceType, boolean isUser, String memberName, Set<Action> memberActions, ToLongFunction<String> nameToId) {
        final DbPermissionAction.DbPermissionActionBuilder builder = DbPermissionAction.builder()
                .actionId(nextPermissionActionId())
                .permId(permId)
                .resourceType(resourceType)
                .actions(toDbActions(memberActions));
        // The action id is already drawn from the generator before this lookup, so a lookup that
        // throws still consumes an id.
        long id = nameToId.applyAsLong(memberName);
        if (isUser) {
            builder.userId(id);
        } else {
            builder.groupId(id);
        }
        return builder.build();
    }

    /**
     * Summing stays the inverse of convertActionsToSet only while every Action value is a distinct
     * bit; for example, values 1 and 4 give 5. An empty or null set gives 0, which reads back as
     * no actions.
     */
    private long toDbActions(Set<Action> actions) {
        if (CollectionUtils.isEmpty(actions)) {
            return 0;
        }
        return actions.stream()
                .mapToLong(Action::getActionValue)
                .sum();
    }

    private long nextPermissionActionId() {
        return idGenerator.nextId("permissions_actions");
    }

}
