/*
 * Converts ML runtime env permissions between legacy and V2 forms, where EXECUTE becomes legacy
 * DISTRIBUTE and target patterns go through the shared repo-key custom data format.
 */
package org.jalrenor.access.server.service.converter.permission;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.springframework.stereotype.Component;

@Component
public class MlRuntimeEnvConverter extends MlConverter {

    /**
     * The sorted text is hashed with SHA-1, and its first 12 hex characters suffix each split
     * legacy display name.
     */
    @Override
    @Nonnull
    protected String getSortedCustomData(String customData) {
        return CustomDataWithRepoKeysConverter.getSortedPatterns(customData);
    }

    @Override
    protected ResourceType getLegacyResourceType() {
        return ResourceType.ML_RUNTIME_ENV;
    }

    @Override
    protected String getConverterType() {
        // Gives "ml_runtime_env", the key this converter is registered under.
        return ResourceType.ML_RUNTIME_ENV.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permissions) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permissions);
    }

    /**
     * With more than one distinct string after merging, toLegacy emits one legacy permission per
     * string.
     */
    @Override
    protected List<String> toLegacyCustomData(Map<String, TargetPatterns> targetPatternsMap) {
        return CustomDataWithRepoKeysConverter.toLegacyCustomData(targetPatternsMap);
    }
}
