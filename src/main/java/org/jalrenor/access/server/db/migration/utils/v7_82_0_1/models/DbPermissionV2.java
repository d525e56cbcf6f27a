package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import lombok.Builder;
import lombok.Value;

/**
 * An access_permissions_v2 row as the 7.82.0.1 migration writes it.
 */
@Value
@Builder
public class DbPermissionV2 {
    long permId;
    String name;
    long created;
    String createBy;
    long modified;
    String modifiedBy;
    String lowerName;
    String realm;
    String description;
}
