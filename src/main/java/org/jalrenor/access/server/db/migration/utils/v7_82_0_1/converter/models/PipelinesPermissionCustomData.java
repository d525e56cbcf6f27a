/*
 * Holds the custom data of a Pipelines permission as an immutable value with three strings
 * (include pattern, exclude pattern, project key) and converts it to and from JSON through the
 * shared JsonUtils instance. The annotations make Jackson leave out null fields and ignore unknown
 * properties.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.common.JsonUtils;

/**
 * Custom data of a Pipelines permission.
 */
@Builder(toBuilder = true)
@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = PipelinesPermissionCustomData.PipelinesPermissionCustomDataBuilder.class)
public class PipelinesPermissionCustomData {

    String includePattern;
    String excludePattern;
    String projectKey;

    public String toJson() {
        return JsonUtils.getInstance().valueToString(this);
    }

    /**
     * Jackson builds the object through the nested builder, matching each JSON key to the builder
     * method of the same name with no prefix, so "includePattern" goes to includePattern(...).
     */
    public static PipelinesPermissionCustomData fromJson(String json) {
        return JsonUtils.getInstance().readValue(json, PipelinesPermissionCustomData.class);
    }

    // Lets Jackson deserialize through the Lombok builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class PipelinesPermissionCustomDataBuilder {
    }
}
