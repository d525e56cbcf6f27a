package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import lombok.Builder;
import lombok.Value;

/**
 * A legacy access_permissions_custom_data row: the JSON custom data of a permission.
 */
@Value
@Builder
public class LegacyDbPermissionCustomData {
    long id;
    byte[] customData;
}
