/*
 * Blocks user changes whose username appears in the outbound configuration's exclude list, and
 * lets every other entity type through. The list is read from the configuration service on every
 * call rather than kept in the filter. A user change whose data is not a User throws
 * IllegalStateException.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Excludes the users listed in the outbound federation configuration
 */
@Component
@Slf4j
public class ExcludeUsersFilter implements FederationFilter {
    private AccessInternalConfigurationService configurationService;

    @Autowired
    public ExcludeUsersFilter(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    /**
     * @return true if the change should be federated
     */
    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        log.trace("shouldFederate change: {}", federationChange);
        // Because the constant is on the left of equals, a null entity type counts as not a user
        // and passes.
        if (!FederationEntityType.users.equals(federationChange.getEntityType())) {
            log.trace("Skipping filter because change type [{}] is not a user", federationChange.getEntityType());
            return true;
        }

        if (!(federationChange.getData() instanceof User)) {
            throw new IllegalStateException("Exclude users filter received unexpected entity data while " +
                    "anticipating user entity");
        }

        // Matching is a contains check on the configured collection with the exact username, so no
        // patterns or wildcards apply here.
        boolean shouldFederate = !configurationService.getConfiguration().getFederation().getOutbound()
                .getExcludeUsers().contains(((User) federationChange.getData()).getUsername());
        log.trace("shouldFederate: {}, change: {}", shouldFederate, federationChange);
        return shouldFederate;

    }
}
