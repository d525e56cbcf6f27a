/*
 * Converts legacy pipeline node pool permissions by handing their custom data to the shared
 * project-key converter. This class adds only its type string and that delegation.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;

@Slf4j
public class PipeNodePoolConverter extends LegacyPermissionConverterByType {

    @Override
    public String getConverterType() {
        return "pipeline_node_pool";
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        // The static call keeps no per-instance state, so the result depends only on the
        // permissions passed in.
        return CustomDataWithProjectKeyConverter.fromLegacyCustomData(permissions);
    }

}
