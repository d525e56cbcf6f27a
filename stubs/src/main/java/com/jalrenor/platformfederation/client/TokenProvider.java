// Stand-in for the platform-federation client: mints the tokens the client authenticates with
// (implemented by the program).
package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.model.TokenInfoModel;

import org.jalrenor.access.client.token.TokenRequest;

@FunctionalInterface
public interface TokenProvider {
    TokenInfoModel createToken(TokenRequest tokenRequest);
}
