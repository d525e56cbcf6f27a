/*
 * Top-level JSON wrapper whose single key, GetCallerIdentityResponse, holds the nested response
 * record.
 */
package org.jalrenor.access.server.service.cloud.aws;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

/**
 * The builder offers named construction alongside the canonical record constructor.
 */
@Builder
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public record AwsCallerIdentityResponse(GetCallerIdentityResponse getCallerIdentityResponse) {
}
