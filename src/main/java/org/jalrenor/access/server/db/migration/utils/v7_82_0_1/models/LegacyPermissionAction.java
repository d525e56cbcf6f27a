/*
 * Immutable value pairing an action with the user or group principal it applies to; value-based
 * equality lets a set drop duplicate entries.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * A permission action
 */
@Builder
@Value
@EqualsAndHashCode
public class LegacyPermissionAction {

    /**
     * Action code
     */
    LegacyAction action;

    /**
     * Principal type
     */
    LegacyPermissionPrincipalType principalType;

    /**
     * Principal id
     */
    long principalId;

    @Override
    public String toString() {

        // A null action or principal type prints as n/a; a USER entry with id 42 and no action
        // prints action n/a, type USER, id 42.
        String code = "n/a";
        String pName = "n/a";
        if (action != null) {
            code = action.getCode();
        }
        if (principalType != null) {
            pName = principalType.name();
        }

        return String.format("action %s, type %s, id %d",
                code,
                pName,
                principalId);
    }
}
