package org.jalrenor.access.server.service.oidc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

/**
 * The part of an OIDC provider's discovery document (/.well-known/openid-configuration) used
 * here: where its signing keys are published.
 */
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OIDCDiscovery {
    private String jwksUri;
}
