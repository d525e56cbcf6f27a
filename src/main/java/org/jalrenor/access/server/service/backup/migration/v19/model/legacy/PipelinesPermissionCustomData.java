/*
 * Immutable holder for a pipelines permission's include pattern, exclude pattern and project key,
 * round-tripped through JSON. toJson writes it with JsonUtils, and fromJson reads it back by
 * having Jackson drive the Lombok builder, whose setter methods carry the bare field names because
 * the prefix is empty.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.common.JsonUtils;

/**
 * Custom data of a pipelines permission: include and exclude patterns and an optional project key.
 */
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = PipelinesPermissionCustomData.PipelinesPermissionCustomDataBuilder.class)
public final class PipelinesPermissionCustomData {

    private final String includePattern;

    private final String excludePattern;

    private final String projectKey;

    /**
     * Null fields are left out of the output by the class-level NON_NULL inclusion, so a missing
     * project key yields no "projectKey" entry.
     */
    public String toJson() {
        return JsonUtils.getInstance().valueToString(this);
    }

    public static PipelinesPermissionCustomData fromJson(String json) {
        return JsonUtils.getInstance().readValue(json, PipelinesPermissionCustomData.class);
    }

    public static PipelinesPermissionCustomDataBuilder builder() {
        return new PipelinesPermissionCustomDataBuilder();
    }

    @ConstructorProperties({"includePattern", "excludePattern", "projectKey"})
    PipelinesPermissionCustomData(final String includePattern, final String excludePattern, final String projectKey) {
        this.includePattern = includePattern;
        this.excludePattern = excludePattern;
        this.projectKey = projectKey;
    }

    /**
     * Jackson reads this builder-level setting during builder-based deserialization, so unknown
     * properties in stored JSON are skipped rather than failing the read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class PipelinesPermissionCustomDataBuilder {
        PipelinesPermissionCustomDataBuilder() {}
    }
}
