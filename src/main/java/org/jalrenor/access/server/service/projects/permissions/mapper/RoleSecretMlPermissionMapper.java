/*
 * Maps project role permissions onto ML secret resources. Three secret role actions form the
 * action set and its bitmask and map to READ, DEPLOY and DELETE. RolePermissionMapper's defaults
 * use the mask to test a role and use the set with fromRoleAction to build v2 actions.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import java.util.BitSet;
import java.util.Set;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.mapstruct.Mapper;
import org.mapstruct.MappingConstants;
import org.mapstruct.ValueMapping;
import org.mapstruct.ValueMappings;

@Mapper(componentModel = "spring", config = AccessCentralMapperConfig.class)
public interface RoleSecretMlPermissionMapper extends RolePermissionMapper {

    /**
     * Each action listed here needs a ValueMapping below; without one it maps to null and
     * contributes nothing.
     */
    Set<RoleActions> actions = Set.of(RoleActions.READ_SECRET_ML, RoleActions.CREATE_SECRET_ML, RoleActions.DELETE_SECRET_ML);

    /**
     * This must follow actions because it reads actions during interface initialization.
     */
    BitSet APPLICABLE_MASK = actions.stream().collect(
        BitSet::new,
        (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
        BitSet::or
    );

    @Override
    @ValueMappings({
        @ValueMapping(source = "READ_SECRET_ML", target = "READ"),
        @ValueMapping(source = "CREATE_SECRET_ML", target = "DEPLOY"),
        @ValueMapping(source = "DELETE_SECRET_ML", target = "DELETE"),
        @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
    })
    Action fromRoleAction(RoleActions roleActions);

    @Override
    default ResourceType getResourceType() {
        return ResourceType.ML_SECRET;
    }

    @Override
    default BitSet getApplicableMask() {
        return APPLICABLE_MASK;
    }

    @Override
    default Set<RoleActions> getRoleActions() {
        return actions;
    }

}
