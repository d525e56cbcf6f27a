package org.jalrenor.access.server.testsupport.auth;

import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;

/**
 * Logs in on the calling thread as a service with the admin scope, the way another platform service calls the
 * program: the program issues it a token and authenticates that token.
 */
public final class ServiceAdmin {

    private ServiceAdmin() {
    }

    public static void login() {
        String serviceId = bean(AccessNodeIdProvider.class).getAccessServerId().getFormattedName();
        String token = bean(InternalTokenService.class).createInternalTokenWithoutAuthAndNotify(TokenSpec.create()
                .subject(serviceId).owner(serviceId).scope("applied-permissions/admin").audience("*@*").expiresIn(3600L))
                .getAccessToken().getTokenValue();
        AuthenticationService authenticationService = bean(AuthenticationService.class);
        authenticationService.login(authenticationService.authenticate(token, null, null, null));
    }
}
