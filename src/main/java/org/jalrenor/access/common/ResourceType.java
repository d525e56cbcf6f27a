package org.jalrenor.access.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import org.jalrenor.access.util.EnumUtils;

/**
 * Resource types of the legacy (v1) permission model. The key is the lower-cased constant name and is the stored and
 * JSON form.
 */
public enum ResourceType {
    SERVICE,
    REPO,
    BUILD,
    RELEASE_BUNDLE,
    DESTINATION,
    POLICY,
    PIPELINE_SOURCE,
    PIPELINE_INTEGRATION,
    PIPELINE_NODE_POOL,
    XRAY_SOURCE,
    ARTIFACT,
    APPLICATION,
    APPLICATION_VERSION,
    APPTRUST_POLICY,
    ML_MODEL,
    ML_FEATURESET,
    ML_DATASOURCE,
    ML_RUNTIME_ENV,
    ML_SECRET,
    CLEANUP_POLICY,
    ARCHIVE_POLICY,
    RESTORE_POLICY,
    UP_RULE,
    UP_TEMPLATE,
    UP_WAIVER,
    CURATION_POLICY_ENFORCEMENT;

    @JsonValue
    public String getKey() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * @throws IllegalArgumentException for a key no constant has
     */
    @JsonCreator
    public static ResourceType fromKey(String key) {
        return EnumUtils.fromValue(values(), key, ResourceType::getKey);
    }

    public static boolean isValidResourceType(String key) {
        return Arrays.stream(values()).anyMatch(type -> type.getKey().equals(key));
    }
}
