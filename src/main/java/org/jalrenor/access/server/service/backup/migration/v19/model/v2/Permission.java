/*
 * Immutable named permission built through its Lombok builder; toBuilder() copies an instance for
 * altered rebuilds, and resources defaults to an empty immutable map.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.v2;

import java.util.Map;

import lombok.Builder;
import lombok.Builder.Default;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder(toBuilder = true)
public final class Permission {
    private final String name;
    @Default
    private final Map<String, Resource> resources = Map.of();
    private final long created;
    private final long modified;
    /**
     * Unset createdBy, modifiedBy and realm become "N/A", while unset created and modified stay 0.
     */
    @Default
    private final String createdBy = "N/A";
    @Default
    private final String modifiedBy = "N/A";
    private final String description;
    @Default
    private final String realm = "N/A";
}
