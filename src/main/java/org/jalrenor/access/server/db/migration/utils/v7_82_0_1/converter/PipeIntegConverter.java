/*
 * Converts legacy "pipeline_integration" permissions through CustomDataWithProjectKeyConverter, so
 * each permission contributes one target named by the project key in its custom data, or "default"
 * when there is none.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter;

import java.util.Collection;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models.PermissionWithTarget;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;

/**
 * Used for convert permission of type pipeline_integration
 */
@Slf4j
public class PipeIntegConverter extends LegacyPermissionConverterByType {
    @Override
    public String getConverterType() {
        return "pipeline_integration";
    }

    @Override
    public Set<PermissionWithTarget> fromLegacyCustomData(Collection<LegacyPermission> permissions) {
        return CustomDataWithProjectKeyConverter.fromLegacyCustomData(permissions);
    }
}
