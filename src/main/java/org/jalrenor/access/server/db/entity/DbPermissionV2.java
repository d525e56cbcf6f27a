/*
 * Immutable row of access_permissions_v2. Lombok generates getters and a builder, with toBuilder
 * for making changed copies.
 */
package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Value;

/**
 * A row of access_permissions_v2.
 */
@Value
@Builder(toBuilder = true)
public class DbPermissionV2 {
    long id;
    String name;
    long created;
    long modified;
    String createdBy;
    String modifiedBy;
    String lowerName;
    String realm;
    String description;
    String permissionType;
}
