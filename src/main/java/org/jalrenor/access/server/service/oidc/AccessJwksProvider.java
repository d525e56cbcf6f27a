package org.jalrenor.access.server.service.oidc;

import java.security.PublicKey;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The public key that signed an OIDC token, from the JWKS of the provider's discovery document.
 */
public interface AccessJwksProvider {

    PublicKey getPublicKey(String url, String token, boolean useDefaultProxy, Pair<String, String>... jwkUriAdditionalQueryParams);
}
