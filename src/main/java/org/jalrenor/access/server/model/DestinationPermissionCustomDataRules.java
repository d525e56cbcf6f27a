package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.common.JsonUtils;

/**
 * Custom data of a legacy destination permission: the destination rules as JSON.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class DestinationPermissionCustomDataRules {
    @Builder.Default
    List<DestinationPermissionCustomDataRule> destinationRules = List.of();

    public String toJson() {
        return JsonUtils.getInstance().valueToString(this);
    }
}
