package org.jalrenor.stubs.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.jalrenor.stubs.http.LoopbackHttpServer;

/**
 * Stands in for an OpenID Connect provider on a loopback port: its discovery document, its signing keys
 * (JWKS) and the ID tokens it would hand a CI job, signed with its RSA key.
 */
public class OidcProviderStandIn extends LoopbackHttpServer {

    private final RSAKey key;

    public OidcProviderStandIn() throws IOException, JOSEException {
        super(0);
        key = new RSAKeyGenerator(2048).keyID("stand-in-key").generate();
        server.createContext("/.well-known/openid-configuration", exchange -> sendJson(exchange,
                "{\"issuer\":\"" + getUrl() + "\",\"jwks_uri\":\"" + getUrl() + "/keys\"}"));
        server.createContext("/keys", exchange -> sendJson(exchange, new JWKSet(key.toPublicJWK()).toString()));
        server.start();
    }

    /** An ID token of this provider with the given claims, valid for ten minutes. */
    public String idToken(String audience, Map<String, Object> claims) throws JOSEException {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().issuer(getUrl()).audience(audience)
                .expirationTime(new Date(System.currentTimeMillis() + 600_000));
        claims.forEach(builder::claim);
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), builder.build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }
}
