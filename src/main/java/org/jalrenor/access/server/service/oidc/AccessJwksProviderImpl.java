package org.jalrenor.access.server.service.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTParser;

import java.net.URISyntaxException;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.utils.URIBuilder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AccessJwksProviderImpl implements AccessJwksProvider {

    private final OIDCOpenConfigurationCache oidcOpenConfigurationCache;

    public AccessJwksProviderImpl(OIDCOpenConfigurationCache oidcOpenConfigurationCache) {
        this.oidcOpenConfigurationCache = oidcOpenConfigurationCache;
    }

    /**
     * Returns a PublicKey given the token identifier in {@code keyID}. Tries to resolve the keyID using a cached JWK
     * entry, unless it's unable to find a matching public key. If that's the case, it reloads the JWK again.
     *
     * @param url                           - OIDC open configuration URL
     * @param token                         - Token that contains the token identifier in the header
     * @param useDefaultProxy               - is default proxy
     * @param jwkUriAdditionalQueryParams   - additional query params for jwks URL
     * @return PublicKey
     */
    @Override
    public PublicKey getPublicKey(String url, String token, boolean useDefaultProxy, Pair<String, String>... jwkUriAdditionalQueryParams) {
        try {
            OIDCDiscovery oidcConf = oidcOpenConfigurationCache.getOidcConf(url, useDefaultProxy);
            String jwksUri = oidcConf.getJwksUri();
            // Only an explicit null skips this; with no varargs, the array is empty and the URI is
            // still rebuilt through URIBuilder with nothing added.
            if (jwkUriAdditionalQueryParams != null) {
                // Extra params are appended to the discovered jwks_uri, and that extended URI is
                // used for both the lookup and the refresh below.
                URIBuilder uriBuilder = new URIBuilder(jwksUri);
                for (Pair<String, String> queryParam : jwkUriAdditionalQueryParams) {
                    uriBuilder.addParameter(queryParam.getKey(), queryParam.getValue());
                }
                jwksUri = uriBuilder.build().toString();
            }
            JWKSet jwkSet = oidcOpenConfigurationCache.getJwkSet(jwksUri, useDefaultProxy);
            // Parsing only reads the header to get the kid; no signature is checked here.
            String keyID = ((JWSHeader) JWTParser.parse(token).getHeader()).getKeyID();
            JWK keyByKeyId = jwkSet.getKeyByKeyId(keyID);
            if (keyByKeyId == null) {
                log.debug("Failed to find public key matching the kid, trying to reload the JWK");
                // One forced reload covers keys rotated since the set was cached; if the kid is
                // still absent, the call fails.
                JWKSet newJwkSet = oidcOpenConfigurationCache.refreshJwkSet(jwksUri, useDefaultProxy);
                keyByKeyId = Optional.ofNullable(newJwkSet.getKeyByKeyId(keyID)).orElseThrow(
                        () -> new IllegalArgumentException("Failed to find public key matching the kid")
                );
                log.debug("Successfully reloaded JWK");
            }
            return toPublicKey(keyByKeyId);
        } catch (JOSEException | ParseException | URISyntaxException e) {
            log.debug("Failed to get public key", e);
            // Callers see one generic IllegalArgumentException; the cause is logged only at debug.
            throw new IllegalArgumentException("Failed to get public key");
        }
    }

    /**
     * Only RSA and EC keys are supported; any other key type is rejected.
     */
    private PublicKey toPublicKey(JWK jwk) throws JOSEException {
        if (jwk instanceof RSAKey rsaKey) {
            return rsaKey.toPublicKey();
        } else if (jwk instanceof ECKey ecKey) {
            return ecKey.toPublicKey();
        } else {
            throw new IllegalArgumentException("Unsupported JWK key type: " + jwk.getKeyType());
        }
    }
}
