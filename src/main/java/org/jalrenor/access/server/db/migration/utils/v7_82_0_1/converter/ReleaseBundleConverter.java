/*
 * Converts legacy release bundle permissions. It differs from the pipeline node pool converter in
 * its type string and in handing custom data to the repo-keys converter instead of the project-key
 * one.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;

public class ReleaseBundleConverter extends LegacyPermissionConverterByType {

    @Override
    public String getConverterType() {
        return "release_bundle";
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permission) {
        return CustomDataWithRepoKeysConverter.fromLegacyCustomData(permission);
    }

}
