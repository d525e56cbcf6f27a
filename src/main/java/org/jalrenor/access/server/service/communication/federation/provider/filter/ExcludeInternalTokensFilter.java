/*
 * Keeps tokens with the internal-federation or internal-sync scopes out of federation while
 * passing every other entity type. For token changes, the data must be a Token, or an
 * IllegalStateException is thrown. The token then federates only if its scope equals neither
 * excluded value.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import jakarta.annotation.Nonnull;

import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.springframework.stereotype.Component;

/**
 * Filter that excludes tokens with scopes 'internal-federation' or 'internal-sync'
 * from federation synchronization.
 */
@Component
@Slf4j
public class ExcludeInternalTokensFilter implements FederationFilter {

    /**
     * Compared by exact, case-sensitive string equality against the token's single scope value.
     */
    private static final String[] SCOPES_TO_EXCLUDE = {"internal-federation", "internal-sync"};

    @Override
    public FederationEntityType getEntityType() {
        return FederationEntityType.tokens;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        log.trace("shouldFederate change: {}", federationChange);
        // Non-token changes pass, so this filter only ever vetoes token changes.
        if (!FederationEntityType.tokens.equals(federationChange.getEntityType())) {
            log.trace("Skipping filter because change type [{}] is not a token", federationChange.getEntityType());
            return true;
        }

        Token token = validateDataType(federationChange);

        // noneMatch is true when the scope is null or any other string, so such tokens are
        // federated; only an exact match blocks one.
        boolean hasScopeForFederation = Stream.of(SCOPES_TO_EXCLUDE).noneMatch(scope -> scope.equals(token.getScope()));
        log.trace("Token [{}] scope [{}] is included in federation: {}", token.getId(), token.getScope(), hasScopeForFederation);
        return hasScopeForFederation;
    }

    /**
     * Unlike the bootstrap filters, a payload of the wrong type throws instead of returning false,
     * so the caller gets an IllegalStateException rather than a decision.
     */
    @Nonnull
    private static Token validateDataType(FederationChange federationChange) {
        if (federationChange.getData() instanceof Token token) {
            return token;
        }
        throw new IllegalStateException("Exclude internal token filter received unexpected entity data of type "
                + federationChange.getData().getClass().getSimpleName() + " while anticipating token entity");
    }
}
