/*
 * Middle layer of the caller identity JSON, pairing the identity result with request metadata.
 */
package org.jalrenor.access.server.service.cloud.aws;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * UpperCamelCase naming maps getCallerIdentityResult to the JSON key GetCallerIdentityResult.
 */
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public record GetCallerIdentityResponse(GetCallerIdentityResult getCallerIdentityResult,
                                        ResponseMetadata responseMetadata) {
}
