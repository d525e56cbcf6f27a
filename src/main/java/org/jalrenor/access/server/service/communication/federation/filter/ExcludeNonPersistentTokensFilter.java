/*
 * Passes every non-token change through unchanged and, for token changes, lets only persistent
 * tokens be federated. The entity type check runs first, so data of other entity types is never
 * cast to Token. A token change whose data is not a Token throws IllegalArgumentException instead
 * of failing on the cast.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ExcludeNonPersistentTokensFilter implements FederationFilter {


    /**
     * @return true if the change should be federated
     */
    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        // This compares the enum constant by reference, so a null entity type counts as not a
        // token and the change passes.
        if (FederationEntityType.tokens != federationChange.getEntityType()) {
            log.trace("Skipping filter because change type [{}] is not a token", federationChange.getEntityType());
            return true;
        }

        log.trace("shouldFederate change: {}", federationChange);
        validateDataType(federationChange);
        Token token = (Token) federationChange.getData();
        boolean isPersistent = token.isPersistent();
        log.trace("Token [{}] is persistent and will be federated: {}", token.getId(), isPersistent);
        return isPersistent;
    }

    private void validateDataType(FederationChange federationChange) {
        if (!(federationChange.getData() instanceof Token)) {
            throw new IllegalArgumentException("Exclude non-persistent token filter received unexpected entity data of " +
                    "type " + federationChange.getData().getClass().getSimpleName() +
                    " while anticipating token entity");
        }
    }

}
