package org.jalrenor.access.server.service.auth.model;

import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

import org.jalrenor.access.server.config.AccessConfigurationKey;

/**
 * How an endpoint authenticates its callers: whether it checks at all, whether it takes Basic
 * authentication (and the boolean settings that must all be on for it), whether an expired token
 * is accepted within the refresh grace, whether the token audience is checked, and whether a
 * server token may bypass the usual verification (SaaS only).
 */
@Value
@Builder
@Accessors(fluent = true)
public class EndpointAuthContext {
    boolean skipAuthorization;
    @Builder.Default
    boolean basicSupported = true;
    @Builder.Default
    Collection<AccessConfigurationKey> basicConfigurationKeys = List.of();
    boolean allowExpiredTokenGrace;
    boolean skipAudienceValidation;
    boolean allowServerAuthenticationBypass;
}
