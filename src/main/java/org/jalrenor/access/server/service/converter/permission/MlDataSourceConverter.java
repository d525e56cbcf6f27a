/*
 * Converts ML data source permissions between legacy and V2 forms, inheriting the
 * EXECUTE-to-DISTRIBUTE mapping and the shared repo-key custom data format.
 */
package org.jalrenor.access.server.service.converter.permission;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;
import org.springframework.stereotype.Component;

@Component
public class MlDataSourceConverter extends MlConverter {
    @Override
    protected ResourceType getLegacyResourceType() {
        return ResourceType.ML_DATASOURCE;
    }

    @Override
    protected String getConverterType() {
        // Gives "ml_datasource", the registry key that legacy resource types are lower-cased to
        // match.
        return ResourceType.ML_DATASOURCE.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<Permission> permissions) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permissions);
    }
}
