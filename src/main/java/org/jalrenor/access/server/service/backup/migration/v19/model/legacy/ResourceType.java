/*
 * Legacy resource types, each written by Jackson as its lower-case snake-case key rather than its
 * constant name, so REPO becomes "repo".
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.jalrenor.access.util.EnumUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

@GenerateDiffFunction
public enum ResourceType {
    SERVICE("service"),
    REPO("repo"),
    BUILD("build"),
    RELEASE_BUNDLE("release_bundle"),
    DESTINATION("destination"),
    POLICY("policy"),
    PIPELINE_SOURCE("pipeline_source"),
    PIPELINE_INTEGRATION("pipeline_integration"),
    PIPELINE_NODE_POOL("pipeline_node_pool"),
    XRAY_SOURCE("xray_source"),
    ARTIFACT("artifact");

    private final String key;

    ResourceType(String key) {
        this.key = key;
    }

    @JsonValue
    public String getKey() {
        return key;
    }

    /**
     * Jackson turns a JSON string into a constant here by matching it against each constant's key
     * through EnumUtils.
     */
    @JsonCreator
    public static ResourceType fromKey(String key) {
        return EnumUtils.fromValue(values(), key, ResourceType::getKey);
    }
}
