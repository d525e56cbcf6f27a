/*
 * Drops token changes whose scope is one of the internal scopes and lets every other change pass.
 * Non-token changes return true before their data is read.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Filtering out tokens with scopes that can only be used for Access internal operations (e.g. managing federation).
 */
@Component
public class ExcludeInternalTokensFilter implements FederationFilter {

    private static final Logger log = LoggerFactory.getLogger(ExcludeInternalTokensFilter.class);

    /**
     * Compared against the token's whole scope string with equals, so a scope that merely contains
     * one of these values is still federated.
     */
    private static final String[] SCOPES_TO_EXCLUDE = {"internal-federation", "internal-sync"};

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        log.trace("shouldFederate change: {}", federationChange);


        if (!FederationEntityType.tokens.equals(federationChange.getEntityType())) {
            log.trace("Skipping filter because change type [{}] is not a token", federationChange.getEntityType());
            return true;
        }

        Token token = validateDataType(federationChange);
        // A token with a null scope matches neither entry and is federated.
        boolean hasScopeForFederation = Stream.of(SCOPES_TO_EXCLUDE)
                .noneMatch(scope -> scope.equals(token.getScope()));

        log.trace("Token [{}] scope [{}] is included in federation: {}", token.getId(), token.getScope(), hasScopeForFederation);
        return hasScopeForFederation;
    }

    @NotNull
    private static Token validateDataType(FederationChange federationChange) {
        // For a token change, data of any other type throws IllegalStateException instead of being
        // let through.
        if (federationChange.getData() instanceof Token token) {
            return token;
        }
        throw new IllegalStateException("Exclude internal token filter received unexpected entity data of type "
                + federationChange.getData().getClass().getSimpleName() + " while anticipating token entity");
    }
}
