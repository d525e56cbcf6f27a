/*
 * Builds, signs, parses and verifies JWTs on top of nimbus-jose-jwt. A token holds its claim set
 * and, when it came from buildAndSign or parseTokenValue, the SignedJWT whose serialization is the
 * token value; without one, the value and header are null and every verify call returns false.
 * HMAC signing and verification both go through the private Hmac provider, while RSA and EC
 * verification use nimbus verifiers. All verification passes through verifyWith, which turns any
 * algorithm mismatch or library error into false. The certificate key ids from keyIdOf are what
 * TokenVerificationManager compares against the header's kid.
 */
package org.jalrenor.access.token;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.impl.BaseJWSProvider;
import com.nimbusds.jose.crypto.impl.HMAC;
import com.nimbusds.jose.crypto.impl.MACProvider;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * A JWT held as its claims and, once signed or parsed, its signed form (nimbus-jose-jwt).
 */
public class JwtTokenImpl implements JwtToken {

    /**
     * Read by every claim getter and by toString; for a parsed token it is the claim set decoded
     * from signedJwt.
     */
    protected final JWTClaimsSet claims;
    /**
     * Null for a token built without signing; then getTokenValue and getJwsHeader return null and
     * every verify returns false.
     */
    private final SignedJWT signedJwt;

    protected JwtTokenImpl(JWTClaimsSet claims, SignedJWT signedJwt) {
        this.claims = claims;
        this.signedJwt = signedJwt;
    }

    /**
     * Returns a fresh builder with empty claims; the wildcard type lets subclass builders share
     * the same fluent methods.
     */
    public static Builder<?> builder() {
        return new PlainBuilder();
    }

    /**
     * Parses a compact signed JWT without checking its signature.
     *
     * @throws IllegalArgumentException if the value is not a signed JWT
     */
    public static JwtToken parseTokenValue(String tokenValue) {
        // Claims are read once here, so a token whose payload is not a claims JSON object fails at
        // parse time with IllegalArgumentException rather than on first claim access.
        SignedJWT jwt = parseSigned(tokenValue);
        return new JwtTokenImpl(claimsOf(jwt), jwt);
    }

    /**
     * A null value and a nimbus ParseException both surface as IllegalArgumentException, the one
     * exception callers of the parse methods need to handle.
     */
    protected static SignedJWT parseSigned(String tokenValue) {
        if (tokenValue == null) {
            throw new IllegalArgumentException("Token value is required");
        }
        try {
            return SignedJWT.parse(tokenValue);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid token: " + e.getMessage(), e);
        }
    }

    protected static JWTClaimsSet claimsOf(SignedJWT jwt) {
        try {
            return jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid token claims: " + e.getMessage(), e);
        }
    }

    /**
     * The key id of a signing certificate: Base64URL of the SHA-256 of its DER encoding.
     */
    public static String keyIdOf(Certificate certificate) {
        // Hashes the whole DER certificate, not just its public key, so two certificates for the
        // same key get different ids; the 32-byte digest encodes to a 43-character unpadded id.
        try {
            return Base64URL.encode(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())).toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new IllegalStateException("Could not compute the certificate key id", e);
        }
    }

    @Override
    public String getTokenValue() {
        return signedJwt == null ? null : signedJwt.serialize();
    }

    @Override
    public long getIssuedAt() {
        Date issueTime = claims.getIssueTime();
        return issueTime == null ? 0 : issueTime.getTime();
    }

    @Override
    public JwsAccessTokenHeader getJwsHeader() {
        if (signedJwt == null) {
            return null;
        }
        JWSHeader header = signedJwt.getHeader();
        // Only the algorithm name and the kid are exposed; the kid is null when the token was
        // signed without one.
        return new JwsAccessTokenHeader(header.getAlgorithm().getName(), header.getKeyID());
    }

    @Override
    public String getCustomClaimString(String claimName) {
        Object value = claims.getClaim(claimName);
        // Any claim type is rendered with toString, so a list or number claim comes back as its
        // string form rather than failing.
        return value == null ? null : value.toString();
    }

    @Override
    public Boolean getCustomClaimBoolean(String claimName) {
        Object value = claims.getClaim(claimName);
        // Boolean claims pass through and an absent claim gives null; any other value is parsed
        // from its string, so "TRUE" gives true while the number 1 or "yes" gives false.
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.valueOf(value.toString());
    }

    @Override
    public boolean verify(SecretKey key) {
        // Checks the MAC with the key bytes as given, through the Hmac provider rather than
        // nimbus's own MAC verifier.
        return verifyWith(new Hmac(key));
    }

    /**
     * Whether the token carries a valid RSA or EC signature made with the private key of the given
     * public key.
     */
    public boolean verify(PublicKey key) {
        try {
            // Picks the nimbus verifier by key type; a key that is neither RSA nor EC falls
            // through to false.
            if (key instanceof RSAPublicKey rsaKey) {
                return verifyWith(new RSASSAVerifier(rsaKey));
            }
            if (key instanceof ECPublicKey ecKey) {
                return verifyWith(new ECDSAVerifier(ecKey));
            }
        } catch (JOSEException e) {
            return false;
        }
        return false;
    }

    private boolean verifyWith(JWSVerifier verifier) {
        // The header algorithm must be one this verifier supports, so, for example, an HS256 token
        // checked with an RSA key is refused here instead of being handed to the wrong provider.
        if (signedJwt == null || !verifier.supportedJWSAlgorithms().contains(signedJwt.getHeader().getAlgorithm())) {
            return false;
        }
        try {
            // Library errors during verification map to false, so callers only ever see a boolean.
            return signedJwt.verify(verifier);
        } catch (JOSEException | IllegalStateException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return claims.toString();
    }

    /**
     * Self-typed so that subclass builders keep their own type through chains of issuedAt and
     * customClaim; one claim builder is shared by every build from the same builder.
     */
    public static class Builder<B extends Builder<B>> {
        protected final JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder();

        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

        /**
         * The Date keeps milliseconds, but the JWT iat claim is serialized in whole seconds.
         */
        public B issuedAt(long issuedAtMillis) {
            claims.issueTime(new Date(issuedAtMillis));
            return self();
        }

        public B customClaim(String claimName, Object value) {
            claims.claim(claimName, value);
            return self();
        }

        /**
         * Signs with HMAC; the algorithm is the key's algorithm name (for example "HS256").
         */
        public JwtToken buildAndSign(SecretKey key, String keyId) {
            try {
                // The key's algorithm name is taken as the JWS alg, so it must read like "HS256"
                // for Hmac to map it to a JCA MAC name; a JOSEException from signing is rethrown
                // as IllegalArgumentException.
                JWSAlgorithm algorithm = JWSAlgorithm.parse(key.getAlgorithm());
                return new JwtTokenImpl(claims.build(), sign(algorithm, keyId, new Hmac(key)));
            } catch (JOSEException e) {
                throw new IllegalArgumentException("Could not sign the token: " + e.getMessage(), e);
            }
        }

        protected SignedJWT sign(JWSAlgorithm algorithm, String keyId, JWSSigner signer) throws JOSEException {
            // The header carries typ JWT and the given kid (a null kid leaves it out); the claims
            // are built afresh from the builder's current state.
            JWSHeader header = new JWSHeader.Builder(algorithm).type(JOSEObjectType.JWT).keyID(keyId).build();
            SignedJWT jwt = new SignedJWT(header, claims.build());
            jwt.sign(signer);
            return jwt;
        }
    }

    /**
     * The concrete builder behind builder(); it adds nothing to the base class.
     */
    private static final class PlainBuilder extends Builder<PlainBuilder> {
    }

    /**
     * HMAC (HS256/384/512) over the JWS signing input with the key as it is: the generated join keys have 128 bits,
     * which nimbus's MACSigner and MACVerifier refuse.
     */
    private static final class Hmac extends BaseJWSProvider implements JWSSigner, JWSVerifier {
        private final SecretKey key;

        Hmac(SecretKey key) {
            // Advertises HS256, HS384 and HS512, the set that verifyWith checks the token's alg
            // against.
            super(MACProvider.SUPPORTED_ALGORITHMS);
            this.key = key;
        }

        @Override
        public Base64URL sign(JWSHeader header, byte[] signingInput) throws JOSEException {
            return Base64URL.encode(mac(header, signingInput));
        }

        @Override
        public boolean verify(JWSHeader header, byte[] signingInput, Base64URL signature) throws JOSEException {
            // MessageDigest.isEqual compares in time independent of where the bytes differ; a
            // signature of the wrong length simply compares unequal.
            return MessageDigest.isEqual(mac(header, signingInput), signature.decode());
        }

        /**
         * The JCA name is built from the digits after "HS", so HS512 selects HmacSHA512; a null
         * provider argument uses the default JCA provider.
         */
        private byte[] mac(JWSHeader header, byte[] signingInput) throws JOSEException {
            // HS256 -> HmacSHA256
            return HMAC.compute("HmacSHA" + header.getAlgorithm().getName().substring(2), key, signingInput, null);
        }
    }
}
