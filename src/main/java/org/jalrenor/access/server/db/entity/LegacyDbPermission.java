package org.jalrenor.access.server.db.entity;

import lombok.Builder;
import lombok.Value;

/**
 * A row of the legacy access_permissions table.
 */
@Value
@Builder(toBuilder = true)
public class LegacyDbPermission {
    long id;
    String name;
    String displayName;
    String serviceId;
    String resourceType;
    long created;
    long modified;
    String lowerDisplayName;
}
