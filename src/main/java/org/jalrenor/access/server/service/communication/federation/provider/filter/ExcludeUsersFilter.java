/*
 * Blocks outbound changes for users whose username appears in the configured exclusion list, while
 * changes of other entity types pass. The list is fetched from the configuration on each call.
 * User change data of any other class raises IllegalStateException.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Excludes users configured to be excluded from federation.
 */
@Slf4j
@Component
public class ExcludeUsersFilter implements FederationFilter {
    private final InternalConfigurationServicePool configurationService;

    @Autowired
    public ExcludeUsersFilter(InternalConfigurationServicePool configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public FederationEntityType getEntityType () {
        return FederationEntityType.users;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        log.trace( "shouldFederate change: {}", federationChange );

        if (!FederationEntityType.users.equals(federationChange.getEntityType())) {
            log.trace( "Skipping filter because change type [{}] is not a user", federationChange.getEntityType() );
            return true;
        }

        // Checked before the cast below, so a wrong data class fails with this message rather than
        // with a ClassCastException.
        if (!( federationChange.getData() instanceof User)) {
            throw new IllegalStateException(
                    "Exclude users filter received unexpected entity data while anticipating user entity"
            );
        }

        // Example: a change for a username in the exclusion list returns false. Any username not
        // in the list returns true, which covers every user when the list is empty.
        boolean shouldFederate =
                !configurationService.getInternalConfigurationService().getConfiguration().getFederation().getOutbound().getExcludeUsers()
                        .contains(((User) federationChange.getData()).getUsername());

        log.trace( "shouldFederate: {}, change: {}", shouldFederate, federationChange );
        return shouldFederate;
    }
}
