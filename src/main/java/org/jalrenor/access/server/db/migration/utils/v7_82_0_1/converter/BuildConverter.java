/*
 * Converts legacy "build" permissions by reusing the repository-key extraction in
 * CustomDataWithRepoKeysConverter, so build targets come from repository keys in custom data, the
 * same way as for artifacts.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;

public class BuildConverter extends LegacyPermissionConverterByType {
    @Override
    public String getConverterType() {
        return "build";
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permission) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permission);
    }
}
