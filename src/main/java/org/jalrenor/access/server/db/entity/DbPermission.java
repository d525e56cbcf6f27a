/*
 * Immutable permission record whose creation paths (Jackson deserialization through @JsonCreator,
 * the Lombok Builder and toBuilder copies) all go through the one private constructor, so each
 * instance has gone through validate.
 */
package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.concurrent.Immutable;

import lombok.AccessLevel;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import org.jalrenor.common.ArgUtils;

@Immutable
@Value
@FieldDefaults(level = AccessLevel.PRIVATE)
public class DbPermission {
    long id;
    String name;
    String displayName;
    String serviceId;
    String resourceType;
    /**
     * Only positivity is checked for created and modified, so no ordering between the two is
     * enforced.
     */
    long created;
    long modified;
    /**
     * Kept as its own field: the constructor checks only that it is non-blank, not that it matches
     * displayName.
     */
    String lowerDisplayName;

    @JsonCreator
    @lombok.Builder(builderClassName = "Builder", toBuilder = true)
    private DbPermission(
            long id, String name, String displayName, String serviceId, String resourceType, long created, long modified,
            String lowerDisplayName) {
        // Runs before any final field is assigned, so each builder or JSON input is checked up
        // front.
        validate(id, name, displayName, serviceId, resourceType, created, modified, lowerDisplayName);
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.serviceId = serviceId;
        this.resourceType = resourceType;
        this.created = created;
        this.modified = modified;
        this.lowerDisplayName = lowerDisplayName;
    }

    /**
     * Takes the raw arguments rather than reading fields, because it is called before they are
     * set.
     */
    private void validate(
            long id, String name, String displayName, String serviceId, String resourceType, long created,
            long modified, String lowerDisplayName) {
        ArgUtils.requirePositive(id, "ID must be positive");
        ArgUtils.requireNonBlank(name, "Name is required");
        ArgUtils.requireNonBlank(displayName, "Display name is required");
        ArgUtils.requireNonBlank(serviceId, "service ID is required");
        ArgUtils.requireNonBlank(resourceType, "Resource type is required");
        ArgUtils.requirePositive(created, "Created must be positive");
        ArgUtils.requirePositive(modified, "Modified must be positive");
        ArgUtils.requireNonBlank(lowerDisplayName, "Lower display name is required");
    }

}
