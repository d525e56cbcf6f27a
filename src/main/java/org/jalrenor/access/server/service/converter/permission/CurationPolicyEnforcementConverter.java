/*
 * Converts curation policy enforcement permissions under the converter type
 * "curation_policy_enforcement", taken from the enum name. Action translation maps the v2 EXECUTE
 * action to legacy DISTRIBUTE and hands every other action to the inherited translation.
 */
package org.jalrenor.access.server.service.converter.permission;

import java.util.Locale;
import java.util.Optional;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.springframework.stereotype.Component;

@Component
public class CurationPolicyEnforcementConverter extends LegacyPermissionConverterByType {

    @Override
    protected String getConverterType() {
        // Locale.ROOT keeps the lower-casing the same under every default locale.
        return ResourceType.CURATION_POLICY_ENFORCEMENT.name().toLowerCase(Locale.ROOT);
    }

    @Override
    protected Optional<Action> toLegacyAction(org.jalrenor.access.common.v2.Action action, String name) {
        // Null is rejected with a conversion exception before the EXECUTE comparison, so the
        // inherited translation never receives it from this path.
        if (action == null) {
            throw new PermissionConversionException("Action cannot be null");
        }
        if (action.equals(org.jalrenor.access.common.v2.Action.EXECUTE)) {
            return Optional.of(Action.DISTRIBUTE);
        }
        return super.toLegacyAction(action, name);
    }
}
