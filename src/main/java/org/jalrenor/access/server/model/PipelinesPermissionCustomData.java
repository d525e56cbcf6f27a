package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.common.JsonUtils;

/**
 * Custom data of a legacy pipelines permission: comma separated include and exclude patterns and
 * an optional project key.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PipelinesPermissionCustomData {
    String includePattern;
    String excludePattern;
    String projectKey;

    public String toJson() {
        return JsonUtils.getInstance().valueToString(this);
    }

    public static PipelinesPermissionCustomData fromJson(String json) {
        return JsonUtils.getInstance().readValue(json, PipelinesPermissionCustomData.class);
    }
}
