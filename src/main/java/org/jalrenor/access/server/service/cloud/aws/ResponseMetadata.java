/*
 * Request metadata from the JSON, holding only its request id.
 */
package org.jalrenor.access.server.service.cloud.aws;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * UpperCamelCase naming maps requestId to the key RequestId.
 */
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public record ResponseMetadata(String requestId) {
}
