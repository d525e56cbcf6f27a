/*
 * Converts database permission-action rows into legacy permission actions tied to a user or group.
 * Rows that name neither a user nor a group are logged and dropped.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyAction;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyDbPermissionAction;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermissionAction;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermissionPrincipalType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyPermissionActionsMapper {
    private static final Logger log = LoggerFactory.getLogger(LegacyPermissionActionsMapper.class);
    /**
     * Lookup from action code to LegacyAction, built once when the class loads. Collectors.toMap
     * throws IllegalStateException if two actions share a code.
     */
    private static final Map<String, LegacyAction> actions = Arrays.stream(LegacyAction.values()).collect(Collectors.toMap(LegacyAction::getCode, Function.identity()));

    public Set<LegacyPermissionAction> actionsMap(Collection<LegacyDbPermissionAction> dbActions) {
        // Both null and empty input return an immutable empty set.
        if (CollectionUtils.isEmpty(dbActions)) {
            return Set.of();
        }

        // Rows rejected by dbActionToAction come back as null and are filtered out here, so the
        // result holds only actions that have a principal.
        return dbActions.stream()
                .map(this::dbActionToAction)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Nullable
    private LegacyPermissionAction dbActionToAction(LegacyDbPermissionAction dbAction) {
        LegacyAction legacyAction = actions.get(dbAction.getAction());
        // An unknown code is only logged; the action is still built with a null LegacyAction and
        // is not dropped.
        if (legacyAction == null) {
            log.warn("Mo conversion of dbAction \"{}\" to legacy action", dbAction.getAction());
        }
        LegacyPermissionAction.LegacyPermissionActionBuilder builder = LegacyPermissionAction.builder()
                .action(legacyAction);

        boolean targetEntityExist = false;
        // The user ID is checked first, so a row with both a user and a group becomes a USER
        // principal.
        if (dbAction.getUserId() != null) {
            builder.principalType(LegacyPermissionPrincipalType.USER);
            builder.principalId(dbAction.getUserId());
            targetEntityExist = true;
        } else if (dbAction.getGroupId() != null) {
            builder.principalType(LegacyPermissionPrincipalType.GROUP);
            builder.principalId(dbAction.getGroupId());
            targetEntityExist = true;
        }
        if (!targetEntityExist) {
            log.warn("Legacy Permission action with ID {} in permission with ID {} is not associated to any existing user nor group, action is ignored. (user ID: {}, group ID: {})",
                    dbAction.getActionId(), dbAction.getPermId(),
                    dbAction.getUserId(), dbAction.getGroupId());
            return null;
        }
        return builder.build();
    }
}
