/*
 * Adapts release-bundle permissions between the legacy form and PermissionWithTarget. Sorting and
 * converting custom data is handed to CustomDataWithRepoKeysConverter's static helpers. Actions
 * are mapped by the inherited logic, except that EXECUTE is turned into the legacy DISTRIBUTE
 * action here.
 */
package org.jalrenor.access.server.service.converter.permission;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.server.exception.PermissionConversionException;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.springframework.stereotype.Component;

/**
 * {@code ReleaseBundleConverter} converts between {@code v1::permission::PermissionTarget} and {@link PermissionWithTarget}
 * for the {@link ResourceType#RELEASE_BUNDLE} resource.
 *
 */
@Component
public class ReleaseBundleConverter extends LegacyPermissionConverterByType {
    @Override
    @Nonnull
    protected String getSortedCustomData(String customData) {
        return CustomDataWithRepoKeysConverter.getSortedPatterns(customData);
    }

    @Override
    protected String getConverterType() {
        // The type key is the enum name lowercased with Locale.ROOT, so RELEASE_BUNDLE becomes
        // "release_bundle" whatever the default locale is.
        return ResourceType.RELEASE_BUNDLE.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permission) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permission);
    }

    @Override
    protected List<String> toLegacyCustomData(Map<String, TargetPatterns> targetPatternsMap) {
        return CustomDataWithRepoKeysConverter.toLegacyCustomData(targetPatternsMap);
    }

    @Override
    protected Optional<org.jalrenor.access.common.Action> toLegacyAction(Action action, String name) {
        // A null action is rejected here as a conversion error, before action.equals would throw
        // NullPointerException.
        if (action == null) {
            throw new PermissionConversionException("Action cannot be null");
        }

        // EXECUTE is checked before delegating, so for release bundles it never reaches the parent
        // mapping and always becomes DISTRIBUTE.
        if (action.equals(Action.EXECUTE)) {
            return Optional.of(org.jalrenor.access.common.Action.DISTRIBUTE);
        }
        return super.toLegacyAction(action, name);
    }
}
