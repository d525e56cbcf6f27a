package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import lombok.Builder;
import lombok.Value;

/**
 * A legacy access_permissions row as the 7.82.0.1 migration reads it.
 */
@Value
@Builder
public class LegacyDbPermission {
    long permId;
    String name;
    String displayName;
    String serviceId;
    String resourceType;
    long created;
    long modified;
}
