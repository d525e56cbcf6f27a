/*
 * Supplies TokenVerificationManager with fixed settings for back-office JWTs. The audience must
 * match the given service id, with no helper mapping, no instance wildcarding and no expiry grace.
 * Only the constructor's certificates are tried for the signature, and acceptance rests solely on
 * the issuer check.
 */
package org.jalrenor.access.token.verifier;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Verification of back-office tokens: JWTs only, signed by one of the given certificates, from an
 * accepted issuer.
 */
public class BackOfficeTokenVerifyContext implements TokenVerifyContext {

    private final ServiceId audienceServiceId;
    private final List<Certificate> certificates;
    private final Function<JwtAccessToken, Boolean> issuerVerifier;

    public BackOfficeTokenVerifyContext(ServiceId audienceServiceId, List<Certificate> certificates,
                                        Function<JwtAccessToken, Boolean> issuerVerifier) {
        this.audienceServiceId = audienceServiceId;
        this.certificates = certificates;
        this.issuerVerifier = issuerVerifier;
    }

    @Override
    public ServiceId getAudienceServiceId() {
        return audienceServiceId;
    }

    @Override
    public boolean isSkipAudienceValidation() {
        return false;
    }

    @Override
    public boolean isAudienceInstanceVerifyDisabled() {
        return false;
    }

    @Override
    public Map<String, Set<String>> getHelperServiceIdMapping() {
        return Map.of();
    }

    @Override
    public long getTokenExpiryGraceSeconds() {
        return 0;
    }

    @Override
    public List<Certificate> getSigningCertificates() {
        return certificates;
    }

    @Override
    public JwtAccessToken resolveReferenceToken(String referenceToken) {
        // Returning null makes the manager fail every reference token with "Reference token not
        // found".
        return null;
    }

    @Override
    public Optional<String> verifyAccepted(JwtAccessToken token) {
        // A null or false answer from the issuer check rejects the token; only Boolean.TRUE
        // accepts it.
        return Boolean.TRUE.equals(issuerVerifier.apply(token)) ? Optional.empty() : Optional.of("Invalid back office token issuer");
    }

    @Override
    public void onVerified(JwtAccessToken token) {
        // back-office tokens are not stored, so there is no use to record
    }
}
