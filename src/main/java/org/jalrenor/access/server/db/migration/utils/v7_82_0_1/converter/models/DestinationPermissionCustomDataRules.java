/*
 * Immutable list of destination rules, built by a Lombok builder that Jackson also uses for
 * deserializing, and written back out by toJson.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models;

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
     * A builder or JSON input that omits destinationRules gets an empty list, not null.
     */
    @Builder.Default List<DestinationPermissionCustomDataRule> destinationRules = List.of();

    public String toJson() {
        return JsonUtils.getInstance().valueToString(this);
    }

    /**
     * The empty prefix lets Jackson map JSON field names straight onto the builder's setter
     * methods.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class DestinationPermissionCustomDataRulesBuilder {
    }
}
