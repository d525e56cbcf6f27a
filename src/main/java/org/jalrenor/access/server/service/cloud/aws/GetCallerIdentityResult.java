/*
 * Identity fields read from the JSON, kept as plain strings.
 */
package org.jalrenor.access.server.service.cloud.aws;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * JSON keys are read as Account, Arn and UserId.
 */
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public record GetCallerIdentityResult(String account, String arn, String userId) {
}
