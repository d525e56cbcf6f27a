package org.jalrenor.access.server.service.communication.sync.adapter;

import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.jfconfig.client.interceptor.AuthTokenInterceptor;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;

/**
 * Authenticates calls to another node with an internal token of the given spec, created when
 * missing, invalid or about to expire.
 */
public class AdminTokenInterceptor extends AuthTokenInterceptor {

    public AdminTokenInterceptor(InternalTokenService internalTokenService, AuthenticationService authenticationService,
                                 TokenSpec tokenSpec) {
        super(new TokenServicePreemptiveAccessAuthInterceptor(internalTokenService, authenticationService, tokenSpec)::getOrCreateToken);
    }
}
