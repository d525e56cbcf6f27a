// Stand-in for the telemetry (JFMelt) client: mints the tokens the client sends (implemented by the program).
package com.jalrenor.jfmelt.client;

import org.jalrenor.access.client.token.TokenRequest;

public interface TokenProvider {
    TokenInfo provideToken(TokenRequest request) throws TokenProviderException;
}
