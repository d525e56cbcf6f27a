package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Value;

/**
 * A row of access_permissions_v2_ref: links a legacy permission id to the v2 permission name.
 */
@Value
@Builder(toBuilder = true)
public class DbPermissionV2Reference {
    long v1Id;
    String v2Name;
}
