package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Map;
import java.util.Set;

import org.jalrenor.access.common.Action;

/**
 * Diff for permission actions
 */
public record PermissionsActionsDiff(
        Map<String, Set<Action>> addedUserActionsNames,
        Map<String, Set<Action>> addedGroupActionsNames,
        Map<String, Set<Action>> deletedUserActionsNames,
        Map<String, Set<Action>> deletedGroupActionsNames

) {
}
