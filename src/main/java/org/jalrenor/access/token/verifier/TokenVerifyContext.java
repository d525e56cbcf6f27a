package org.jalrenor.access.token.verifier;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * What a verification checks a token against, and the steps that differ between the verifying
 * sides.
 */
public interface TokenVerifyContext {

    /**
     * The service the token must be meant for; null when no audience is required.
     */
    ServiceId getAudienceServiceId();

    boolean isSkipAudienceValidation();

    /**
     * When set, only the service type of an audience is compared, not its instance id.
     */
    boolean isAudienceInstanceVerifyDisabled();

    /**
     * Audience service ids ("from") that count as the listed service ids ("to").
     */
    Map<String, Set<String>> getHelperServiceIdMapping();

    /**
     * How long after its expiry a token is still accepted.
     */
    long getTokenExpiryGraceSeconds();

    /**
     * The certificates whose keys may have signed the token.
     */
    List<Certificate> getSigningCertificates();

    /**
     * The stored token a reference token stands for, or null when references are not accepted.
     */
    JwtAccessToken resolveReferenceToken(String referenceToken);

    /**
     * Checks made after the signature: the reason to reject the token, or empty to accept it.
     */
    Optional<String> verifyAccepted(JwtAccessToken token);

    /**
     * Called for each accepted token.
     */
    void onVerified(JwtAccessToken token);
}
