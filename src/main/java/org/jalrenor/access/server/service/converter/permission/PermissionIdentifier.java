/*
 * Reads a permission identifier out of a permission's JSON custom data, and serializes an instance
 * holding one identifier back to JSON through the shared JsonUtils. resolveIdentifier parses the
 * custom data with tryRead, takes the field named by
 * LegacyPermissionConverterImpl.PERMISSION_IDENTIFIER and returns its text.
 */
package org.jalrenor.access.server.service.converter.permission;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.Permission;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

/**
 * Placeholder class to represent the inner mechanism of related legacy permissions that we want to connect
 */
@Builder
@AllArgsConstructor
@Slf4j
public class PermissionIdentifier {
    private static final JsonUtils jsonUtils = JsonUtils.getInstance();

    @JsonProperty
    private String permissionIdentifier;

    public static String resolveIdentifier(Permission p) {
        // Null custom data, unparseable JSON (tryRead returns null, which map treats as empty) or
        // a missing field each yield an empty string.
        return Optional.ofNullable(p.getCustomData())
                .map(PermissionIdentifier::tryRead)
                .map(t -> t.get(LegacyPermissionConverterImpl.PERMISSION_IDENTIFIER))
                .map(JsonNode::asText)
                .orElse("");
    }

    public String toJsonString() {
        return jsonUtils.valueToString(this);
    }

    private static JsonNode tryRead(String s) {
        try {
            return jsonUtils.readTree(s);
        } catch (JsonSensitiveDataException e) {
            // Failure is logged at debug level and swallowed, so bad custom data never propagates
            // an exception to callers.
            log.debug("invalid json format for custom data: {}", s);
            return null;
        }
    }
}
