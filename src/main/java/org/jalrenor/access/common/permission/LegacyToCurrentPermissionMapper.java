package org.jalrenor.access.common.permission;

import org.jalrenor.access.common.v2.Action;

/**
 * Maps legacy (v1) permission actions to the current (v2) ones.
 */
public interface LegacyToCurrentPermissionMapper {

    /**
     * Renamed actions are mapped explicitly; any other action maps to the v2 action of the same name.
     *
     * @throws IllegalArgumentException for a null action or one with no v2 counterpart
     */
    static Action actionsFromLegacy(org.jalrenor.access.common.Action legacyAction) {
        if (legacyAction == null) {
            throw new IllegalArgumentException("Cannot convert 'null' legacy permission action");
        }
        return switch (legacyAction) {
            case DEPLOY -> Action.WRITE;
            case TRIGGER, DISTRIBUTE -> Action.EXECUTE;
            case MANAGE_XRAY_MD -> Action.SCAN;
            default -> Action.valueOf(legacyAction.name());
        };
    }
}
