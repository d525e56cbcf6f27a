/*
 * Immutable triple linking a V2 permission name and resource type to a V1 name identifier; the
 * builder, toBuilder copies and JSON creation all run the validation in the private constructor.
 */
package org.jalrenor.access.server.db.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.concurrent.Immutable;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.ArgUtils;

@Value
@Builder(toBuilder = true)
@Immutable
public class DbPermissionNameMapper {
    String nameV2;

    String resourceTypeV2;

    String nameIdentifierV1;

    @JsonCreator
    private DbPermissionNameMapper(String nameV2, String resourceTypeV2, String nameIdentifierV1) {
        validate(nameV2, resourceTypeV2, nameIdentifierV1);
        this.nameV2 = nameV2;
        this.resourceTypeV2 = resourceTypeV2;
        this.nameIdentifierV1 = nameIdentifierV1;
    }

    private void validate(String nameV2, String resourceType, String nameIdentifierV1) {
        ArgUtils.requireNonBlank(nameV2, "Name V2 is required");
        // The resource type is only checked for null, so an empty or blank value is accepted,
        // unlike the two names.
        ArgUtils.requireNonNull(resourceType, "Resource type is required");
        ArgUtils.requireNonBlank(nameIdentifierV1, "Name identifier V1 is required");
    }
}
