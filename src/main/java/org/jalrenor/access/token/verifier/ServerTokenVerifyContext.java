/*
 * Supplies TokenVerificationManager with the settings and callbacks for this server's tokens:
 * audience rules, expiry grace, signing certificates, and the lookups for reference tokens and
 * revocation. The trusted certificates and the optional hybrid issuer certificate are merged once,
 * at construction, into one list that signature checks walk. Acceptance is decided per call by
 * verifyAccepted, which the manager also re-runs on cached results, so a revocable token stops
 * passing as soon as tokenPresent reports it gone. onVerified then records each accepted use.
 */
package org.jalrenor.access.token.verifier;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.util.TokenRevocationUtils;

/**
 * Verification of tokens issued by this server or a trusted issuer: signed by a trusted or the
 * hybrid issuer certificate, and, when revocable, still stored.
 */
public class ServerTokenVerifyContext implements TokenVerifyContext {

    private final ServiceId serviceId;
    private final List<Certificate> signingCertificates;
    private final Function<JwtAccessToken, Boolean> tokenPresent;
    private final Function<String, JwtAccessToken> referenceTokenResolver;
    private final long tokenExpiryGraceSeconds;
    private final boolean skipAudienceValidation;
    private final long revocableExpiryThresholdSeconds;
    private final Map<String, Set<String>> helperServiceIdMapping;
    private final Consumer<JwtAccessToken> lastUsedUpdater;
    private final boolean audienceInstanceVerifyDisabled;

    /**
     * @param tokenPresent                    whether a revocable token is still stored (not revoked)
     * @param referenceTokenResolver          the stored token of a reference token
     * @param revocableExpiryThresholdSeconds tokens living longer than this are revocable
     * @param lastUsedUpdater                 records the use of an accepted token
     */
    public ServerTokenVerifyContext(ServiceId serviceId, List<Certificate> trustedCertificates,
                                    Optional<Certificate> hybridTokenIssuerCertificate,
                                    Function<JwtAccessToken, Boolean> tokenPresent,
                                    Function<String, JwtAccessToken> referenceTokenResolver,
                                    long tokenExpiryGraceSeconds, boolean skipAudienceValidation,
                                    long revocableExpiryThresholdSeconds,
                                    Map<String, Set<String>> helperServiceIdMapping,
                                    Consumer<JwtAccessToken> lastUsedUpdater, boolean audienceInstanceVerifyDisabled) {
        this.serviceId = serviceId;
        // Copies the trusted list so that appending the hybrid certificate below does not change
        // the caller's list; the hybrid certificate goes last, after all trusted ones.
        this.signingCertificates = new ArrayList<>(trustedCertificates);
        hybridTokenIssuerCertificate.ifPresent(signingCertificates::add);
        this.tokenPresent = tokenPresent;
        this.referenceTokenResolver = referenceTokenResolver;
        this.tokenExpiryGraceSeconds = tokenExpiryGraceSeconds;
        this.skipAudienceValidation = skipAudienceValidation;
        this.revocableExpiryThresholdSeconds = revocableExpiryThresholdSeconds;
        this.helperServiceIdMapping = helperServiceIdMapping;
        this.lastUsedUpdater = lastUsedUpdater;
        this.audienceInstanceVerifyDisabled = audienceInstanceVerifyDisabled;
    }

    @Override
    public ServiceId getAudienceServiceId() {
        return serviceId;
    }

    @Override
    public boolean isSkipAudienceValidation() {
        return skipAudienceValidation;
    }

    @Override
    public boolean isAudienceInstanceVerifyDisabled() {
        return audienceInstanceVerifyDisabled;
    }

    @Override
    public Map<String, Set<String>> getHelperServiceIdMapping() {
        return helperServiceIdMapping;
    }

    @Override
    public long getTokenExpiryGraceSeconds() {
        return tokenExpiryGraceSeconds;
    }

    @Override
    public List<Certificate> getSigningCertificates() {
        // Returns the merged list itself, not a copy.
        return signingCertificates;
    }

    @Override
    public JwtAccessToken resolveReferenceToken(String referenceToken) {
        // Whatever the resolver returns or throws is passed through; the manager treats null or a
        // runtime exception as not found.
        return referenceTokenResolver.apply(referenceToken);
    }

    @Override
    public Optional<String> verifyAccepted(JwtAccessToken token) {
        // The threshold is held in seconds, but the revocation check takes milliseconds, so 3600
        // becomes 3_600_000; the expiry, issue time and extension come from the token itself.
        boolean revocable = TokenRevocationUtils.isTokenRevocable(token.getExpirationTime(), token.getIssuedAt(),
                token.getExtension(), TimeUnit.SECONDS.toMillis(revocableExpiryThresholdSeconds));
        // Only revocable tokens are looked up; a null or false answer from tokenPresent counts as
        // revoked, so a lookup that cannot confirm the token rejects it rather than accepting it.
        if (revocable && !Boolean.TRUE.equals(tokenPresent.apply(token))) {
            return Optional.of("Token was revoked");
        }
        return Optional.empty();
    }

    @Override
    public void onVerified(JwtAccessToken token) {
        // The manager calls this after every successful verification, whether cached or not.
        lastUsedUpdater.accept(token);
    }
}
