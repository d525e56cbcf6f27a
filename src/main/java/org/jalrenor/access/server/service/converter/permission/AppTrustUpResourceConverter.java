/*
 * Shared base for the UP rule, template and waiver converters, which extend it and add only their
 * resource type key. It intercepts EXECUTE and hands every other action to the inherited by-type
 * mapping.
 */
package org.jalrenor.access.server.service.converter.permission;

import java.util.Optional;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.exception.PermissionConversionException;

/**
 * Converter for AppTrust UP Resources;
 * maps EXECUTE to the legacy DISTRIBUTE action.
 */
abstract class AppTrustUpResourceConverter extends LegacyPermissionConverterByType {

    @Override
    protected Optional<org.jalrenor.access.common.Action> toLegacyAction(Action action, String permissionTargetName) {
        // A null action is rejected here, before the equality check, so it never reaches the
        // superclass mapping.
        if (action == null) {
            throw new PermissionConversionException("Action cannot be null");
        }
        if (action.equals(Action.EXECUTE)) {
            return Optional.of(org.jalrenor.access.common.Action.DISTRIBUTE);
        }
        return super.toLegacyAction(action, permissionTargetName);
    }
}
