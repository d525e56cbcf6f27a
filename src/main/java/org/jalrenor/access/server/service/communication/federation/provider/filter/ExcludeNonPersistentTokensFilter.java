/*
 * Decides whether an outbound token change is federated. Changes of any other entity type pass
 * through untouched. A token change is sent only when its token reports itself persistent. The
 * entity type this filter declares and the type it checks are both tokens.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.springframework.stereotype.Component;

/**
 * Federates only persistent tokens.
 */
@Slf4j
@Component
public class ExcludeNonPersistentTokensFilter implements FederationFilter {

    @Override
    public FederationEntityType getEntityType () {
        return FederationEntityType.tokens;
    }

    @Override
    public boolean shouldFederate( FederationChange federationChange ) {
        if (FederationEntityType.tokens != federationChange.getEntityType()) {
            log.trace( "Skipping filter because change type [{}] is not a token", federationChange.getEntityType() );
            return true;
        }
        log.trace( "shouldFederate change: {}", federationChange );

        // Must run before the cast below, so that data of another class fails with a message
        // naming that class rather than with a ClassCastException.
        validateDataType(federationChange);

        final Token token = (Token) federationChange.getData();

        boolean isPersistent = token.isPersistent();
        log.trace( "Token [{}] is persistent and will be federated: {}", token.getId(), isPersistent );

        return isPersistent;
    }

    /**
     * This raises IllegalArgumentException, while the system token filter raises
     * IllegalStateException for the same mismatch.
     */
    private void validateDataType( final FederationChange federationChange ) {
        if (!( federationChange.getData() instanceof Token )) {
            throw new IllegalArgumentException(
                    "Exclude non-persistent token filter received unexpected entity data of type " +
                            federationChange.getData().getClass().getSimpleName() + " while anticipating token entity"
            );
        }
    }
}
