/*
 * Holds a list of destination permission rules as an immutable Lombok value; Jackson deserializes
 * it through its builder, and toJson serializes it back to a string.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.JsonUtils;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = DestinationPermissionCustomDataRules.DestinationPermissionCustomDataRulesBuilder.class)
public class DestinationPermissionCustomDataRules {

    /**
     * Defaults to an empty list, so a builder or JSON input that never sets this property still
     * yields a non-null list.
     */
    @Builder.Default
    List<DestinationPermissionCustomDataRule> destinationRules = List.of();

    public String toJson() {
        return JsonUtils.getInstance().valueToString(this);
    }

    /**
     * An empty prefix lets Jackson call builder methods named exactly like the JSON properties,
     * such as destinationRules.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class DestinationPermissionCustomDataRulesBuilder {

    }
}
