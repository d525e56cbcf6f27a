/*
 * Reads the permissionIdentifier field from a legacy permission's JSON custom data. It falls back
 * to an empty string when the data is null, cannot be parsed or lacks the field.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.converter.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.LegacyPermission;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

@Slf4j
public class PermissionIdentifier {

    private static final JsonUtils jsonUtils = JsonUtils.getInstance();
    @JsonProperty
    private static final String PERMISSION_IDENTIFIER = "permissionIdentifier";

    /**
     * Each map step absorbs a null: tryRead gives null on bad JSON and get gives null for a
     * missing key. For example, {"permissionIdentifier":"abc"} yields "abc", while {} yields "".
     */
    public static String resolveIdentifier(LegacyPermission permission) {
        return Optional.ofNullable(permission.getCustomData())
                .map(PermissionIdentifier::tryRead)
                .map(t -> t.get(PERMISSION_IDENTIFIER))
                .map(JsonNode::asText)
                .orElse("");
    }

    private static JsonNode tryRead(String json) {
        try {
            return jsonUtils.readTree(json);
        } catch (JsonSensitiveDataException e) {
            // The parse failure is logged and swallowed, so one malformed record yields an empty
            // identifier instead of an exception.
            log.warn("invalid json format for custom data: {}", json);
            return null;
        }
    }

}
