/*
 * Immutable request half of the outgoing log entry. An unset length stays 0 in the Lombok builder
 * because the component is a primitive long.
 */
package org.jalrenor.access.server.logging.entry;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public record SaasRequestOutEntryPart(
        @JsonProperty("trace-id") String traceId,
        String method,
        String path,
        long length,
        @JsonProperty("tenantid") String tenantId
) {
}
