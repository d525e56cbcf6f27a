/*
 * Entry points are verify, which consults a Guava cache keyed by TokenCachedContext, and
 * verifyNoCache, which dispatches on the token kind reported by AccessAuthenticationResolver. For
 * JWTs the checks run in a fixed order: expiry, audience, signature, then the context's
 * acceptance. The first failure wins and is carried between steps in a VerifyOption. The context
 * supplies certificates, grace, audience rules and reference lookups, and onVerified is called
 * exactly once per successful call.
 */
package org.jalrenor.access.token.verifier;

import com.google.common.cache.Cache;

import java.security.cert.Certificate;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.token.AccessAuthenticationResolver;
import org.jalrenor.access.token.JwsAccessTokenHeader;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.token.JwtTokenImpl;
import org.jalrenor.access.token.ReferenceToken;
import org.jalrenor.common.ClockUtils;

/**
 * Verifies access tokens (JWTs and reference tokens) against a context: expiry (with the
 * context's grace), audience, signature and the context's own checks. Successful JWT results are
 * cached per token value and context settings; a cached result is used only while the token has
 * not expired and the context still accepts it (not revoked). A reference token is looked up on
 * every use, so a revoked one is refused at once.
 */
@Slf4j
public class TokenVerificationManager {

    /**
     * Holds only successful results, shared across calls.
     */
    private final Cache<TokenCachedContext, TokenVerifyResult> cache;

    public TokenVerificationManager(Cache<TokenCachedContext, TokenVerifyResult> cache) {
        this.cache = cache;
    }

    public TokenVerifyResult verify(String tokenValue, TokenVerifyContext context, boolean allowTokenExpiryGraceTime) {
        // The key includes the audience service and the skip flag, so a result cached for one
        // service is never reused for another.
        TokenCachedContext key = new TokenCachedContext(tokenValue, context.getAudienceServiceId(),
                allowTokenExpiryGraceTime, context.isSkipAudienceValidation());
        TokenVerifyResult cached = cache.getIfPresent(key);
        if (cached != null) {
            // A hit is rechecked against the current clock and the context's acceptance, so an
            // entry that has since expired or been revoked is dropped and the token goes through
            // full verification again.
            if (!verifyNotExpired(context, cached.getAccessToken()).isPresent()
                    && context.verifyAccepted(cached.getAccessToken()).isEmpty()) {
                context.onVerified(cached.getAccessToken());
                return cached;
            }
            cache.invalidate(key);
        }
        TokenVerifyResult result = verifyNoCache(tokenValue, context);
        // Failures are never cached, so a token that failed is verified in full next time; only
        // results whose token is a JwtTokenImpl are stored.
        if (result.isSuccessful() && result.getAccessToken() instanceof JwtTokenImpl) {
            cache.put(key, result);
        }
        return result;
    }

    public TokenVerifyResult verifyNoCache(String tokenValue, TokenVerifyContext context) {
        // NOT_VALID_TOKEN becomes a failure result rather than an exception.
        TokenVerifyResult result = switch (AccessAuthenticationResolver.getAccessTokenType(tokenValue)) {
            case JWT_ACCESS_TOKEN -> verifyJwt(JwtAccessTokenImpl.parseTokenValue(tokenValue), context);
            case REFERENCE_TOKEN -> verifyReferenceToken(tokenValue, context);
            case NOT_VALID_TOKEN -> TokenVerifyResult.failure("Token is neither a JWT access token nor a reference token");
        };
        if (result.isSuccessful()) {
            // Use is recorded here on the uncached path and in verify on a cache hit, never both
            // for one call.
            context.onVerified(result.getAccessToken());
        }
        return result;
    }

    /**
     * Returns the given result when one is present; otherwise checks the token's signature against
     * the context's certificates, those whose key id matches the token's header first.
     */
    public TokenVerifyResult doVerifySignature(TokenVerifyContext context, VerifyOption<TokenVerifyResult> verifierResult,
                                               JwtAccessToken accessToken) {
        // An earlier expiry or audience failure is returned unchanged, so no signature work is
        // done for it.
        if (verifierResult.isPresent()) {
            return verifierResult.get();
        }
        // A token without a SignedJWT has no header and cannot be checked.
        if (!(accessToken instanceof JwtTokenImpl signedToken) || accessToken.getJwsHeader() == null) {
            return TokenVerifyResult.failure("Token is not signed");
        }
        JwsAccessTokenHeader header = accessToken.getJwsHeader();
        // Sorting on the negated match puts certificates whose key id equals the header's kid
        // first (false orders before true); the stable sort keeps the rest in their given order,
        // and null entries are skipped.
        List<Certificate> certificates = context.getSigningCertificates().stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing((Certificate certificate) -> !Objects.equals(header.getKeyId(), JwtTokenImpl.keyIdOf(certificate))))
                .toList();
        for (Certificate certificate : certificates) {
            // Each certificate is tried until one verifies, so a kid mismatch only costs extra
            // attempts rather than failing the token.
            if (signedToken.verify(certificate.getPublicKey())) {
                return TokenVerifyResult.success(accessToken);
            }
        }
        log.debug("Signature of token '{}' matches none of {} certificates", accessToken.getTokenId(), certificates.size());
        return TokenVerifyResult.failure("Token signature verification failed");
    }

    private TokenVerifyResult verifyJwt(JwtAccessToken token, TokenVerifyContext context) {
        // Audience is checked only when the token is unexpired, so an expired token reports "Token
        // expired" even if its audience is also wrong.
        VerifyOption<TokenVerifyResult> failure = verifyNotExpired(context, token);
        if (!failure.isPresent()) {
            failure = verifyAudience(context, token);
        }
        TokenVerifyResult result = doVerifySignature(context, failure, token);
        if (!result.isSuccessful()) {
            return result;
        }
        // The context's own check runs last, and only on a correctly signed token; its message
        // becomes the failure.
        return context.verifyAccepted(token).map(TokenVerifyResult::failure).orElse(result);
    }

    private TokenVerifyResult verifyReferenceToken(String tokenValue, TokenVerifyContext context) {
        // The expiry embedded in the reference value is checked before any lookup, so an expired
        // value never reaches the resolver; an expiry of 0 means none.
        long expirySec = ReferenceToken.fromString(tokenValue).getExpirySec();
        if (expirySec > 0 && isExpired(TimeUnit.SECONDS.toMillis(expirySec), context)) {
            return TokenVerifyResult.failure("Token expired");
        }
        JwtAccessToken token;
        try {
            // Lookup errors are reported as not found, with the exception kept as the cause.
            token = context.resolveReferenceToken(tokenValue);
        } catch (RuntimeException e) {
            return TokenVerifyResult.failure("Reference token not found", e);
        }
        if (token == null) {
            return TokenVerifyResult.failure("Reference token not found");
        }
        VerifyOption<TokenVerifyResult> failure = verifyNotExpired(context, token);
        if (!failure.isPresent()) {
            failure = verifyAudience(context, token);
        }
        // A resolved token is checked only for expiry and audience; this path runs no signature or
        // acceptance check.
        return failure.isPresent() ? failure.get() : TokenVerifyResult.success(token);
    }

    private VerifyOption<TokenVerifyResult> verifyNotExpired(TokenVerifyContext context, JwtAccessToken token) {
        Long expirationTime = token.getExpirationTime();
        // A null, zero or negative expiration means the token never expires.
        if (expirationTime != null && expirationTime > 0 && isExpired(expirationTime, context)) {
            return VerifyOption.of(TokenVerifyResult.failure("Token expired"));
        }
        return VerifyOption.empty();
    }

    private boolean isExpired(long expirationTimeMillis, TokenVerifyContext context) {
        // Grace extends the deadline: with an expiry of 10_000 ms and 30 s of grace, the token
        // passes until the clock reads past 40_000 ms.
        return ClockUtils.epochMillis() > expirationTimeMillis + TimeUnit.SECONDS.toMillis(context.getTokenExpiryGraceSeconds());
    }

    private VerifyOption<TokenVerifyResult> verifyAudience(TokenVerifyContext context, JwtAccessToken token) {
        // A context without an audience service, or one that skips validation, accepts any
        // audience.
        if (context.isSkipAudienceValidation() || context.getAudienceServiceId() == null) {
            return VerifyOption.empty();
        }
        boolean matches = TokenAudienceVerifier.getMatchingAudience(token.getAudience(), context.getAudienceServiceId(),
                context.getHelperServiceIdMapping(), context.isAudienceInstanceVerifyDisabled()).isPresent();
        if (matches) {
            return VerifyOption.empty();
        }
        return VerifyOption.of(TokenVerifyResult.failure("Audience doesn't match. Required audience: "
                + context.getAudienceServiceId().getFormattedName() + " token audiences: " + token.getAudience()));
    }
}
