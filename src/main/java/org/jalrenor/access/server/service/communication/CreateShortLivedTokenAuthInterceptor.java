/*
 * Authenticates outgoing requests with internally minted tokens. getOrCreateToken, the hook of
 * PreemptiveAccessAuthInterceptor5, creates a token from the stored spec and returns its JWT
 * value. Before each creation it sets the spec's subject and owner to the server id read at call
 * time.
 */
package org.jalrenor.access.server.service.communication;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.http.auth.client5.PreemptiveAccessAuthInterceptor5;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessToken;

@Slf4j
public class CreateShortLivedTokenAuthInterceptor extends PreemptiveAccessAuthInterceptor5 {

    private final InternalTokenService internalTokenService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final TokenSpec tokenSpec;

    public CreateShortLivedTokenAuthInterceptor(InternalTokenService internalTokenService,
                                                AccessNodeIdProvider accessNodeIdProvider,
                                                TokenSpec tokenSpec) {
        this.internalTokenService = internalTokenService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.tokenSpec = tokenSpec;
    }

    @Override
    protected String getOrCreateToken() {
        log.debug("Generating new access token");
        String serverId = accessNodeIdProvider.getAccessServerId().getFormattedName();
        CreatedSignedToken tokenInternal = internalTokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec
                .subject(serverId).owner(serverId));
        JwtAccessToken accessToken = tokenInternal.getAccessToken();
        return accessToken.getTokenValue();
    }
}
