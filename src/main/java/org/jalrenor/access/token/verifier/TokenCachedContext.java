package org.jalrenor.access.token.verifier;

import lombok.Value;

import org.jalrenor.access.common.ServiceId;

/**
 * Key of a cached verification result: the token value and the context settings the result
 * depends on.
 */
@Value
public class TokenCachedContext {
    String tokenValue;
    ServiceId audienceServiceId;
    boolean allowTokenExpiryGraceTime;
    boolean skipAudienceValidation;
}
