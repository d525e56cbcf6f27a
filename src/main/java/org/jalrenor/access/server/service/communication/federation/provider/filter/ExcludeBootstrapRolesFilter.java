/*
 * Keeps bootstrap roles out of federation while passing changes of every other entity type. A role
 * change federates only when its data is a RoleModel that BootstrapEntityPredicate does not mark
 * as bootstrap. Role changes whose data is null or of another type are dropped.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.service.communication.federation.BootstrapEntityPredicate;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.springframework.stereotype.Component;

/**
 * Filter that excludes bootstrap roles from federation synchronization.
 */
@Component
@Slf4j
public class ExcludeBootstrapRolesFilter implements FederationFilter {

    @Override
    public FederationEntityType getEntityType() {
        return FederationEntityType.roles;
    }

    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        // Other entity types pass unconditionally, so this filter only decides role changes.
        if (!getEntityType().equals(federationChange.getEntityType())) {
            return true;
        }

        if (federationChange.getData() instanceof RoleModel role) {
            // Whether a role is bootstrap is decided wholly by the shared predicate; the role type
            // is only logged here.
            boolean isBootstrap = BootstrapEntityPredicate.isBootstrapRole(role);
            boolean shouldFederate = !isBootstrap;
            log.trace("Role [{}] type [{}] is bootstrap: {}, shouldFederate: {}",
                    role.getName(), role.getType(), isBootstrap, shouldFederate);
            return shouldFederate;
        }

        // Reached for a null payload as well, since instanceof rejects null, so such role changes
        // are not federated.
        log.debug("Excluding role change with null or unexpected data type: {}",
                federationChange.getId());
        return false;
    }
}
