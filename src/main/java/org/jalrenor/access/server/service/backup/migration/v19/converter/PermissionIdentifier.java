/*
 * Reads and writes a permission identifier kept as JSON in a legacy permission's custom data. The
 * converter groups legacy permissions by this value and uses it as the v2 permission name.
 */
package org.jalrenor.access.server.service.backup.migration.v19.converter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.backup.migration.v19.model.legacy.LegacyPermission;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;

/**
 * This class is used to create a unique identifier for a permission. This is used to group legacy permissions into a
 * single v2 permission.
 */
@Slf4j
@Builder
@AllArgsConstructor
public class PermissionIdentifier {

    private final static JsonUtils jsonUtils = JsonUtils.getInstance();
    @JsonProperty
    private String permissionIdentifier;

    /**
     * Null custom data, JSON that fails to parse, and a missing permissionIdentifier field each
     * become empty in the Optional chain and yield "".
     */
    public static String resolveIdentifier(LegacyPermission p) {
        return Optional.ofNullable(p.getCustomData())
                .map(PermissionIdentifier::tryRead)
                .map(t -> t.get("permissionIdentifier"))
                .map(JsonNode::asText)
                .orElse("");
    }

    /**
     * Serializes this object; its field name matches the key resolveIdentifier reads.
     */
    public String toJsonString() {
        return jsonUtils.valueToString(this);
    }

    /**
     * Returning null lets Optional.map in resolveIdentifier turn a parse failure into an empty
     * result instead of propagating the exception.
     */
    private static JsonNode tryRead(String s) {
        try {
            return jsonUtils.readTree(s);
        } catch (JsonSensitiveDataException e) {
            log.debug("invalid json format for custom data: {}", s);
            return null;
        }
    }
}
