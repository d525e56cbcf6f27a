/*
 * Builds the token spec for internal sync calls. The local access server's formatted id serves as
 * subject, owner and audience, the scope is internal-sync, the extension marks the token
 * revocable, and the lifetime comes from InternalTokenService.
 */
package org.jalrenor.access.server.service.communication.grpc;

import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.springframework.stereotype.Component;

@Component
public class SyncTokenSpecProvider {

    private final InternalTokenService internalTokenService;
    private final AccessNodeIdProvider accessNodeIdProvider;

    public SyncTokenSpecProvider(InternalTokenService internalTokenService, AccessNodeIdProvider accessNodeIdProvider) {
        this.internalTokenService = internalTokenService;
        this.accessNodeIdProvider = accessNodeIdProvider;
    }

    public TokenSpec getTokenSpec() {
        // Both the id and the expiry are read fresh on every call; nothing is cached in the
        // provider.
        String serviceId = accessNodeIdProvider.getAccessServerId().getFormattedName();
        return TokenSpec.create()
                .subject(serviceId)
                .owner(serviceId)
                .scope("internal-sync")
                .audience(serviceId)
                .extension("{\"revocable\": true}")
                .expiresIn(internalTokenService.getInternalTokenExpiry());
    }
}
