/*
 * Ties the "application_version" converter type to the legacy APPLICATION_VERSION resource type
 * and changes action translation so that the v2 EXECUTE action becomes legacy DISTRIBUTE.
 */
package org.jalrenor.access.server.service.converter.permission;

import jakarta.annotation.Nonnull;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApplicationVersionConverter extends LegacyPermissionConverterByType {

    @Nonnull
    @Override
    protected String getConverterType() {
        return "application_version";
    }

    @Override
    protected ResourceType getLegacyResourceType() {
        return ResourceType.APPLICATION_VERSION;
    }

    @Override
    protected Optional<Action> toLegacyAction(org.jalrenor.access.common.v2.Action action, String name) {
        // A null action is rejected here, before the EXECUTE check, so the inherited translation
        // never receives null from this path.
        if (action == null) {
            throw new PermissionConversionException("Permission target action cannot be null");
        }
        if (action.equals(org.jalrenor.access.common.v2.Action.EXECUTE)) {
            return Optional.of(Action.DISTRIBUTE);
        }
        // Any action other than EXECUTE falls through to the inherited translation.
        return super.toLegacyAction(action, name);
    }
}
