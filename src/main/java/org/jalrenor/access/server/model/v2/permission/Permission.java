package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

/**
 * A permission: per resource type, the targets it covers and the actions it grants. Implicit
 * permissions are derived from other entities (project roles) rather than created directly.
 */
@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
@Jacksonized
public final class Permission {
    private final String name;
    @Default
    private final Map<String, Resource> resources = Map.of();
    private final long created;
    private final long modified;
    @Default
    private final String createdBy = "N/A";
    @Default
    private final String modifiedBy = "N/A";
    private final String description;
    @Default
    private final String realm = "N/A";
    private final String permissionType;
    private final boolean implicit;
}
