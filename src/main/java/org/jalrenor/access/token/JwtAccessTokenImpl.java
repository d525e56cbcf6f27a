/*
 * Wraps a JWT claims set as an access token, and builds, signs, parses and serializes such tokens.
 * Instances come only from the builder, from parsing a compact signed token, or from the JSON form
 * of the claims. The builder and the getters share the claim names declared here, so a value
 * written by Builder.scope or Builder.extension is read back by getScope or getExtension. A token
 * built without signing has no signed JWT, and toJsonString with fromJsonString round-trips its
 * claims.
 */
package org.jalrenor.access.token;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.impl.ECDSA;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Access token claims: "jti" token id, "sub", "iss", "aud", "iat", "exp", "scp" (the scopes
 * joined by spaces) and "ext" (the extension JSON).
 */
public class JwtAccessTokenImpl extends JwtTokenImpl implements JwtAccessToken {

    /**
     * Scopes are stored as one space-separated string, so a scope containing whitespace does not
     * come back as a single entry.
     */
    static final String SCOPE_CLAIM = "scp";
    static final String EXTENSION_CLAIM = "ext";

    /**
     * Private, so every instance is created through the builder, parseTokenValue or
     * fromJsonString.
     */
    private JwtAccessTokenImpl(JWTClaimsSet claims, SignedJWT signedJwt) {
        super(claims, signedJwt);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Parses a compact signed access token without checking its signature.
     *
     * @throws IllegalArgumentException if the value is not a signed JWT
     */
    public static JwtAccessToken parseTokenValue(String tokenValue) {
        SignedJWT jwt = parseSigned(tokenValue);
        return new JwtAccessTokenImpl(claimsOf(jwt), jwt);
    }

    /**
     * Reads the unsigned claims written by {@link #toJsonString()}.
     */
    public static JwtAccessToken fromJsonString(String json) {
        try {
            // The null signed JWT marks a token read from plain claims; a ParseException is
            // rethrown as IllegalArgumentException, the same type parseTokenValue uses for bad
            // input.
            return new JwtAccessTokenImpl(JWTClaimsSet.parse(json), null);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid token claims: " + e.getMessage(), e);
        }
    }

    public String toJsonString() {
        // The claims set's string form is its JSON object, which is the form fromJsonString
        // parses.
        return claims.toString();
    }

    @Override
    public String getTokenId() {
        return claims.getJWTID();
    }

    @Override
    public String getSubject() {
        return claims.getSubject();
    }

    @Override
    public String getIssuer() {
        return claims.getIssuer();
    }

    @Override
    public List<String> getScope() {
        String scope = getCustomClaimString(SCOPE_CLAIM);
        // Splits on whitespace, so "read write" gives [read, write]; a missing or blank claim
        // gives an empty list, never null. Neither returned list can change size.
        return StringUtils.isBlank(scope) ? List.of() : Arrays.asList(StringUtils.split(scope));
    }

    @Override
    public List<String> getAudience() {
        return claims.getAudience();
    }

    @Override
    public Long getExpirationTime() {
        Date expirationTime = claims.getExpirationTime();
        // A missing exp claim means the token does not expire, and that is reported as null.
        return expirationTime == null ? null : expirationTime.getTime();
    }

    @Override
    public String getExtension() {
        return getCustomClaimString(EXTENSION_CLAIM);
    }

    public static class Builder extends JwtTokenImpl.Builder<Builder> {

        public Builder tokenId(String tokenId) {
            claims.jwtID(tokenId);
            return this;
        }

        public Builder subject(String subject) {
            claims.subject(subject);
            return this;
        }

        public Builder issuer(String issuer) {
            claims.issuer(issuer);
            return this;
        }

        public Builder scope(List<String> scope) {
            // A null list leaves the claim out, while an empty list stores "", which getScope also
            // reads as empty.
            if (scope != null) {
                claims.claim(SCOPE_CLAIM, String.join(" ", scope));
            }
            return this;
        }

        public Builder audience(List<String> audience) {
            claims.audience(audience);
            return this;
        }

        /**
         * Takes a primitive, so a token that does not expire is built by not calling this setter.
         */
        public Builder expirationTime(long expirationTimeMillis) {
            claims.expirationTime(new Date(expirationTimeMillis));
            return this;
        }

        public Builder extension(String extension) {
            if (extension != null) {
                claims.claim(EXTENSION_CLAIM, extension);
            }
            return this;
        }

        /**
         * Builds the claims without signing them.
         */
        public JwtAccessTokenImpl build() {
            // Each call builds a fresh claims set from the builder's current state.
            return new JwtAccessTokenImpl(claims.build(), null);
        }

        /**
         * Signs with the issuer key: RS256 for an RSA key, ES256/384/512 by the curve of an EC key.
         * The key id is that of the issuer certificate.
         */
        public JwtAccessToken buildAndSign(PrivateKey privateKey, Certificate certificate) {
            String keyId = keyIdOf(certificate);
            try {
                SignedJWT jwt;
                // An RSA key is recognised by the key's algorithm name and an EC key by its type.
                // Any other key throws IllegalArgumentException, which the catch below does not
                // handle, so it reaches the caller unchanged.
                if ("RSA".equals(privateKey.getAlgorithm())) {
                    jwt = sign(JWSAlgorithm.RS256, keyId, new RSASSASigner(privateKey));
                } else if (privateKey instanceof ECPrivateKey ecKey) {
                    jwt = sign(ECDSA.resolveAlgorithm(ecKey), keyId, new ECDSASigner(ecKey));
                } else {
                    throw new IllegalArgumentException("Unsupported token signing key: " + privateKey.getAlgorithm());
                }
                return new JwtAccessTokenImpl(claimsOf(jwt), jwt);
            } catch (JOSEException e) {
                // Signing failures, including an EC curve that the ECDSA resolver does not
                // support, surface as IllegalStateException.
                throw new IllegalStateException("Could not sign the access token", e);
            }
        }
    }
}
