package org.jalrenor.access.server.service.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * An OAuth 2 token exchange request (RFC 8693) of an OIDC token: the subject token and its type,
 * the provider and, optionally, the project, identity mapping and application to use, and the CI
 * run it comes from.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record OIDCTokenExchangeModel(
        String grantType,
        String subjectTokenType,
        String subjectToken,
        String providerName,
        String providerType,
        String projectKey,
        String identityMappingName,
        String applicationKey,
        Boolean includeReferenceToken,
        String revision,
        String repo,
        String branch,
        String runId,
        String jobId) {
}
