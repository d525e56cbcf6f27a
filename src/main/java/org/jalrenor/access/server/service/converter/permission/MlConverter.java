package org.jalrenor.access.server.service.converter.permission;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.v2.Action;

@Slf4j
public abstract class MlConverter extends LegacyPermissionConverterByType {

    /**
     * For ML - the EXECUTE action is mapped to the legacy DISTRIBUTE action, other actions are mapped as usual.
     */
    @Override
    protected Optional<org.jalrenor.access.common.Action> toLegacyAction(Action action, String name) {
        // EXECUTE maps to DISTRIBUTE here, where the base class would drop it. All other actions
        // follow the base mapping.
        if (action.equals(Action.EXECUTE)) {
            return Optional.of(org.jalrenor.access.common.Action.DISTRIBUTE);
        }
        return super.toLegacyAction(action, name);
    }

}
